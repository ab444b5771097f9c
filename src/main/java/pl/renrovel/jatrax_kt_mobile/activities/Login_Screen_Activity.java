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
import app.ui.ApiCallbacks;
import app.ui.AppHelper;
import app.ui.AppPaths;
import app.ui.AppSettings;
import app.ui.CloseLoginClickListener;
import app.ui.DataCodec;
import app.ui.DialogHelper;
import app.ui.FileUtils;
import app.ui.InstallationId;
import app.ui.LogFiles;
import app.ui.MessageStore;
import app.ui.PermissionDialogConfig;
import app.ui.PlatformNotifier;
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

public class Login_Screen_Activity extends BaseClass implements ApiCallbacks.LoginListener, ApiCallbacks.RodoListener {


    public final FileUtils connection = FileUtils.Holder.INSTANCE;
    public AppHelper configStore;
    public ActivationHelper apiClient;
    public String currentLanguageCode;
    public boolean firstRun;

    public static boolean autoTimeWarningShown;

    public boolean backgroundPermissionAsked;

    /**
     * Returns false when it has opened a system settings screen; request codes 2 and 3 tell the
     * write-settings and overlay results apart.
     */
    public final boolean checkSystemPermissions() {
        // Below API 23 neither check runs, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse(StringUtils.newBuilder("package:").append(getPackageName()).toString()));
                startActivityForResult(intent, 2);
                return false;
            }
            if (!autoTimeWarningShown) {
                if (!Settings.canDrawOverlays(this)) {
                    // The overlay prompt repeats only while the denial count is 0, 1 or 2. From 3
                    // on, or once autoTimeWarningShown is set, it is skipped.
                    int denialCount = configStore.getIntPref(this, "common_cfg", "overlayPermDennyCounter", 0);
                    if (denialCount < 3) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        intent.setData(Uri.parse(StringUtils.newBuilder("package:").append(getPackageName()).toString()));
                        startActivityForResult(intent, 3);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public ProgressDialog progressDialog;
    public static String[] wakeUpFlagKey;

    /**
     * ProgressDialog may only be touched on the UI thread, so calls from other threads are posted
     * there.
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
                    // Checked again inside the runnable because the dialog may be cleared before
                    // it runs.
                    if (progressDialog != null) {
                        progressDialog.setMessage(message);
                    }
                }
            });
        }
    }


    public ArrayList<String> loggedLogins = new ArrayList<>();

    /**
     * Returns the id of the first user row with this account, or null if there is none. The cursor
     * is closed on every path.
     */
    public static String findUserIdByAccount(String account) {

        String idx = null;

        MessageStore db = MessageStore.Holder.INSTANCE;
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

    @Override
    public final void onPermissionsDenied(int requestCode, List<String> perms) {
        // Nothing is shown while the background permission request is in progress.
        if (backgroundPermissionAsked) {
            return;
        }
        boolean missingPermissions = false;

        PlatformNotifier<? extends Activity> provider = PlatformNotifier.forActivity(this);

        for (String perm : perms) {
            if (!provider.isGranted(perm)) {
                missingPermissions = true;
                break;
            }
        }

        if (missingPermissions) {

            String pMessage = buildPermissionsText(perms, getString(R.string.appNeedFollowingPermissions));

            PermissionDialogConfig.Builder builder = new PermissionDialogConfig.Builder(this);
            builder.cancelText = getString(R.string.btnCANCEL_upperCase);
            builder.title = getString(R.string.permissionsRequired);
            builder.message = pMessage;
            PermissionDialogConfig dialogConfig = builder.build();

            // Opens the app settings dialog from whichever host (activity or fragment) built it
            Intent intent = new Intent(dialogConfig.context, AppSettingsDialogHolderActivity.class);
            intent.putExtra("extra_app_settings", dialogConfig);
            Object host = dialogConfig.host;
            // A host that is neither an Activity nor a Fragment opens no dialog.
            if (host instanceof Activity) {
                ((Activity) host).startActivityForResult(intent, dialogConfig.requestCode);
            } else if (host instanceof Fragment) {
                ((Fragment) host).startActivityForResult(intent, dialogConfig.requestCode);
            }

        } else if (requestCode == 1) {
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

    public int currentStep;
    public int requestCode;


    public ArrayList<String> loggedDriversList = new ArrayList<>();
    public int driversCount;
    public boolean loginInProgress;
    public ProgressHolder smsReceiver;


    public final ActivationHelper.HttpResult checkLoginResponse(ServerConfig user, ActivationHelper.HttpResult response) {

        AppSettings info = user.getStandbyDriver();

        // 0 = ok, 1 = missing hashes, 2 = hash mismatch, -1 = empty computed hash
        int authStatus;

        // If either stored hash is missing or empty, nothing can be compared, and the user is
        // asked to log in again.
        if (info.hash == null || info.hash.isEmpty() || info.hash2 == null || info.hash2.isEmpty()) {
            authStatus = 1;
        } else {
            // The expected value is hashed from the installation id followed by info.hash, so a
            // stored hash2 matches only under the same installation id.
            String idInstaluj = InstallationId.getInstallationId();
            String pswdHash = configStore.hashString(
                    new DataCodec(4).decodeDefault("XBfX+ZcE2U4m"),
                    idInstaluj.concat(info.hash));

            authStatus = 0;

            // pswdHash must be at least 40 characters long, or substring throws; only its first 40
            // characters are compared with the stored hash2.
            String _repeatStatusHash = pswdHash.substring(0, 40);
            if (_repeatStatusHash.isEmpty()) {
                authStatus = -1;
            } else {
                if (!_repeatStatusHash.equals(info.hash2)) {
                    authStatus = 2;
                }
            }
        }

        // The same response object is changed and returned. 200 means accepted, 400 carries a
        // message for the user.
        switch (authStatus) {
            case 0:
                response.code = 200;
                response.message = "";
                break;
            case 1:
                response.code = 400;
                response.message = getString(R.string.http_needLoginAgain);
                break;
            case 2:
                response.code = 400;
                response.message = getString(R.string.http_wrongCredentials);
                break;
            // By this point code is already -100, so the message ends with " -100".
            default:
                response.code = -100;
                response.message = getString(R.string.internalError_colon).concat(" ")
                        .concat(String.valueOf(response.code));
                break;
        }

        return response;
    }

    public final StatusMenuState parseStatusMenu(String menuJson) {

        StatusMenuState json = new StatusMenuState();

        if (menuJson == null || menuJson.isEmpty()) {
            return json;
        }

        String jsonfile = AppPaths.buildPath(
                new StringBuilder().append(LogFiles.internalDir),
                AtraxKT.baseUrl, "menu");
        // Without a valid menu file at internalDir/baseUrl/menu, the default state is returned.
        if (!connection.isValid(jsonfile)) {
            return json;
        }

        JSONObject jsonRoot;
        try {
            jsonRoot = new JSONObject(menuJson);
            json.statusMenuDate = configStore.getLongOrZero(jsonRoot, "menuDate");
            json.statusMenuPerso = configStore.getStringOrEmpty(jsonRoot, "perso");
        } catch (JSONException e) {
            // A parse error yields a fresh default, so a menuDate read before the failure does not
            // survive without perso.
            json = new StatusMenuState();
        }

        return json;
    }

    @Override
    public final void attachBaseContext(Context newBase) {

        // These run before onCreate, so the singletons and the saved language are ready before any
        // resource is loaded.
        configStore = AppHelper.Holder.INSTANCE;
        apiClient = ActivationHelper.Holder.INSTANCE;

        currentLanguageCode = configStore.getStringPref(newBase, "common_cfg",
                "language", SessionProvider.getDefaultLanguage());
        // Wrapping the base context makes resources resolve in the saved language, or the default
        // one if none is stored.
        super.attachBaseContext(SessionProvider.wrapContext(newBase, currentLanguageCode));
    }
}
