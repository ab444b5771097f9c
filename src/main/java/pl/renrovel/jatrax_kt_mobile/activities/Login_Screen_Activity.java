package pl.renrovel.jatrax_kt_mobile.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import androidx.fragment.app.Fragment;
import app.ui.ActivationHelper;
import app.ui.JsonHelper;
import app.ui.AppSettings;
import app.ui.CloseLoginClickListener;
import app.ui.DataCodec;
import app.ui.DialogHelper;
import app.ui.ConfigStore;
import app.ui.InstallationId;
import app.ui.LogFiles;
import app.ui.DatabaseHelper;
import pub.devrel.easypermissions.helper.PermissionHelper;
import app.ui.ProgressHolder;
import app.ui.ServerConfig;
import app.ui.SessionProvider;
import app.ui.StatusMenuState;
import app.ui.StringUtils;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import android.app.Dialog;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatSpinner;
import app.ui.FeedbackPlayer;
import app.ui.AppEvents;
import app.ui.ClickListener;
import app.ui.UiTask;
import app.ui.DeviceIds2;
import app.ui.DriverSelectListener;
import app.ui.HiddenSettingsClickListener;
import app.ui.LanguageSelectListener;
import app.ui.NoSpaceInputFilter;
import app.ui.PermissionClickListener;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import pl.renrovel.jatrax_kt_mobile.helpers.ui.ClearableEditText;
import androidx.core.app.ActivityCompat;
import android.Manifest;
import android.view.View;
import com.google.android.material.snackbar.Snackbar;
import app.ui.ActionClickListener;
import app.ui.ActivityActionTask;
import app.ui.LicenseReader;
import app.ui.KnoxPolicyManager;
import app.ui.MenuFlags;
import java.util.Objects;
import org.json.JSONArray;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import app.ui.LoginFlowHandler;
import app.ui.MapFragment;
import app.ui.ServiceHolder;
import app.ui.OverlayWidget;
import app.ui.SettingsFragment;
import app.ui.XiaomiPermissionChecker;
import android.os.AsyncTask;
import app.ui.MessageQueue;
import android.os.SystemClock;
import app.ui.AcceptanceProtocol;
import app.ui.AcceptanceProtocolLoader;
import app.ui.AccountsDownloader;
import app.ui.PermissionStore;
import app.StatusStore;
import app.ui.Translations;
import app.ui.WhoWeAreLoader;
import java.io.File;
import java.util.HashMap;

/**
 * Login screen. It builds the runtime permission list, registers an SMS receiver and only starts
 * the login flow once permissions and the special permissions allow it.
 */
public class Login_Screen_Activity extends BaseClass implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {


    /**
     * Singleton file helper; this activity uses it to create the menu and per-driver data
     * directories, read the cached menu index and delete status directories.
     */
    public final ConfigStore connection = ConfigStore.InstanceHolder.INSTANCE;
    /**
     * Assigned in attachBaseContext, which runs before onCreate, so onCreate and every later
     * method can use it for preferences, hashing, server time and JSON access.
     */
    public JsonHelper configStore;
    /**
     * Also assigned in attachBaseContext; used to apply the session after an offline login and to
     * submit the consent packet in AcceptRodoTask.
     */
    public ActivationHelper apiClient;
    /**
     * Language code read from the common_cfg preferences before the context is wrapped;
     * initLoginScreen looks it up in languages_codes to preselect the language spinner.
     */
    public String currentLanguageCode;
    public boolean firstRun;

    public static boolean autoTimeWarningShown;


    /**
     * Returns true only when no system settings screen had to be opened. From API 23 it first
     * requires WRITE_SETTINGS and then, unless overlayPermissionDenied is set, the draw-over-apps
     * permission. A missing one opens its settings page for this package with PERM_REQUEST or
     * DRAW_OVER_OTHER_APP_PERMISSION and returns false, so the caller stops and onActivityResult
     * resumes from that request code. Below API 23 it returns true at once.
     */
    public final boolean checkSystemPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse(StringUtils.newStringBuilder("package:").append(getPackageName()).toString()));
                startActivityForResult(intent, PERM_REQUEST);
                return false;
            }
            // overlayPermissionDenied is static, so once onActivityResult records a refusal the
            // overlay prompt stays skipped while the flag remains set, for this and any later
            // instance in the process.
            if (!overlayPermissionDenied) {
                if (!Settings.canDrawOverlays(this)) {
                    // The overlay prompt repeats only while the denial count is 0, 1 or 2. From 3
                    // on, or once overlayPermissionDenied is set, it is skipped.
                    int denialCount = configStore.getIntPref(this, "common_cfg", "overlayPermDennyCounter", 0);
                    if (denialCount < 3) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        intent.setData(Uri.parse(StringUtils.newStringBuilder("package:").append(getPackageName()).toString()));
                        startActivityForResult(intent, DRAW_OVER_OTHER_APP_PERMISSION);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Single progress dialog shared by the login steps: showProgress replaces it,
     * setProgressMessage updates its text and dismissProgressDialog closes it and sets the field
     * back to null.
     */
    public ProgressDialog progressDialog;
    public static String[] wakeUpFlagKey;

    /**
     * Callable from background threads such as LoginPacketTask.doInBackground: off the main looper
     * the update is posted with runOnUiThread. The null check is repeated inside the Runnable
     * because the dialog can be dismissed before the Runnable runs. With no dialog the message is
     * simply dropped.
     */
    public final void setProgressMessage(final String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (progressDialog != null) {
                progressDialog.setMessage(message);
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.setMessage(message);
                    }
                }
            });
        }
    }


    /**
     * Logins of the drivers logged in on this screen; handleDriverLogin fills it and persists it
     * through saveLoggedDrivers before opening the next screen.
     */
    public ArrayList<String> loggedLogins = new ArrayList<>();

    /**
     * Looks up the local users table for a row whose account equals the given value and returns
     * that row's id column, or null when no row matches. The cursor is closed by
     * try-with-resources on every path. The offline login uses it to fill a missing accountID;
     * with duplicate accounts the first row returned by the query wins.
     */
    public static String findUserIdByAccount(String account) {

        String idx = null;

        DatabaseHelper db = DatabaseHelper.InstanceHolder.instance;
        String table = "users";
        String[] columns = {"id", "account"};
        String selection = "account = ?";
        String[] selectionArgs = {account};
        String orderBy = null;

        try (Cursor cursor = db.query(table, columns, selection, selectionArgs, orderBy)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                idx = cursor.getString(cursor.getColumnIndex("id"));
            }
        }

        return idx;
    }

    /**
     * Runs when EasyPermissions reports refusals. Once onActivityResult or onRationaleDenied has
     * set backgroundPermissionAsked it does nothing. Otherwise a permanently denied permission
     * leads to the app settings dialog listing the refused permissions; without one, request code
     * 1 with some required permission still missing shows a close dialog instead. Other request
     * codes without a permanent denial show nothing.
     */
    @Override
    public final void onPermissionsDenied(int requestCode, List<String> perms) {
        if (backgroundPermissionAsked) {
            return;
        }
        boolean missingPermissions = false;

        PermissionHelper<? extends Activity> provider = PermissionHelper.newInstance(this);

        // One permanently denied permission is enough to switch to the app settings dialog, since
        // a normal request can no longer bring up the system prompt for it.
        for (String perm : perms) {
            if (provider.permissionPermanentlyDenied(perm)) {
                missingPermissions = true;
                break;
            }
        }

        if (missingPermissions) {

            String pMessage = buildPermissionsText(perms, getString(R.string.appNeedFollowingPermissions));

            AppSettingsDialog.Builder builder = new AppSettingsDialog.Builder(this);
            builder.setNegativeButton(getString(R.string.btnCANCEL_upperCase));
            builder.setTitle(getString(R.string.permissionsRequired));
            builder.setRationale(pMessage);
            AppSettingsDialog dialogConfig = builder.build();

            // Opens the app settings dialog from whichever host (activity or fragment) built it
            Intent intent = new Intent(this, AppSettingsDialogHolderActivity.class);
            // The dialog travels as an extra under the key the library's holder activity reads.
            // Its request code, AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE, is 16061, the same as
            // PERMISSIONS_REQUEST_CODE, so the return from app settings lands in the first branch
            // of onActivityResult.
            intent.putExtra("extra_app_settings", dialogConfig);
            // host is this activity, so the Activity branch is the one that runs.
            Object host = this;
            if (host instanceof Activity) {
                ((Activity) host).startActivityForResult(intent, AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE);
            } else if (host instanceof Fragment) {
                ((Fragment) host).startActivityForResult(intent, AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE);
            }

        } else if (requestCode == 1) {
            // Request code 1 is the one every requestPermissions call in onCreate uses. The close
            // dialog appears only if a required permission is still missing, and its two listeners
            // are CloseLoginClickListener instances built with 0 and 1.
            if (!hasRequiredPermissions()) {

                String pMessage = buildPermissionsText(perms,
                        getString(R.string.appNeedFollowingPermissions));
                (new DialogHelper()).showActivityDialog(this, pMessage, 3, false, false,
                        null, getString(R.string.btnCLOSE_upperCase), null,
                        new CloseLoginClickListener(this, 0),
                        new CloseLoginClickListener(this, 1));
            }
        }
    }

    public int requestCode;


    /**
     * Filled in onCreate from the stored loggedDrivers list before any login is attempted.
     */
    public ArrayList<String> loggedDriversList = new ArrayList<>();
    /**
     * Above 0, the first successful login stays on this screen and moves to step 1, and back from
     * step 1 returns to step 0 instead of exiting.
     */
    public int driversCount;
    /**
     * Receiver for SMS_RECEIVED, registered in onCreate and unregistered in onDestroy.
     */
    public ProgressHolder smsReceiver;
    // long presses on the version text, counted by HiddenSettingsClickListener
    public int tapCount;


    /**
     * Validates the standby driver's stored hash pair without contacting the server. A missing
     * hash or hash2 gives status 1. Otherwise the installation id is prefixed to hash, hashed with
     * configStore.hashString and a key from DataCodec, and compared with hash2. The outcome is
     * written into the passed response and returned: 200 with an empty message on a match, 400
     * with a log-in-again or wrong-credentials message, or -100 with an internal error.
     */
    public final ActivationHelper.HttpResult checkLoginResponse(ServerConfig user, ActivationHelper.HttpResult response) {

        AppSettings info = user.getStandbyDriver();

        // 0 = ok, 1 = missing hashes, 2 = hash mismatch, -1 = empty computed hash
        int authStatus;

        if (info.hash == null || info.hash.isEmpty() || info.hash2 == null || info.hash2.isEmpty()) {
            authStatus = 1;
        } else {
            String idInstaluj = InstallationId.getInstallationId();
            String pswdHash = configStore.hashString(
                    new DataCodec(4).decodeDefault("XBfX+ZcE2U4m"),
                    idInstaluj.concat(info.hash));

            authStatus = 0;

            // Only the first 40 characters of the computed hash take part in the comparison with
            // hash2.
            String _repeatStatusHash = pswdHash.substring(0, 40);
            if (_repeatStatusHash.isEmpty()) {
                authStatus = -1;
            } else {
                if (!_repeatStatusHash.equals(info.hash2)) {
                    authStatus = 2;
                }
            }
        }

        // The default case uses the -100 stored just before, so its message ends with -100 after
        // the internal-error prefix.
        switch (authStatus) {
            case 0:
                response.statusCode = 200;
                response.message = "";
                break;
            case 1:
                response.statusCode = 400;
                response.message = getString(R.string.http_needLoginAgain);
                break;
            case 2:
                response.statusCode = 400;
                response.message = getString(R.string.http_wrongCredentials);
                break;
            default:
                response.statusCode = -100;
                response.message = getString(R.string.internalError_colon).concat(" ")
                        .concat(String.valueOf(response.statusCode));
                break;
        }

        return response;
    }

    /**
     * Reads menuDate and perso from a menu index JSON into a new StatusMenuState. Null or empty
     * input, a menu directory that cannot be created and invalid JSON each return a
     * StatusMenuState exactly as its constructor builds it. openNextScreen calls it twice, once
     * for the index read through LicenseReader and once for the copy under internalDir, and
     * compares the two personalization values.
     */
    public final StatusMenuState parseStatusMenu(String menuJson) {

        StatusMenuState json = new StatusMenuState();

        if (menuJson == null || menuJson.isEmpty()) {
            return json;
        }

        String jsonfile = new StringBuilder().append(LogFiles.internalDir)
                .append(AtraxKT.pathSeparator).append("menu").toString();
        // The menu directory under internalDir is created as a side effect. If that fails, the
        // JSON is not parsed at all and the empty state is returned.
        if (!connection.createDirectory(jsonfile)) {
            return json;
        }

        JSONObject jsonRoot;
        try {
            jsonRoot = new JSONObject(menuJson);
            json.statusMenuDate = configStore.getLongOrZero(jsonRoot, "menuDate");
            json.statusMenuPerso = configStore.getStringOrEmpty(jsonRoot, "perso");
        } catch (JSONException e) {
            // A fresh state replaces any field set before the exception, so a caller never gets a
            // parsed date paired with a personalization that failed to parse.
            json = new StatusMenuState();
        }

        return json;
    }

    /**
     * Runs before onCreate, so the two singletons are assigned here and are ready for every later
     * method. The language is read from common_cfg through newBase, with SessionProvider's default
     * when none is stored. The base context is wrapped for that language before being attached, so
     * this activity resolves its resources through the wrapped context.
     */
    @Override
    public final void attachBaseContext(Context newBase) {

        configStore = JsonHelper.InstanceHolder.instance;
        apiClient = ActivationHelper.InstanceHolder.instance;

        currentLanguageCode = configStore.getStringPref(newBase, "common_cfg",
                "language", SessionProvider.getDefaultLanguage());
        super.attachBaseContext(SessionProvider.wrapContext(newBase, currentLanguageCode));
    }


    public int driverSelectionCounter;
    public boolean isLoginOnGoing;

    public boolean isPermissionsRequestAsked;
    public int loggedDriversCounter;

    /**
     * Closes the progress dialog. On the main thread it dismisses the dialog and clears the field
     * at once. From another thread it posts a UiTask built with code 2 instead, so it returns
     * before the dialog is gone.
     */
    public final void dismissProgressDialog() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Dialog dialog = this.progressDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            // Clearing the field turns later setProgressMessage calls into no-ops and lets the
            // next showProgress start with nothing left to dismiss.
            this.progressDialog = null;
        } else {
            runOnUiThread(new UiTask(this, 2));
        }
    }

    @Override
    public final void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The permission list depends on the API level: below 29 it has six entries without
        // ACCESS_BACKGROUND_LOCATION, from 29 on seven entries with it. The array is static and
        // replaced on every creation, and hasRequiredPermissions checks all of it.
        if (Build.VERSION.SDK_INT < 29) {
            Login_Screen_Activity.cachedArgs = new String[]{
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.READ_PHONE_STATE",
                    "android.permission.SEND_SMS",
                    "android.permission.RECEIVE_SMS",
                    "android.permission.CAMERA",
            };
        } else {
            Login_Screen_Activity.cachedArgs = new String[]{
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_BACKGROUND_LOCATION",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.READ_PHONE_STATE",
                    "android.permission.SEND_SMS",
                    "android.permission.RECEIVE_SMS",
                    "android.permission.CAMERA",
            };
        }

        // Global server configuration is loaded on every start, before any branch below can return
        // early.
        AtraxKT.serverConfig.loadGlobalConfig(this);

        // Fills the list with the drivers still logged in, whom LoginFlowHandler logs in again.
        configStore.loadLoggedDrivers(this, "loggedDrivers", loggedDriversList);
        // Reset to 0 each time the screen is created.
        loggedDriversCounter = 0;

        // Registering SMS receiver
        IntentFilter filter = new IntentFilter();
        // The receiver is registered before the permission checks, so it exists even when onCreate
        // returns early to wait for a permission result; onDestroy unregisters it.
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        this.smsReceiver = new ProgressHolder ();
        registerReceiver(this.smsReceiver, filter);

        // Below API 23 permissions are granted at install time, so this whole block is skipped and
        // login starts at once.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!hasRequiredPermissions()) {
                // if not ask for permissions
                isLoginOnGoing = false;
                isPermissionsRequestAsked = false;
                ArrayList<String> permissionsToRequest = new ArrayList<> ();
                // Builds the request list from the missing permissions only. Fine location is left
                // out on devices without GPS, and camera on devices without any camera, so this
                // loop never requests them there; hasRequiredPermissions still checks the full
                // cachedArgs list.
                for (String per: cachedArgs) {
                    if (EasyPermissions.hasPermissions(this, per)) {
                        // permission granted
                        continue;
                    }
                    if (per.equals("android.permission.ACCESS_FINE_LOCATION")
                            && !getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
                        continue;
                    }
                    if (per.equals("android.permission.CAMERA")
                            && !getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                        continue;
                    }
                    permissionsToRequest.add(per);
                }

                // API 29 with background location as the only missing permission. When the system
                // says a rationale should be shown, the permission is requested with the Android
                // 10 text. Otherwise a dialog with the never-ask-again text and a GO button is
                // shown, with a PermissionClickListener built with mode 0 in all three listener
                // slots.
                if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.Q
                        && permissionsToRequest.size() == 1
                        && "android.permission.ACCESS_BACKGROUND_LOCATION".equals(permissionsToRequest.get(0))) {
                    // Only background location is missing (API 29, android 10)

                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            "android.permission.ACCESS_BACKGROUND_LOCATION")) {
                        // Request code 1 routes the outcome to onPermissionsGranted or
                        // onPermissionsDenied through EasyPermissions.
                        EasyPermissions.requestPermissions(this,
                                getString(R.string.gpsPermissionsRequiredAndroid10), 1,
                                permissionsToRequest.toArray(new String[0]));
                    }else{
                        DialogHelper dialogBuilder = new DialogHelper();
                        PermissionClickListener listener = new PermissionClickListener(this, dialogBuilder, permissionsToRequest, 0);
                        dialogBuilder.showActivityDialog(this, getString(R.string.gpsPermissionsNeverAskAgainCheck), 3, false, false, getString(R.string.btnGO_upperCase), null, listener, listener, listener);
                    }
                } else if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q
                            && permissionsToRequest.size() == 1
                            && "android.permission.ACCESS_BACKGROUND_LOCATION".equals(permissionsToRequest.get(0))) {
                    // The same case from API 30 on, with the Android 11 rationale text and a
                    // PermissionClickListener built with mode 1.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            "android.permission.ACCESS_BACKGROUND_LOCATION")) {
                        EasyPermissions.requestPermissions(this,
                                getString(R.string.gpsPermissionsRequiredAndroid11), 1,
                                permissionsToRequest.toArray(new String[0]));
                    }else{
                        DialogHelper dialogBuilder = new DialogHelper();
                        PermissionClickListener listener = new PermissionClickListener(this, dialogBuilder, permissionsToRequest, 1);
                        dialogBuilder.showActivityDialog(this, getString(R.string.gpsPermissionsNeverAskAgainCheck), 3, false, false, getString(R.string.btnGO_upperCase), null, listener, listener, listener);
                    }
                } else {
                    // Every other combination requests all the missing permissions at once with
                    // request code 1, and the rationale lists each of them. For example, missing
                    // CAMERA and SEND_SMS give a rationale with a camera line and an sms line.
                    EasyPermissions.requestPermissions(this,
                        buildPermissionsText(permissionsToRequest, getString(R.string.appNeedFollowingPermissions)), 1, permissionsToRequest.toArray(new String[0]));
                }
                // onCreate stops here; login continues only from a permission callback.
                return;
            }
            // With permissions granted, login still waits until checkSystemPermissions returns true.
            if (!checkSystemPermissions()) {
                // A settings screen was opened, and onActivityResult continues from its request
                // code.
                return;
            }
        }
        // Reached below API 23, or with every permission granted and both system settings allowed.
        startLoginFlow();
    }

    /**
     * Builds the login UI from scratch: the layout, the driver-selection and language spinners,
     * the filtered input fields, the login button and the version and device labels. It also
     * resets driversLoggedIn to 0. It has to run before updateLoginMode, saveLanguageSelection or
     * animateLoginLayout, which look up views from this layout.
     */
    public final void initLoginScreen() {

        // AppEvents channels are cleared each time the login UI is rebuilt.
        AppEvents.getInstance().clearChannels();
        setContentView(R.layout.activity_login_screen);

        AtraxKT.serverConfig.driversLoggedIn = 0;
        AppCompatSpinner spinner = findViewById(R.id.driverSelSpinner);
        // Saved position of the driver-selection spinner, 0 when none is stored.
        driverSelectionCounter = configStore.getIntPref(this, "driver_sel_cfg", "login_driver_selection", 0);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.loginDriverSelection,
                R.layout.spinner_text);
        spinner.setAdapter(adapter);
        // A stored index larger than the number of entries is reset to 0 and saved back; for
        // example, with three entries a stored 5 becomes 0.
        if (driverSelectionCounter > getResources().
                getStringArray(R.array.loginDriverSelection).length) {
            spinner.setSelection(0);
            driverSelectionCounter = 0;
            configStore.saveIntPref(this, "driver_sel_cfg", "login_driver_selection", driverSelectionCounter);
        }else {
            spinner.setSelection(driverSelectionCounter);
        }
        spinner.setOnItemSelectedListener(new DriverSelectListener(this));


        // Lang spinner
        AppCompatSpinner langSpinner = findViewById(R.id.languageSelSpinner);
        langSpinner.setOnItemSelectedListener(new LanguageSelectListener(this));
        String[] languagesCodes = getResources().getStringArray(R.array.languages_codes);
        List<String> lanugageNames = new ArrayList<>();
        // Turns each language code into that language's name written in the language itself,
        // independent of the current locale. Codes whose name comes back empty are skipped, so
        // spinner positions line up with the languages_codes indices that the tag and
        // saveLanguageSelection use only while every code yields a name.
        for (String languageCode : languagesCodes) {
            String languageName = new Locale(languageCode).
                    getDisplayLanguage(new Locale(languageCode)); // gets string in native language
            if (languageName != null && !languageName.isEmpty()) {
                // Only the first character is upper-cased; for example, polski becomes Polski.
                languageName = languageName.substring(0, 1).toUpperCase() + languageName.substring(1, languageName.length());
                lanugageNames.add(languageName);
            }
        }
        ArrayAdapter spinnerAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_dropdown_item,
                lanugageNames);
        langSpinner.setAdapter(spinnerAdapter);

        langSpinner.setSelection(Integer.MIN_VALUE, false);
        // The index in languages_codes, or -1 when the saved code is not in the list, is stored as
        // the spinner tag that saveLanguageSelection reads later.
        int currentLanguageSelectedCounter = Arrays.asList(languagesCodes).indexOf(currentLanguageCode);
        langSpinner.setTag(currentLanguageSelectedCounter);
        if (currentLanguageSelectedCounter != -1) {
            langSpinner.setSelection(currentLanguageSelectedCounter);
        } else {
            // An unknown saved code falls back to index 0 and saves the first listed code as the
            // language, without moving the spinner.
            langSpinner.setTag(0);
            String languageToSet = languagesCodes[0];
            configStore.saveStringPref(this, "common_cfg", "language", languageToSet);
        }

        // One NoSpaceInputFilter instance serves both fields and replaces any filters set in the
        // layout.
        NoSpaceInputFilter inputFilter = new NoSpaceInputFilter() ;
        ClearableEditText loginEdit = findViewById(R.id.login);
        ClearableEditText passwordEdit = findViewById(R.id.password);
        loginEdit.setFilters(new InputFilter[]{inputFilter});
        passwordEdit.setFilters(new InputFilter[]{inputFilter});

        Button btn = findViewById(R.id.btn_login);

        // The login button's handler receives both fields; ClickListener is built with mode 1.
        btn.setOnClickListener(new ClickListener(this, loginEdit, passwordEdit, 1));

        // The fields start in mode 0, with the driver-selection spinner shown.
        updateLoginMode(0);

        // Display application version
        TextView appVersionText = findViewById(R.id.login_appVersion);
        appVersionText.setText(getString(R.string.version) + ": " + "2.3.2");
        // The non-breaking space keeps date and time together if the label wraps.
        CharSequence appDateUpdate = DateFormat.format("yyyy.MM.dd\u00A0HH:mm:ss", new Date(1654684790984L));
        TextView appDateText = findViewById(R.id.login_appDate);
        appDateText.setText(getString(R.string.date_of_update_colon) + " " + appDateUpdate);

        TextView androidIdText = findViewById(R.id.login_deviceID);
        DeviceIds2 deviceId = new DeviceIds2();
        // Shows the device id from DeviceIds2 and the installation id, separated by a slash after
        // a non-breaking space.
        androidIdText.setText(getString(R.string.deviceid_colon) + " " + deviceId.getDeviceId(this) + " /\u00A0" + InstallationId.getInstallationId());

        appVersionText.setOnLongClickListener(new HiddenSettingsClickListener(this));
    }

    @Override
    public final void onDestroy() {
        // Unregisters the receiver from onCreate and cancels pending FeedbackPlayer work before
        // the activity is destroyed.
        if (this.smsReceiver != null) {
            unregisterReceiver(this.smsReceiver);
        }
        FeedbackPlayer.getInstance (this).cancelPending();
        super.onDestroy();
    }


    public int pendingLoginMode;


    /**
     * Changed only by animateLoginLayout; compared with PSWD_STEP_ID in onBackPressed and with 0
     * in handleDriverLogin.
     */
    public int currentStep = 0; //0 - pierwszy ekran loginu


    //Po zalogowaniu otwiera menu
    public final void openNextScreen() {
        // Leaves the login screen after a successful login. It parses the menu index read through
        // LicenseReader and the copy under internalDir and sets MenuFlags.statusMenuPresent. When
        // the menu changed and the personalization differs, it deletes the status and status_cards
        // directories under nvm_common. It then closes the progress dialog, resets activeDriver to
        // 0, starts Knox_Activity or Main_Activity with the extras of the intent that opened this
        // screen, and finishes.
        LicenseReader lr = new LicenseReader(this);
        String rawMenu = lr.readText("menu" + AtraxKT.pathSeparator + "index.json", false);
        StatusMenuState menu = this.parseStatusMenu(rawMenu);
        String rawCacheLic = this.connection.readTextFromFile(LogFiles.internalDir + AtraxKT.pathSeparator + "menu" + AtraxKT.pathSeparator + "index.json");
        StatusMenuState cacheLic = this.parseStatusMenu(rawCacheLic);

        // A menu date of -1 means there is no status menu; any other value turns the status menu
        // on.
        if(menu.statusMenuDate==-1)
            MenuFlags.statusMenuPresent = false;
        else{
            MenuFlags.statusMenuPresent = true;
            // The second if is the body of the first, so the personalization check runs only when
            // isModified reports that the menu changed.
            if(lr.isModified("menu", LogFiles.internalDir + AtraxKT.pathSeparator + "menu"))
                if (!menu.statusMenuPerso.equalsIgnoreCase(cacheLic.statusMenuPerso)) {
                    //personalizacja menu się różni - usuń katalogi statusów
                    connection.deleteRecursively(LogFiles.internalDir + AtraxKT.pathSeparator + "nvm_common" + AtraxKT.pathSeparator + "status");
                    connection.deleteRecursively(LogFiles.internalDir + AtraxKT.pathSeparator + "nvm_common" + AtraxKT.pathSeparator + "status_cards");
                }
        }
        // The progress dialog is closed here, so every path through handleDriverLogin that reaches
        // this method ends with the dialog gone.
        dismissProgressDialog();

        AtraxKT.serverConfig.activeDriver = 0;

        Class<?> nextActivity;
        boolean knoxUseAPI = configStore.getBoolPref(this, "common_cfg", "knoxUseAPI", false);
        boolean useKnox = configStore.getBoolPref(this, "common_cfg", "useKnox", false);
        boolean reInit = configStore.getBoolPref(this, "common_cfg", "knoxReinit", false);

        // Knox_Activity is chosen when any of the three Knox preferences is true, the Knox SDK is
        // available and skipKnox is not set. For example, useKnox saved as true by the knox flag
        // request but no SDK still leads to Main_Activity.
        if ((useKnox || knoxUseAPI || reInit) && KnoxPolicyManager.knoxSdkAvailable && !AtraxKT.skipKnox) {
            nextActivity = Knox_Activity.class;

        } else {
            nextActivity = Main_Activity.class;
        }

        Bundle iex = getIntent().getExtras();

        Intent repeat = new Intent(this, nextActivity);
        repeat.putExtra("fromInternal", true);
        repeat.putExtra("knoxUseAPI", knoxUseAPI);
        repeat.putExtra("knoxDontRunMainActivity", false);

        if (iex != null) {
            // putExtras copies the launching intent's extras over the three set above, so an
            // incoming extra with the same key, such as knoxUseAPI, wins.
            repeat.putExtras(iex);
        }
        repeat.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP); // jeśli istnieje, prześle na niego (onNewIntent) i nie tworzy nowego taska
        startActivity(repeat);
        // Finishing removes the login screen from the back stack.
        this.finish();
    }

    /**
     * Returns base unchanged when missing is null or holds no recognized permission. Otherwise it
     * returns base, a colon and a newline, then one "- label" line per recognized entry in list
     * order. RECEIVE_SMS and SEND_SMS share the sms label, so both missing give that line twice.
     * Example: [ACCESS_FINE_LOCATION, CAMERA] gives base + ":\n- " + location + "\n- " + camera +
     * "\n".
     */
    public final String buildPermissionsText(List<String> missing, String base) {
        StringBuilder bd = new StringBuilder();

        if (missing == null)
            return base;

        for (String p : missing) {
            switch (p) {
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    bd.append("- ").append(getString(R.string.location)).append("\n");
                    break;
                case Manifest.permission.RECEIVE_SMS: {
                    bd.append("- ").append(getString(R.string.sms)).append("\n");
                    break;
                }
                case Manifest.permission.SEND_SMS: {
                    bd.append("- ").append(getString(R.string.sms)).append("\n");
                    break;
                }
                case Manifest.permission.READ_PHONE_STATE: {
                    bd.append("- ").append(getString(R.string.phone)).append("\n");
                    break;
                }
                case Manifest.permission.CAMERA: {
                    bd.append("- ").append(getString(R.string.camera)).append("\n");
                    break;
                }
                case Manifest.permission.WRITE_EXTERNAL_STORAGE: {
                    bd.append("- ").append(getString(R.string.memory)).append("\n");
                    break;
                }
                case Manifest.permission.ACCESS_BACKGROUND_LOCATION: {
                    bd.append("- ").append(getString(R.string.locationAlways)).append("\n");
                    break;
                }
            }
        }

        if (bd.length() > 0)
            return new StringBuilder().append(base).append(":\n").append(bd.toString()).toString();
        else
            return base;
    }

    /**
     * Continues after a successful login of the standby driver in res. With driversCount above 0
     * and step 0 shown, the screen stays: the progress closes, the layout slides to step 1, a
     * snackbar names the driver, driversLoggedIn becomes 1 and loggedLogins is reset to this
     * login. With driversCount above 0 on any other step driversLoggedIn becomes 2, and with
     * driversCount 0 it becomes 1. Both of those cases add the login, save the list and call
     * openNextScreen.
     */
    public static void handleDriverLogin(Login_Screen_Activity activity, ServerConfig res) {
        if (activity.driversCount > 0) {
            activity.dismissProgressDialog();
            if (activity.currentStep == 0) {
                activity.animateLoginLayout(1, true);
                String message = String.format(activity.getString(R.string.driver_logged_in), res.getStandbyDriver().firstName + " " + res.getStandbyDriver().lastName);

                // LENGTH_INDEFINITE keeps the snackbar on screen until its close action, handled
                // by an ActionClickListener built with 1, or until something replaces it.
                Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.loginLay), message, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(activity.getString(R.string.btnCLOSE_upperCase), new ActionClickListener(snackbar, 1));
                snackbar.show();

                AtraxKT.serverConfig.driversLoggedIn = 1;
                activity.loggedLogins.clear();
                activity.loggedLogins.add(res.getStandbyDriver().login);
                // The selected language is saved for this driver here, because this branch returns
                // without reaching the save further down.
                activity.saveLanguageSelection();
                LogFiles.logMessage("(LoggedToAccount): " + AtraxKT.serverConfig.getStandbyDriver().login, null);
                return;
            } else
                AtraxKT.serverConfig.driversLoggedIn = 2;
        } else {
            // With no driver count, the single driver is logged in and the screen moves on at
            // once.
            AtraxKT.serverConfig.driversLoggedIn = 1;
            LogFiles.logMessage("(LoggedToAccount): " + AtraxKT.serverConfig.getStandbyDriver().login, null);
        }

        // A login already in the list is not added again, so a repeated login leaves the list
        // without duplicates.
        if (!activity.loggedLogins.contains(res.getStandbyDriver().login)){
            activity.loggedLogins.add(res.getStandbyDriver().login);
            activity.saveLanguageSelection();
        }

        // The list is persisted before the next screen opens.
        activity.configStore.saveLoggedDrivers(activity, activity.loggedLogins);

        activity.openNextScreen();
    }

    /**
     * Shows or replaces the progress dialog from any thread. Off the main looper it posts an
     * ActivityActionTask built with the message and 1; on it, it calls showProgress directly. A
     * null activity fails at once with NullPointerException.
     */
    public static void showProgressMessage(Login_Screen_Activity activity, String message) {
        Objects.requireNonNull(activity);
        if (Looper.myLooper() != Looper.getMainLooper())
            activity.runOnUiThread(new ActivityActionTask(activity, message, 1));
        else
            activity.showProgress(message);
    }

    /**
     * Builds the consent packet: a JSON array with one object holding name RODO and
     * acceptedTimestamp. result is in seconds, because both callers divide server time in
     * milliseconds by 1000 and cast to int; for result 42 the packet is
     * [{"name":"RODO","acceptedTimestamp":42}]. A JSONException is logged and yields an empty
     * string, which both callers treat as failure. owner is only checked for null.
     */
    public static String computeSessionToken(Login_Screen_Activity owner, int result) {
        Objects.requireNonNull(owner);
        JSONObject jsonObj = null;
        String packet = "";
        try {
            JSONArray jsonArray = new JSONArray();
            jsonObj = new JSONObject();
            jsonObj.put("name", "RODO");
            jsonObj.put("acceptedTimestamp", result);
            jsonArray.put(jsonObj);
            packet = jsonArray.toString();
        } catch (JSONException e) {
            LogFiles.logMessage("(createRODOAcceptancePacket:JSONObject parse)", e);
        }
        return packet;
    }

    /**
     * Resets the login form for a step: both fields are cleared and focus goes to the login field.
     * Mode 0 shows the driver-selection spinner with the first login hint; any other mode hides
     * the spinner and uses the second hint. It does not change currentStep, which
     * animateLoginLayout sets.
     */
    public final void updateLoginMode(int mode) {
        final ClearableEditText login = this.findViewById(R.id.login);
        final ClearableEditText pswd = this.findViewById(R.id.password);
        final View driverSelSpinnerLay = this.findViewById(R.id.driverSelSpinnerLay);

        login.setText("");
        pswd.setText("");
        login.requestFocus();

        if (mode == 0) {
            login.setHint(R.string.driver_login_1);
            driverSelSpinnerLay.setVisibility(View.VISIBLE);
        } else {
            login.setHint(R.string.driver_login_2);
            driverSelSpinnerLay.setVisibility(View.GONE);
        }


    }

    /**
     * Nothing to do here: after the rationale is accepted EasyPermissions goes on with the request
     * and reports through the granted and denied callbacks.
     */
    @Override
    public final void onRationaleAccepted(int requestCode) {}


    /**
     * Request code for the write-settings screen opened by checkSystemPermissions.
     */
    protected static final int PERM_REQUEST = 2;
    /**
     * Request code for the overlay settings screen; a refusal there raises the stored denial
     * counter.
     */
    protected static final int DRAW_OVER_OTHER_APP_PERMISSION = 3;
    /**
     * Request code checked in onActivityResult against XiaomiPermissionChecker.isPopupOpAllowed.
     */
    protected static final int XIAOMI_PERMISSIONS = 4;
    /**
     * Equals AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE, the code of the app settings dialog
     * started from onPermissionsDenied.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 16061;
    public static final int USER_STEP_ID = 0;
    /**
     * PSWD_STEP_ID is 1, the same value as the permission request code used in onCreate, and
     * onPermissionsGranted compares its request code with it.
     */
    public static final int PSWD_STEP_ID = 1;
    /**
     * Preferences file that holds the language, the overlay denial counter and other shared flags.
     */
    private static final String SETTINGS_FILE = "common_cfg";
    private static final String LANGUAGE = "language";

    /**
     * Static list replaced in each onCreate with the permissions for the running API level;
     * hasRequiredPermissions and the request loop both read it.
     */
    public static String[] cachedArgs; // holds permission request args


    // set once the overlay permission has been refused
    public static boolean overlayPermissionDenied;

    // flag to track if login process has been initiated
    public boolean loginInProgress;

    // set when the screen is closed because a permission was refused
    public boolean backgroundPermissionAsked;



    /**
     * Saves the selected language to settings
     */
    public final void saveLanguageSelection() {
        // Reads the index stored as the language spinner's tag, maps it through languages_codes
        // and writes that code to the standby driver's settings and to the preferences file named
        // by withConfigSuffix(login). Nothing is saved when the tag is null. initLoginScreen
        // replaces -1 with 0, so the tag it leaves is a valid index.
        AppCompatSpinner langSpinner = findViewById(R.id.languageSelSpinner);
        Object selectedIndex = langSpinner.getTag();

        if (selectedIndex != null) {
            int selectedIndexValue = (int) selectedIndex;
            String[] langCodes = getResources().getStringArray(R.array.languages_codes);
            AppSettings settings = AtraxKT.serverConfig.getStandbyDriver();
            // Example: with languages_codes {pl, en} and tag 1, the driver's language becomes en
            // and is saved under the driver-specific preferences name.
            settings.language = langCodes[selectedIndexValue];

            configStore.saveStringPref(this, settings.withConfigSuffix(settings.login), LANGUAGE,
                    settings.language);
        }
    }

    /**
     * Starts the login flow by copying necessary files and initializing the map
     */
    public final void startLoginFlow() {
        // Starts the login sequence once permissions are settled. It sets loginInProgress, which
        // changes what onBackPressed does, makes sure an installation id exists, applies settings
        // through SettingsFragment and starts ServiceHolder.MapCopyTask with LoginFlowHandler as
        // its follow-up. It is called from onCreate, onActivityResult and onPermissionsGranted,
        // and each call starts a new copy task.
        loginInProgress = true;

        // Ensure installation ID is loaded
        String id = InstallationId.getInstallationId();
        if (id == null || id.isEmpty()) {
            InstallationId installationId = new InstallationId();
            // Loads an existing installation id, or creates one under internalDir, when none is
            // loaded yet.
            installationId.loadOrCreateId(this, LogFiles.internalDir);
        }

        // Initialize application settings
        SettingsFragment settings = new SettingsFragment();
        settings.applySettings(this);

        // Start map initialization tasks
        LoginFlowHandler actionAfter = new LoginFlowHandler(this, 1);
        int frameLayout = MapFragment.fragmentIndex;
        // The copy task runs asynchronously with a LoginFlowHandler built with 1 as its follow-up,
        // so startLoginFlow returns before any of that work completes.
        new ServiceHolder.MapCopyTask(this, actionAfter).execute();
    }

    /**
     * Displays a progress dialog with the given message
     */
    public final void showProgress(String message) {
        // Cancel any existing dialog
        if (progressDialog != null) {
            // Dismissing the old dialog first keeps a single dialog from this method on screen.
            // The new dialog is not cancelable, so the back key cannot close it while a login step
            // runs. This method touches views and needs the main thread, which showProgressMessage
            // arranges.
            progressDialog.dismiss();
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    /**
     * Checks if all required permissions are granted
     */
    public final boolean hasRequiredPermissions() {
        // True only if every entry of cachedArgs is granted, including fine location and camera,
        // which onCreate does not request on devices lacking GPS or a camera. cachedArgs must
        // already have been set by onCreate.
        return EasyPermissions.hasPermissions(this, cachedArgs);
    }

    /**
     * Handles the result of permission requests and completes login flow if all permissions granted
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Resumes the permission sequence after a settings screen returns; below API 23 nothing
        // happens. A return from the app settings dialog closes the screen if a required
        // permission is still missing. A refused write-settings or Xiaomi popup request also
        // closes it, and a refused overlay request records the refusal. Each remaining path runs
        // checkSystemPermissions again and reaches startLoginFlow only when it returns true.
        super.onActivityResult(requestCode, resultCode, data);

        // Handle permission results
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == PERMISSIONS_REQUEST_CODE) {
                // If the initial permission request is denied, close the app
                if (!hasRequiredPermissions()) {
                    // Setting the flag first makes onPermissionsDenied return at once if it is
                    // called while the screen is closing.
                    backgroundPermissionAsked = true;
                    this.finish();
                    return;
                }
                if (!checkSystemPermissions()) {
                    return;
                }
            } else {
                // Check specific permission results
                if (requestCode == PERM_REQUEST && !Settings.System.canWrite(this) ||
                        requestCode == XIAOMI_PERMISSIONS && !new XiaomiPermissionChecker(this).isPopupOpAllowed()) {

                    // Each && pair binds before the ||, so the screen closes when write settings
                    // is still refused after its own request, or when the Xiaomi popup operation
                    // is still blocked after its own request.
                    backgroundPermissionAsked = true;
                    this.finish();
                    return;
                }

                // Handle overlay permission
                if (!overlayPermissionDenied && requestCode == DRAW_OVER_OTHER_APP_PERMISSION) {
                    if (!Settings.canDrawOverlays(this)) {
                        // Permission denied, update counter
                        overlayPermissionDenied = true;
                        // The stored denials plus one, capped at 3: a stored 1 saves 2, and a
                        // stored 3 gives 4 and saves 3. From 3 on, checkSystemPermissions skips
                        // the overlay prompt in later runs even when the static flag is not set.
                        int counter = configStore.getIntPref(this,
                                SETTINGS_FILE, "overlayPermDennyCounter",0
                        ) + 1;

                        // cap the counter at 3
                        if (counter > 3) {
                            counter = 3;
                        }

                        // Save the counter
                        configStore.saveIntPref(this,
                                SETTINGS_FILE, "overlayPermDennyCounter", counter
                        );
                    }

                    // After a refusal the flag is set, so this call checks only write settings and
                    // a refused overlay does not reopen its screen in a loop.
                    if (!checkSystemPermissions()) {
                        return;
                    }
                } else if (!checkSystemPermissions()) {
                    // Any other request code simply runs the system checks again before login.
                    return;
                }
            }

            // If all permissions are granted, proceed with login flow
            startLoginFlow();
        }
    }

    /**
     * Handles the granted permissions of the login permission request (request code 1)
     */
    @Override
    public final void onPermissionsGranted(int step, List<String> perms) {
        // After the login permission request, check permissions and start login flow if all granted
        if (step == PSWD_STEP_ID && hasRequiredPermissions() && checkSystemPermissions()) {
            // Login starts only for request code 1, and only with every required and special
            // permission granted.
            startLoginFlow();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The overlay widget is hidden whenever the login screen comes to the foreground.
        OverlayWidget.hideWidget(this);
    }

    /**
     * Animates the transition between login steps with smooth slide animations
     */
    public final void animateLoginLayout(final int toMode, boolean withAnim) {
        // Switches between step 0 and step 1. With animation, loginLay slides left by its own
        // width; only when that slide ends are currentStep set and the form reset through
        // updateLoginMode, and then the layout slides back to 0. During the first slide
        // onBackPressed still sees the old step. Without animation the switch is immediate. A
        // layout not yet measured has width 0 and does not visibly move.
        if (withAnim) {
            // Get reference to the layout for drivers list
            final LinearLayout layToAnimate = findViewById(R.id.loginLay);

            // Create outgoing animation
            ObjectAnimator animator = ObjectAnimator.ofFloat(layToAnimate, "translationX", -layToAnimate.getWidth());
            // The outgoing slide lasts 200 ms and the incoming one 300 ms, both accelerating.
            animator.setDuration(200);
            animator.setInterpolator(new AccelerateInterpolator(1.0f));

            // Set animation listener to trigger incoming animation after outgoing completes
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // No action needed at start
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Update state and UI after outgoing animation completes
                    currentStep = toMode;
                    // The layout is looked up again inside the listener; only currentStep and the
                    // form reset change between the two slides.
                    LinearLayout layToAnimate = findViewById(R.id.loginLay);
                    updateLoginMode(toMode);

                    // Start incoming animation
                    ObjectAnimator slideIn = ObjectAnimator.ofFloat(layToAnimate, "translationX", 0);
                    slideIn.setDuration(300);
                    slideIn.setInterpolator(new AccelerateInterpolator(1.0f));
                    slideIn.start();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    // No action needed on cancel
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                    // No action needed on repeat
                }
            });

            animator.start();
        } else {
            // Direct transition without animation
            currentStep = toMode;
            updateLoginMode(toMode);
        }
    }

    @Override
    public final void onBackPressed() {
        // Handle initial login state
        if (!loginInProgress) {
            // Before startLoginFlow has run, back closes the screen and exits the application.
            finish();
            AtraxKT.exitApplication();
            return;
        }

        // Handle list mode back navigation
        if (driversCount > 0 && currentStep == PSWD_STEP_ID) {
            // With drivers counted and step 1 shown, back slides to step 0; every other case exits
            // the application.
            animateLoginLayout(USER_STEP_ID, true);
        } else {
            finish();
            AtraxKT.exitApplication();
        }
    }

    /**
     * Handles the result of runtime permission requests
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the raw result to EasyPermissions, which calls onPermissionsGranted and
        // onPermissionsDenied for the granted and denied subsets.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Handles permission denial for login: marks the refusal and closes the screen.
     */
    @Override
    public final void onRationaleDenied(int requestCode) {
        // Refusing the rationale closes the screen, and the flag stops a later onPermissionsDenied
        // from showing its dialogs.
        backgroundPermissionAsked = true;
        this.finish();
    }


    public int loginAttempts;

    /**
     * Sends the consent packet for an online login that reported -11. doInBackground builds a
     * packet stamped with server time and submits it through apiClient. onPostExecute either shows
     * the error or records consent and continues through handleDriverLogin. LoginClickListener
     * starts it with a one-element ServerConfig array.
     */
    public final class AcceptRodoTask extends AsyncTask {
        public ServerConfig packet;

        @Override
        public final Object doInBackground(Object[] params) {
            // execute receives new ServerConfig[]{packet}, which itself becomes params, so the
            // cast to ServerConfig[] holds and element 0 is the session.
            packet = ((ServerConfig[]) params)[0];
            ActivationHelper.HttpResult callResult;

            MessageQueue.QueueItem callback = new MessageQueue.QueueItem(7);
            // Server-adjusted time in milliseconds; dividing by 1000 and casting to int gives the
            // seconds written into the packet.
            callback.timestamp = configStore.toServerTime(System.currentTimeMillis());
            String packetJson = Login_Screen_Activity.computeSessionToken(Login_Screen_Activity.this, (int) (callback.timestamp / 1000L));

            // An empty packet means building the JSON failed; -4 with an internal-error message
            // makes onPostExecute show an error dialog.
            if (packetJson.isEmpty()) {
                callResult = new ActivationHelper.HttpResult();
                callResult.statusCode = -4;
                callResult.message = getString(R.string.internalError_colon).concat(" JSON createRODOAcceptancePacket");
                return callResult;
            } else {
                // Not kept on disk: this variant is submitted right away, unlike the queued one in
                // LoginClickListener.
                callback.storeQueueToDisk = false;
                callback.data = packetJson;
                callback.userLogin = packet.getStandbyDriver().login;

                ActivationHelper client = apiClient;
                Context context = Login_Screen_Activity.this;
                ServerConfig session = packet;
                // The lambda captures effectively final locals. executeCallable receives a
                // callable that calls submitPacket, and its HttpResult becomes the task result.
                callResult = client.executeCallable(Login_Screen_Activity.this, () -> client.submitPacket(context, callback, session));
                return callResult;
            }
        }

        @Override
        public final void onPostExecute(Object result) {
            ActivationHelper.HttpResult callResult = (ActivationHelper.HttpResult) result;
            // Any non-empty message or any status other than 200 counts as failure: the progress
            // closes and an error dialog shows, leaving the user on the login screen. On success
            // the consent is stored and login continues, and handleDriverLogin closes the progress
            // later.
            if (!callResult.message.isEmpty() || callResult.statusCode != 200) {
                dismissProgressDialog();
                (new DialogHelper()).showActivityDialog(
                        Login_Screen_Activity.this,
                        callResult.message,
                        3,
                        true,
                        false,
                        null,
                        getString(R.string.btnCLOSE_upperCase),
                        null,
                        null,
                        null
                );
            } else {
                packet.getStandbyDriver().rodoAccepted = true;
                // Saved under the driver-specific preferences name, next to the in-memory flag set
                // just above.
                configStore.saveBoolPref(Login_Screen_Activity.this, packet.getStandbyDriver().withConfigSuffix(packet.getStandbyDriver().login), "rodoAccepted", true);
                handleDriverLogin(Login_Screen_Activity.this, packet);
            }
        }

        @Override
        public final void onPreExecute() {
            super.onPreExecute();
            showProgressMessage(Login_Screen_Activity.this, getString(R.string.http_loginPleaseWait));
        }
    }

    /**
     * Cancel handler for the consent dialog. It closes that dialog, logs the rejection and shows
     * the rejection message; the login does not continue.
     */
    public final class DismissClickListener implements View.OnClickListener {
        public final DialogHelper dialog;

        public DismissClickListener(DialogHelper dialog) {
            this.dialog = dialog;
        }

        @Override
        public final void onClick(View view) {
            dialog.dismiss();
            LogFiles.logMessage("(rodoRejected_onClickListener:RODO not accepted)", null);
            // The same DialogHelper that was just dismissed is reused to show the rejection
            // message.
            dialog.showActivityDialog(
                    Login_Screen_Activity.this,
                    getString(R.string.rodoAcceptanceRejected),
                    3,
                    false,
                    false,
                    null,
                    getString(R.string.btnCLOSE_upperCase),
                    null,
                    null,
                    null
            );
        }
    }

    /**
     * Accept handler for the consent dialog. After closing the dialog it either starts
     * AcceptRodoTask to send the consent now, or builds the packet itself, queues it in
     * MessageQueue, records consent for the driver and continues through handleDriverLogin.
     */
    public final class LoginClickListener implements View.OnClickListener {
        public final DialogHelper dialog;
        public ServerConfig packet;
        public boolean accepted;

        @Override
        public final void onClick(View view) {
            dialog.dismiss();
            // accepted is true for status -11 from an online login, which sends the consent now,
            // and false for -12 from an offline login, which queues it.
            if (this.accepted) {
                (new AcceptRodoTask()).execute(new ServerConfig[]{packet});
            } else {
                long currentTimestamp = configStore.toServerTime(System.currentTimeMillis());
                String clientHash = Login_Screen_Activity.computeSessionToken(Login_Screen_Activity.this, (int) (currentTimestamp / 1000L));
                // When building the packet fails, the handler returns with the consent dialog
                // already dismissed and nothing further happens.
                if (clientHash.isEmpty()) {
                    return;
                }

                // Queue the acceptance packet instead of sending it right away
                MessageQueue fileQueue = MessageQueue.InstanceHolder.instance;
                ServerConfig packet = this.packet;

                MessageQueue.QueueItem callback = new MessageQueue.QueueItem(7);
                callback.timestamp = currentTimestamp;
                // Marked for disk storage in MessageQueue, unlike the direct submit in
                // AcceptRodoTask.
                callback.storeQueueToDisk = true;
                callback.deleteAttachmentFromDisk = false;
                callback.data = clientHash;
                callback.userLogin = packet.getStandbyDriver().login;
                fileQueue.addToQueue(callback);
                // The consent counts as given locally at once, and the login continues without
                // waiting for the queued packet.
                this.packet.getStandbyDriver().rodoAccepted = true;
                configStore.saveBoolPref(Login_Screen_Activity.this, this.packet.getStandbyDriver().withConfigSuffix(this.packet.getStandbyDriver().login), "rodoAccepted", true);
                handleDriverLogin(Login_Screen_Activity.this, this.packet);
            }
        }

        public LoginClickListener(DialogHelper dialog, ServerConfig packet, boolean accepted) {
            this.dialog = dialog;
            this.packet = packet;
            this.accepted = accepted;
        }
    }


	public int retryCount;

	/**
	 * Performs one driver login in the background for the ServerConfig passed to execute.
	 * onPreExecute clears the online flag and shows progress. doInBackground checks credentials
	 * offline or runs the server sequence, and onPostExecute routes the result to an error dialog,
	 * the consent dialog or handleDriverLogin. The caller sets closeOnError when constructing the
	 * task.
	 */
	public final class LoginPacketTask extends AsyncTask<ServerConfig, String, ActivationHelper.HttpResult> {
		public ServerConfig conConfig;
		public final boolean closeOnError;

        public LoginPacketTask(boolean closeOnError) {
            this.closeOnError = closeOnError;
        }

        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        public final void onPreExecute() {
            super.onPreExecute();
            // The online flag is cleared before each attempt and set again only at the end of a
            // fully successful online login, so an offline login leaves it false.
            AtraxKT.serverConfig.online.set(false);
            showProgressMessage(Login_Screen_Activity.this, getString(R.string.http_loginPleaseWait));
        }

        @Override
        public final void onPostExecute(ActivationHelper.HttpResult result0) {

            ActivationHelper.HttpResult result = (ActivationHelper.HttpResult) result0;

            // A non-empty message always means an error dialog. With an empty message, -11 and -12
            // open the consent dialog, and any other code counts as success and continues through
            // handleDriverLogin with the config stored in doInBackground.
            if (!result.message.isEmpty()) {
                String[] args = cachedArgs;
                dismissProgressDialog();
                new DialogHelper().showActivityDialog(Login_Screen_Activity.this, result.message, 3, true, false, null, getString(R.string.btnCLOSE_upperCase), null, null, null);
            } else {
                // -11 and -12: the server asks for the RODO consent before logging in
                if (result.statusCode != -11 && result.statusCode != -12) {
                    handleDriverLogin(Login_Screen_Activity.this, conConfig);
                } else {
                    String[] args = cachedArgs;
                    dismissProgressDialog();
                    DialogHelper dialogBuilder = new DialogHelper();
                    // result.statusCode == -11 decides whether consent is sent at once by
                    // AcceptRodoTask or queued by LoginClickListener.
                    Login_Screen_Activity.LoginClickListener seh = new LoginClickListener(dialogBuilder, conConfig, result.statusCode == -11);
                    Login_Screen_Activity.DismissClickListener u1 = new DismissClickListener(dialogBuilder);
                    // Dialog type 2 with ACCEPT and CANCEL buttons; the cancel listener fills both
                    // remaining listener slots.
                    dialogBuilder.showActivityDialog(Login_Screen_Activity.this, getString(R.string.rodoMessage), 2, false, false, getString(R.string.btnACCEPT_upperCase), getString(R.string.btnCANCEL_upperCase), seh, u1, u1);

                }
            }
        }

		/**
		 * Returns the login outcome as an HttpResult. Without a network it compares a locally
		 * computed hash with the stored one and returns 200, an error, or -12 when consent was
		 * never recorded. With a network it logs in and then runs whoami, whoweare, the knox flag,
		 * translations, statuses, accounts and the acceptance protocol in order inside the login
		 * block, where any failure leaves with its own code and message.
		 */
		@Override
		public final ActivationHelper.HttpResult doInBackground(ServerConfig... conConfig) {

			this.conConfig = conConfig[0];

			ActivationHelper.HttpResult connResult = new ActivationHelper.HttpResult();
			// Default result of -100 with an internal-error text ending in -100, returned if no
			// later step replaces it.
			connResult.statusCode = -100;
			connResult.message = Login_Screen_Activity.this.getString(R.string.internalError_colon)
					.concat(" ").concat(String.valueOf(connResult.statusCode));
			Login_Screen_Activity activity = Login_Screen_Activity.this;
			int exitCode;

			// With no network, the login is checked against the hash stored for the standby driver
			// instead of against the server.
			if (!configStore.checkNetworkConnection(activity, null)) {
				// check if login and password are good for offline login
				AppSettings sDriver = this.conConfig.getStandbyDriver();
				String hashBuf;
				int stat;

				// Offline status: no stored hash gives 1 (cannot log in offline), an empty
				// computed hash gives -1, a matching hash 0 and any other hash 2. For example, a
				// stored hash that differs from computeLoginHash(login, pass) gives 2, then 400
				// with the wrong-credentials text.
				if (sDriver.hash == null || sDriver.hash.isEmpty())
					// hash not exists
					stat = 1;
				else {
					hashBuf = configStore.computeLoginHash(sDriver.login, sDriver.pass);
					if (hashBuf.isEmpty())
						stat = -1;
					else if (hashBuf.equals(sDriver.hash))
						stat = 0;
					else
						stat = 2;
				}

				switch (stat) {
				case 0:
					connResult.statusCode = 200;
					connResult.message = "";
					break;

				case 1:
					connResult.statusCode = 400;
					connResult.message = getString(R.string.http_cannotLoginOffline);
					break;

				case 2:
					connResult.statusCode = 400;
					connResult.message = getString(R.string.http_wrongCredentials);
					break;

				default:
					connResult.statusCode = -100;
					connResult.message = getString(R.string.internalError_colon) + " " + connResult.statusCode;
					break;
				}

				// Any offline result other than 200 is returned as it is and shown by
				// onPostExecute.
				if (connResult.statusCode != 200) {
					return connResult;
				}
				// An offline login needs consent already recorded; otherwise the code falls
				// through to -12, which onPostExecute answers with the consent dialog that queues
				// the packet.
				if (this.conConfig.getStandbyDriver().rodoAccepted) {
					if (closeOnError && this.conConfig.activeDriver == 0) {
						MessageQueue queue = MessageQueue.InstanceHolder.instance;
						long ts = configStore.toServerTime(System.currentTimeMillis()) / 1000L;
						Objects.requireNonNull(queue);
					}

					// Locked on the global config, so the account id fill-in and applySession do
					// not interleave with other code that synchronizes on it.
					synchronized (AtraxKT.serverConfig) {
						// A missing account id is taken from the local users table by login; a
						// null or empty lookup leaves it as it was.
						if (this.conConfig.getStandbyDriver().accountID == null || this.conConfig.getStandbyDriver().accountID.isEmpty()) {
							//We must be sure that we have the session id
							String accID = findUserIdByAccount(this.conConfig.getStandbyDriver().login);
							if (accID != null && !accID.isEmpty()) {
								this.conConfig.getStandbyDriver().accountID = accID;
							}
						}
						apiClient.applySession(this.conConfig, AtraxKT.serverConfig, false);
						// Make sure the user's data directory exists
						connection.createDirectory(LogFiles.internalDir + AtraxKT.pathSeparator + "usr_data"
								+ AtraxKT.pathSeparator + AtraxKT.serverConfig.getStandbyDriver().login);
						// Returns 200 with an empty message, so onPostExecute goes straight to
						// handleDriverLogin.
						return connResult;
					}
				}
				// RODO not accepted, offline login is not possible
				exitCode = -12;
			} else {
				// Online path. AccountsDownloader supplies the HTTP helper and the settings and
				// storage objects that every step below uses. config is the same object as
				// conConfig, so the fields whoami fills are seen by onPostExecute and
				// handleDriverLogin.
				AccountsDownloader downloader = new AccountsDownloader();
				ServerConfig config = this.conConfig;
				boolean privateAPN = config.privateAPN;
				ActivationHelper httpHelper = downloader.httpHelper;
				connResult = new ActivationHelper.HttpResult();
				// A second connectivity check writes into connResult. When it returns false,
				// whatever it wrote stays there, and the labelled block acts only if that is 200.
				if (JsonHelper.InstanceHolder.instance.checkNetworkConnection(activity, connResult)) {
					ActivationHelper.HttpResult loginResult = httpHelper.login(activity, config);
					int loginCode = connResult.statusCode = loginResult.statusCode;
					connResult.message = loginResult.message;
					if (loginCode == 200) {
						// The session is saved only when the login call itself returned 200.
						httpHelper.saveSession(activity, config);
					}
					// A return of 0 from checkServerTime sets 200 with an empty message whatever
					// the login call returned. Any other return keeps the login result, so a
					// failed login then ends at the check after the block.
					if (httpHelper.checkServerTime(activity, connResult, false) == 0L) {
						connResult.statusCode = 200;
						connResult.message = "";
					}
				}

				// Labelled block for the server sequence: each failing step sets its code and
				// message and runs break login, landing at the non-200 check after the block. The
				// consent step also leaves by break, with 200 or -11.
				login: {
					if (connResult.statusCode == 200) {
						//
						// Whoami
						//
						connResult = httpHelper.sendRequest(activity, config, "whoami", "whoami_GET");
						// The whoami response has to carry RECEIVED_DATA as a JSON object string.
						if (connResult.statusCode == 200) {
							HashMap respData = connResult.respDataMap;
							if (respData != null && !respData.isEmpty()) {
								try {
									JSONObject object = new JSONObject((String) connResult.respDataMap.get("RECEIVED_DATA"));
									// The roles value must be exactly DRIVER; anything else ends
									// the login with -14 and the no-permissions message.
									if (!"DRIVER".equals(downloader.settings.getStringOrEmpty(object, "roles"))) {
										connResult.statusCode = -14;
										connResult.message = activity.getString(R.string.noPermissionsToLogin);
										break login;
									}
									// The account, name, plate and driver ids come from the whoami
									// object, each read with getStringOrEmpty.
									config.getStandbyDriver().accountID = downloader.settings.getStringOrEmpty(object, "id");
									config.getStandbyDriver().firstName = downloader.settings.getStringOrEmpty(object, "firstName");
									config.getStandbyDriver().lastName = downloader.settings.getStringOrEmpty(object, "lastName");
									config.getStandbyDriver().carPlateNo = downloader.settings.getStringOrEmpty(object, "description");
									config.getStandbyDriver().driverID = downloader.settings.getStringOrEmpty(object, "driverId");
									// Default driver name when the server has none
									if (config.getStandbyDriver().firstName.isEmpty()
											&& config.getStandbyDriver().lastName.isEmpty()) {
										config.getStandbyDriver().firstName = activity.getString(R.string.lack);
										config.getStandbyDriver().lastName = activity.getString(R.string.driver_secondName_default);
									}
									// Permissions are parsed into config from the same whoami
									// object. rodoAccepted is then read from its rodoStatus
									// object; a missing or malformed rodoStatus is only logged and
									// leaves the flag unchanged.
									PermissionStore permissionStore = new PermissionStore(6);
									permissionStore.parsePermissions(config, object);
									try {
										JSONObject rodoStatus = object.getJSONObject("rodoStatus");
										config.getStandbyDriver().rodoAccepted = ((JsonHelper) permissionStore.store)
												.getBooleanOrFalse(rodoStatus, "rodoAccepted", Boolean.FALSE);
									} catch (JSONException e) {
										LogFiles.logMessage("(parseRodoStatus:JSONObject parse) ", e);
									}
								} catch (JSONException e) {
									// A whoami body that is not valid JSON ends the login with -4
									// and the exception text.
									LogFiles.logMessage("(api_Whoami:JSONObject parse) ", e);
									connResult.message = activity.getString(R.string.internalError_colon)
											.concat(" ").concat(e.toString());
									connResult.statusCode = -4;
									break login;
								}

								// Under the global lock the new session is applied, and the
								// driver's settings, the autostart flag and the user record are
								// saved before any further download.
								synchronized (AtraxKT.serverConfig) {
									downloader.httpHelper.applySession(config, AtraxKT.serverConfig, false);
									downloader.settings.saveSettings(activity, config.getStandbyDriver().login,
											config.getStandbyDriver());
									downloader.settings.saveBoolPref(activity, "common_cfg", "autoStartBootCompleted",
											AtraxKT.serverConfig.autoStartAtBootCompleted);
									downloader.saveUser(config.getStandbyDriver());
									// The driver's data directory, where whoweare's SOS list goes next
									connection.createDirectory(LogFiles.internalDir + AtraxKT.pathSeparator + "usr_data"
											+ AtraxKT.pathSeparator + config.getStandbyDriver().login);
								}

								// Server-adjusted timestamp used below for the 24-hour freshness
								// checks (86400000 ms) of translations and statuses.
								long serverTS = downloader.settings.toServerTime(System.currentTimeMillis());
								// A non-200 whoweare result skips the knox, translation, status,
								// account and protocol steps and is returned as it is.
								connResult = new WhoWeAreLoader().loadWhoWeAre(activity, config);
								if (connResult.statusCode == 200) {
									// Get info about knox support
									ActivationHelper knoxHelper = downloader.httpHelper;
									// The knox flag path is built from the installation id and the
									// device id.
									String knoxUri = "mobile/device/knox/".concat(InstallationId.getInstallationId())
											+ "/" + new DeviceIds2().getDeviceId(activity);
									MessageQueue.QueueItem knoxRequest = new MessageQueue.QueueItem(0);
									long currentTimeMillis = System.currentTimeMillis();
									long requestTS;
									// Use the server-synchronized clock when the device clock is off by more than 5 minutes
									if (AtraxKT.serverTimeMillis != 0L) {
										// Server time is estimated as the last known server time
										// plus the realtime elapsed since it was recorded.
										// Example: a device clock 400 s off that estimate exceeds
										// 300 s, so the estimate is used, while 100 s off keeps
										// the device clock. When no server time is known, the
										// device clock is used.
										long elapsed = SystemClock.elapsedRealtime() - AtraxKT.serverTimeElapsedRealtime;
										requestTS = AtraxKT.serverTimeMillis + elapsed;
										if (Math.abs((currentTimeMillis - requestTS) / 1000L) <= 300L) {
											requestTS = currentTimeMillis;
										}
									} else {
										requestTS = currentTimeMillis;
									}
									knoxRequest.timestamp = requestTS;
									knoxRequest.storeQueueToDisk = false;
									knoxRequest.deleteAttachmentFromDisk = false;
									knoxRequest.userLogin = config.getStandbyDriver().login;
									knoxRequest.data = "";
									// PUT with an empty body; the knox flag comes back in
									// RECEIVED_DATA.
									connResult = knoxHelper.sendRequest(activity, knoxRequest, config, knoxUri,
											"getKnoxFlag_PUT");
									HashMap knoxData = connResult.respDataMap;
									String errorMessage;
									if (connResult.statusCode == 200 && knoxData != null && !knoxData.isEmpty()) {
										String knoxJson = (String) connResult.respDataMap.get("RECEIVED_DATA");
										if (knoxJson != null && !knoxJson.isEmpty()) {
											try {
												JSONObject object = new JSONObject(knoxJson);
												// The flag is saved as useKnox, which openNextScreen
												// reads to choose Knox_Activity. A parse error is
												// only logged, and the login continues with the
												// previously saved value.
												boolean useKnox = downloader.settings.getBooleanOrFalse(object, "knox", Boolean.FALSE);
												downloader.settings.saveBoolPref(activity, "common_cfg", "useKnox", useKnox);
											} catch (JSONException e) {
												LogFiles.logMessage("(".concat("getKnoxFlag_PUT").concat("JSONObject parse) "), e);
											}

											String localeDir = Translations.translationsPath();
											// Translations are skipped only when the last read is
											// at most 86400000 ms (24 hours) before serverTS,
											// translationsReaded is true and the translations
											// directory exists. Example: a last read 23 hours
											// earlier with the directory present skips the
											// download; 25 hours earlier, or a missing directory,
											// downloads again.
											translations: {
												// Skip the download when translations are fresh and present
												if (serverTS - downloader.settings.getLongPref(activity, "common_cfg",
														"translationsReadedTS", 0L) <= 86400000L
														&& downloader.settings.getBoolPref(activity, "common_cfg",
														"translationsReaded", false)) {
													boolean dirExists;
													if (localeDir != null && !localeDir.isEmpty()) {
														try {
															File dir = new File(localeDir);
															dirExists = dir.exists() && dir.isDirectory();
														} catch (SecurityException e) {
															LogFiles.logMessage("(directoryExists) ", e);
															dirExists = false;
														}
													} else {
														dirExists = false;
													}
													if (dirExists) {
														break translations;
													}
												}
												// Downloading translation package
												if (downloader.storage.createDirectory(localeDir)) {
													// Reached only when the translations directory can
													// be created; otherwise this step is skipped and the
													// freshness flags are left as they were.
													setProgressMessage(activity.getString(R.string.downloadingTranslations));
													String[] languageCodes =
															activity.getResources().getStringArray(R.array.languages_codes);
													boolean reqResult = true;
													for (String lCode : languageCodes) {
														// The base address is picked from privateAPN and
														// serverAddress, with a fallback for any other
														// server, and the path ends in the language code and
														// translations.json.
														String tRequestUri = (config.privateAPN
																? "http://192.168.1.81".equals(config.serverAddress)
																		? "http://192.168.1.102/vendor/locales/"
																		: "http://192.168.1.20".equals(config.serverAddress)
																				? "http://192.168.1.101/vendor/locales/"
																				: "http://192.168.1.102/vendor-testing/locales/"
																: "https://test.vendor.example".equals(config.serverAddress)
																		? "https://dev.storage.example/locales/"
																		: "https://app.vendor.example".equals(config.serverAddress)
																				? "https://prod.storage.example/locales/"
																				: "https://testing.storage.example/locales/")
																.concat(lCode).concat("/translations.json");
														// The storage address set in server_cfg, when set,
														// replaces the code's own.
														if (config.translationsStorageAddress != null && !config.translationsStorageAddress.isEmpty())
															tRequestUri = config.translationsStorageAddress.concat(lCode).concat("/translations.json");
														connResult = downloader.httpHelper.downloadFile(activity,
																tRequestUri, localeDir,
																lCode.concat(".json"), true, false);
														// A failed file stops the loop and leaves the flags
														// unset, so the next login tries again. It does not
														// fail this login, because the account step below
														// always overwrites connResult.
														reqResult = connResult.statusCode == 200;
														if (!reqResult)
															break;
													}
													if (reqResult) {
														// fallbackUsed is cleared only after every language
														// has downloaded.
														Translations.fallbackUsed = false;
														downloader.settings.saveBoolPref(activity, "common_cfg",
																"translationsReaded", true);
														downloader.settings.saveLongPref(activity, "common_cfg",
																"translationsReadedTS", serverTS);
													}
												}
											}

											// Get statuses
											if (!downloader.settings.getBoolPref(activity, "common_cfg", "statusesV2Readed", false)
													|| serverTS - downloader.settings.getLongPref(activity, "common_cfg",
													"statusesV2ReadedTS", 0L) > 86400000L
													|| !downloader.storage.fileExists(StatusStore.getStatusesFilePath())
													|| downloader.storage.fileLength(StatusStore.getStatusesFilePath()) < 3L) {
												// Statuses are fetched when never read, read more
												// than 24 hours before serverTS, missing on disk or
												// shorter than 3 bytes.
												setProgressMessage(activity.getString(R.string.downloadingStatuses));
												connResult = downloader.httpHelper.sendRequest(activity, config,
														"transport-order/deviceSettings/".concat(InstallationId.getInstallationId()),
														"transport_status_GET");
												HashMap statusesData = connResult.respDataMap;
												String statusMessage;
												if (connResult.statusCode == 200 && statusesData != null && !statusesData.isEmpty()) {
													connResult.statusCode = 200;
													statusMessage = "";
												} else {
													LogFiles.logMessage("(getStatusesFromServer) connResult.error != OkHttp_helper.HTTP_REP__OK || connResult.responseData == null || connResult.responseData.isEmpty()",
															null);
													// -16 with the download error message ends the
													// login.
													connResult.statusCode = -16;
													statusMessage = activity.getString(R.string.errorDownloadingStatusesDefinition);
												}
												connResult.message = statusMessage;
												if (connResult.statusCode != 200) {
													break login;
												}
												String statuses = (String) connResult.respDataMap.get("RECEIVED_DATA");
												// A body of 2 characters or fewer, such as [] or {},
												// is not saved, and the read flag is cleared so the
												// next login fetches again. If the directory cannot
												// be created, the file is skipped but the flags are
												// still set.
												if (statuses != null && statuses.length() > 2) {
													// Save (and store in RAM) statuses for further usage
													ConfigStore fu = ConfigStore.InstanceHolder.INSTANCE;
													// It is not critical if we cannot store the statuses on "external" device
													if (fu.createDirectory(StatusStore.getStatusesDirPath()))
														fu.saveFile_String(StatusStore.getStatusesFilePath(), statuses);
													downloader.settings.saveBoolPref(activity, "common_cfg",
															"statusesV2Readed", true);
													downloader.settings.saveLongPref(activity, "common_cfg",
															"statusesV2ReadedTS", serverTS);
												} else {
													downloader.settings.saveBoolPref(activity, "common_cfg",
															"statusesV2Readed", false);
												}
											}

											// Download user directories
											setProgressMessage(activity.getString(R.string.downloadingAccountList));
											// A failed account list download ends the login with
											// that result.
											connResult = AccountsDownloader.getAccountsFromServer(activity, config, serverTS);
											if (connResult.statusCode != 200) {
												break login;
											}

											// Acceptance protocol
											if (config.getStandbyDriver().permissions.acceptanceReport
													&& !downloader.settings.getBoolPref(activity, "common_cfg",
													"acceptanceProtocolReaded", false)
													|| !downloader.storage.fileExists(AcceptanceProtocol.getProtocolJsonUrl())
													|| downloader.storage.fileLength(AcceptanceProtocol.getProtocolJsonUrl()) < 3L) {
												// The protocol is fetched when the driver has the
												// acceptanceReport permission and it was not read
												// yet, or whenever its JSON file is missing or
												// shorter than 3 bytes, since && binds before ||. A
												// failed load ends the login.
												setProgressMessage(activity.getString(R.string.downloadingProtocolDefinitions));
												connResult = new AcceptanceProtocolLoader().loadAcceptanceProtocol(activity, config);
												if (connResult.statusCode != 200) {
													break login;
												}
											}

											// Rodo
											int rodoCode;
											// Consent step. When whoami did not report consent,
											// the driver's locally saved settings are loaded into
											// a fresh AppSettings. Consent saved there is copied
											// to the session under the global lock and saved
											// again, giving 200; otherwise the result is -11.
											// Consent already reported by whoami gives 200
											// directly.
											if (!config.getStandbyDriver().rodoAccepted) {
												AppSettings usr = new AppSettings(SessionProvider.getDefaultLanguage());
												downloader.settings.loadSettings(activity, config.getStandbyDriver().login, usr);
												if (!usr.rodoAccepted) {
													rodoCode = -11;
												} else {
													synchronized (AtraxKT.serverConfig) {
														config.getStandbyDriver().rodoAccepted = true;
														downloader.settings.saveBoolPref(activity,
																config.getStandbyDriver().withConfigSuffix(config.getStandbyDriver().login),
																"rodoAccepted", true);
													}
													rodoCode = 200;
												}
											} else {
												rodoCode = 200;
											}
											connResult.statusCode = rodoCode;
											connResult.message = "";
											// Leaves the block with 200 or -11 and an empty
											// message; -11 is returned by the check below and
											// turns into the consent dialog.
											break login;
										}
										// A 200 response whose RECEIVED_DATA is null or empty
										// gives -15 with a (1) suffix on the message.
										connResult.statusCode = -15;
										errorMessage = activity.getString(R.string.errorReadingKnoxFlag).concat("(1)");
									} else {
										// A non-200 response, or one with no response data, gives
										// plain -15.
										connResult.statusCode = -15;
										errorMessage = activity.getString(R.string.errorReadingKnoxFlag);
									}
									connResult.message = errorMessage;
								}
							}
						}
					}
				}

				// Any failure leaves the block with its code and message and is returned here.
				if (connResult.statusCode != 200) {
					return connResult;
				}
				if (closeOnError && this.conConfig.activeDriver == 0) {
					MessageQueue queue = MessageQueue.InstanceHolder.instance;
					long ts = configStore.toServerTime(System.currentTimeMillis()) / 1000L;
					Objects.requireNonNull(queue);
				}
				// Set only after every online step has succeeded.
				AtraxKT.serverConfig.online.set(true);
				exitCode = 200;
			}
			// Both branches end here, with 200 online or -12 offline without consent, and always
			// with an empty message.
			connResult.statusCode = exitCode;
			connResult.message = "";
			return connResult;
		}
	}
}
