package pl.renrovel.jatrax_kt_mobile.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import app.ui.ApiCallbacks;
import app.ui.ApiPaths;
import app.ui.ActivityUtils;
import app.ui.AppContext;
import app.ui.ConfigClickListener;
import app.ui.DelayedTask;
import app.ui.DeviceIdProvider;
import app.ui.DialogBuilder;
import app.ui.DriverSelectListener;
import app.ui.HiddenSettingsClickListener;
import app.ui.JsonHelper;
import app.ui.LanguageSelectListener;
import app.ui.NoSpaceInputFilter;
import app.ui.PermissionClickListener;
import app.ui.PermissionRationale;
import app.ui.ProgressHolder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.helpers.ui.ClearableEditText;

/**
 * Login screen. It builds the runtime permission list, registers an SMS receiver and only starts
 * the login flow once permissions and GPS mode allow it.
 */
public class Login_Screen_Activity extends BaseClass implements ApiCallbacks.LoginListener, ApiCallbacks.RodoListener { 

    public String currentLanguageCode;
    public JsonHelper configStore;
    public static String permissionsArray[];
    public int driverSelectionCounter;
    public ProgressHolder smsReceiver;
    public boolean isLoginOnGoing;

    public ProgressDialog progressDialog;
    public boolean isPermissionsRequestAsked;
    public ArrayList<String> loggedDriversList = new ArrayList<>();
    public int loggedDriversCounter;

    public final void dismissProgressDialog() {
        // Dialogs must be touched on the main thread. From any other thread the dismissal is
        // posted to the UI thread instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Dialog dialog = this.progressDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            this.progressDialog = null;
        } else {
            runOnUiThread(new DelayedTask(this, 2));
        }
    }

    @Override
    public final void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Before API 29 background location is not a separate permission, so it is only added to
        // the list from API 29 on.
        if (Build.VERSION.SDK_INT < 29) {
            Login_Screen_Activity.permissionsArray = new String[]{
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.READ_PHONE_STATE",
                    "android.permission.SEND_SMS",
                    "android.permission.RECEIVE_SMS",
                    "android.permission.CAMERA",
            };
        } else {
            Login_Screen_Activity.permissionsArray = new String[]{
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_BACKGROUND_LOCATION",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.READ_PHONE_STATE",
                    "android.permission.SEND_SMS",
                    "android.permission.RECEIVE_SMS",
                    "android.permission.CAMERA",
            };
        }

        configStore.loadConfiguration(this);

        // Writes the freshly created, empty list, so every onCreate resets the stored logged-in
        // drivers.
        configStore.saveArrayPref(this, "loggedDrivers", loggedDriversList);
        loggedDriversCounter = 0;

        // Registering SMS receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        this.smsReceiver = new ProgressHolder ();
        // Stays registered until onDestroy, which unregisters it.
        registerReceiver(this.smsReceiver, filter);

        // Runtime permissions exist only from API 23. Below that the flow goes straight to
        // startLoginFlow.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!hasRequiredPermissions()) {
                // if not ask for permissions
                isLoginOnGoing = false;
                isPermissionsRequestAsked = false;
                ArrayList<String> permissionsToRequest = new ArrayList<> ();
                for (String per: permissionsArray) {
                    if (ApiCallbacks.isPermissionGranted(this, per)) {
                        // permission granted
                        continue;
                    }
                    // Location and camera permissions are not requested on devices without that
                    // hardware.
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

                // On API 29 exactly, when background location is the only missing permission, the
                // system prompt is used if a rationale may still be shown. Otherwise the
                // listener's dialog is shown, with mode 0.
                if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.Q
                        && permissionsToRequest.size() == 1
                        && "android.permission.ACCESS_BACKGROUND_LOCATION".equals(permissionsToRequest.get(0))) {
                    // Only background location is missing (API 29, android 10)

                    if (PermissionRationale.shouldShowRequestPermissionRationale(this,
                            "android.permission.ACCESS_BACKGROUND_LOCATION")) {
                        ApiCallbacks.showPermissionsRequest(this,
                                getString(R.string.gpsPermissionsRequiredAndroid10),
                                permissionsToRequest.toArray(new String[0]));
                    }else{
                        DialogBuilder dialogBuilder = new DialogBuilder();
                        PermissionClickListener listener = new PermissionClickListener(this, dialogBuilder, permissionsToRequest, 0);
                        dialogBuilder.showActivityDialog(this, getString(R.string.gpsPermissionsNeverAskAgainCheck), 3, false, false, getString(R.string.btnGO_upperCase), null, listener, listener, listener);
                    }
                } else if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q
                            && permissionsToRequest.size() == 1
                            && "android.permission.ACCESS_BACKGROUND_LOCATION".equals(permissionsToRequest.get(0))) {
                    if (PermissionRationale.shouldShowRequestPermissionRationale(this,
                            "android.permission.ACCESS_BACKGROUND_LOCATION")) {
                        ApiCallbacks.showPermissionsRequest(this,
                                getString(R.string.gpsPermissionsRequiredAndroid11),
                                permissionsToRequest.toArray(new String[0]));
                    }else{
                        DialogBuilder dialogBuilder = new DialogBuilder();
                        PermissionClickListener listener = new PermissionClickListener(this, dialogBuilder, permissionsToRequest, 1);
                        dialogBuilder.showActivityDialog(this, getString(R.string.gpsPermissionsNeverAskAgainCheck), 3, false, false, getString(R.string.btnGO_upperCase), null, listener, listener, listener);
                    }
                } else {
                    ApiCallbacks.showPermissionsRequest(this,
                        buildPermissionsText(permissionsToRequest, getString(R.string.appNeedFollowingPermissions)), permissionsToRequest.toArray(new String[0]));
                }
                // The login flow is not started here while any permission is missing.
                return;
            }
            // With permissions granted, login still waits until getGPSMode returns true.
            if (!getGPSMode()) {
                return;
            }
        }
        startLoginFlow();
    }

    public final void initLoginScreen() {

        // Session entries and the logged-in driver count are cleared before the layout is rebuilt.
        AppContext.ChannelRegistry.userSession.entries.clear();
        setContentView(R.layout.activity_login_screen);

        AtraxKT.userSession.driversLoggedIn = 0;
        AppCompatSpinner spinner = findViewById(R.id.driverSelSpinner);
        driverSelectionCounter = configStore.getIntPref(this, "driver_sel_cfg", "login_driver_selection", 0);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.loginDriverSelection,
                R.layout.spinner_text);
        spinner.setAdapter(adapter);
        // A stored selection above the array length is reset to 0 and written back.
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
        for (String languageCode : languagesCodes) {
            // Each language is named in its own locale. Codes that yield an empty name get no
            // entry.
            String languageName = new Locale(languageCode).
                    getDisplayLanguage(new Locale(languageCode)); // gets string in native language
            if (languageName != null && !languageName.isEmpty()) {
                // Upper-cases the first character, so "polski" becomes "Polski".
                languageName = languageName.substring(0, 1).toUpperCase() + languageName.substring(1, languageName.length());
                lanugageNames.add(languageName);
            }
        }
        ArrayAdapter spinnerAdapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_dropdown_item,
                lanugageNames);
        langSpinner.setAdapter(spinnerAdapter);

        langSpinner.setSelection(Integer.MIN_VALUE, false);
        // indexOf gives -1 when the current code is not listed. The tag keeps the resolved index
        // for the selection listener.
        int currentLanguageSelectedCounter = Arrays.asList(languagesCodes).indexOf(currentLanguageCode);
        langSpinner.setTag(currentLanguageSelectedCounter);
        if (currentLanguageSelectedCounter != -1) {
            langSpinner.setSelection(currentLanguageSelectedCounter);
        } else {
            // Fallback: the first listed code becomes the saved language, but the spinner
            // selection itself is not moved.
            langSpinner.setTag(0);
            String languageToSet = languagesCodes[0];
            configStore.saveStringPref(this, "common_cfg", "language", languageToSet);
        }

        NoSpaceInputFilter inputFilter = new NoSpaceInputFilter() ;
        ClearableEditText loginEdit = findViewById(R.id.login);
        ClearableEditText passwordEdit = findViewById(R.id.password);
        // setFilters replaces any filters already on the field, so both fields keep only the
        // no-space filter.
        loginEdit.setFilters(new InputFilter[]{inputFilter});
        passwordEdit.setFilters(new InputFilter[]{inputFilter});

        Button btn = findViewById(R.id.btn_login);

        btn.setOnClickListener(new ConfigClickListener(this, loginEdit, passwordEdit, 1));

        updateLoginMode(0);

        // Display application version
        TextView appVersionText = findViewById(R.id.login_appVersion);
        appVersionText.setText(getString(R.string.version) + ": " + "2.3.2");
        // A fixed epoch-millisecond timestamp. The non-breaking space keeps date and time on one
        // line.
        CharSequence appDateUpdate = DateFormat.format("yyyy.MM.dd\u00A0HH:mm:ss", new Date(1654684790984L));
        TextView appDateText = findViewById(R.id.login_appDate);
        appDateText.setText(getString(R.string.date_of_update_colon) + " " + appDateUpdate);

        TextView androidIdText = findViewById(R.id.login_deviceID);
        DeviceIdProvider deviceId = new DeviceIdProvider();
        // The device ID and the installation ID are joined with a non-breaking space before the
        // slash.
        androidIdText.setText(getString(R.string.deviceid_colon) + " " + deviceId.getDeviceId(this) + " /\u00A0" + ApiPaths.getInstallationId());

        // The hidden settings are reached only by a long press on the version text.
        appVersionText.setOnLongClickListener(new HiddenSettingsClickListener(this));
    }

    @Override
    public final void onDestroy() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // hence the null check.
        if (this.smsReceiver != null) {
            unregisterReceiver(this.smsReceiver);
        }
        ActivityUtils.getInstance (this).cancelPending();
        super.onDestroy();
    }

}
