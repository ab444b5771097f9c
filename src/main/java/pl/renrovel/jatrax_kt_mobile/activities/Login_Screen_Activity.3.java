package pl.renrovel.jatrax_kt_mobile.activities;
import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import app.ui.TextFormatter;
import app.ui.ActionClickListener;
import app.ui.StatusMenuState;
import app.ui.LogFiles;
import app.ui.ToastFactory;
import app.SessionState;
import app.ui.ApiCallbacks;
import app.JsonHelper;
import app.ui.ActivityActionTask;
import app.ui.LicenseReader;
import app.ui.KnoxPolicyManager;
import app.MenuFlags;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.helpers.ui.ClearableEditText;

public class Login_Screen_Activity extends BaseClass implements ApiCallbacks.LoginListener, ApiCallbacks.RodoListener {

    public static String[] cachedArgs;
    public boolean loginInProgress;
    public int pendingLoginMode;
    public int driversCount;

    public ArrayList<String> loggedLogins = new ArrayList<>();

    public int currentStep = 0; //0 - pierwszy ekran loginu

    public JsonHelper configStore;

    //Po zalogowaniu otwiera menu
    public final void openNextScreen() {
        LicenseReader lr = new LicenseReader(this);
        String rawMenu = lr.readContent("menu" + AtraxKT.dataRoot + "index.json", false);
        StatusMenuState menu = this.readStatusMenu(rawMenu);
        String rawCacheLic = this.connection.readTextFile(LogFiles.internalDir + AtraxKT.dataRoot + "menu" + AtraxKT.dataRoot + "index.json");
        StatusMenuState cacheLic = this.readStatusMenu(rawCacheLic);

        if(menu.statusMenuDate==-1)
            MenuFlags.statusMenuPresent = false;
        else{
            MenuFlags.statusMenuPresent = true;
            // Status directories are deleted only when the menu changed and its personalisation
            // differs from the cached copy. A statusMenuDate of -1 only clears the present flag
            // and deletes nothing.
            if(lr.isModified("menu", LogFiles.internalDir + AtraxKT.dataRoot + "menu"))
                if (!menu.statusMenuPerso.equalsIgnoreCase(cacheLic.statusMenuPerso)) {
                    //personalizacja menu się różni - usuń katalogi statusów
                    connection.deleteRecursively(LogFiles.internalDir + AtraxKT.dataRoot + "nvm_common" + AtraxKT.dataRoot + "status");
                    connection.deleteRecursively(LogFiles.internalDir + AtraxKT.dataRoot + "nvm_common" + AtraxKT.dataRoot + "status_cards");
                }
        }
        dismissProgressDialog();

        // Selection is reset to the first driver before leaving the login screen.
        AtraxKT.session.activeDriver = 0;

        Class<?> nextActivity;
        boolean knoxUseAPI = configStore.getBoolPref(this, "common_cfg", "knoxUseAPI", false);
        boolean useKnox = configStore.getBoolPref(this, "common_cfg", "useKnox", false);
        boolean reInit = configStore.getBoolPref(this, "common_cfg", "knoxReinit", false);

        // Knox is chosen only if one of the three settings is on, the Knox SDK is available and
        // skipKnox is not set. Otherwise Main_Activity opens.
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

        // Incoming extras are added after the three flags above, so a caller's extras with the
        // same keys replace them.
        if (iex != null) {
            repeat.putExtras(iex);
        }
        repeat.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP); // jeśli istnieje, prześle na niego (onNewIntent) i nie tworzy nowego taska
        startActivity(repeat);
        // Login is finished so that going back does not return to it.
        this.finish();
    }

    /**
     * A null list returns base unchanged, and permissions not listed below add nothing. Both SMS
     * permissions write the same line, so two identical lines appear when both are missing. For
     * example, only CAMERA missing gives base, then ":\n- ", the camera text and "\n".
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
            return TextFormatter.builderOf(base, ":\n").append(bd.toString()).toString();
        else
            return base;
    }

    /**
     * With driversCount above zero, the first login on step 0 only records that driver and moves
     * the layout to step 1, then returns without opening the next screen. The login on the next
     * step sets driversLoggedIn to 2. With driversCount 0, a single login goes straight on.
     */
    public static void handleDriverLogin(Login_Screen_Activity activity, SessionState res) {
        if (activity.driversCount > 0) {
            activity.dismissProgressDialog();
            if (activity.currentStep == 0) {
                activity.animateLoginLayout(1, true);
                String message = String.format(activity.getString(R.string.driver_logged_in), res.getDriver().firstName + " " + res.getDriver().lastName);

                Snackbar snackbar = ToastFactory.makeSnackbar(activity, activity.findViewById(R.id.loginLay), message, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(activity.getString(R.string.btnCLOSE_upperCase), new ActionClickListener(snackbar, 1));
                snackbar.show();

                AtraxKT.session.driversLoggedIn = 1;
                // The list is restarted here so that it holds the first driver's login only.
                activity.loggedLogins.clear();
                activity.loggedLogins.add(res.getDriver().login);
                activity.saveLanguageSelection();
                LogFiles.logMessage("(LoggedToAccount): " + AtraxKT.session.getDriver().login, null);
                return;
            } else
                AtraxKT.session.driversLoggedIn = 2;
        } else {
            AtraxKT.session.driversLoggedIn = 1;
            LogFiles.logMessage("(LoggedToAccount): " + AtraxKT.session.getDriver().login, null);
        }

        // Skip a login that is already in the list, so it is not added or saved twice.
        if (!activity.loggedLogins.contains(res.getDriver().login)){
            activity.loggedLogins.add(res.getDriver().login);
            activity.saveLanguageSelection();
        }

        activity.configStore.saveLoggedDrivers(activity, activity.loggedLogins);

        activity.openNextScreen();
    }

    public static void showProgressMessage(Login_Screen_Activity activity, String message) {
        Objects.requireNonNull(activity);
        // Progress UI is touched only on the main thread. Calls from other threads are posted
        // through runOnUiThread.
        if (Looper.myLooper() != Looper.getMainLooper())
            activity.runOnUiThread(new ActivityActionTask(activity, message, 1));
        else
            activity.showProgress(message);
    }

    /**
     * The result is a one-element JSON array. A result of 5 gives
     * [{"name":"RODO","acceptedTimestamp":5}]. On JSONException the empty string is returned.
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

    public final void updateLoginMode(int mode) {
        final ClearableEditText login = this.findViewById(R.id.login);
        final ClearableEditText pswd = this.findViewById(R.id.password);
        final View driverSelSpinnerLay = this.findViewById(R.id.driverSelSpinnerLay);

        login.setText("");
        pswd.setText("");
        login.requestFocus();

        // Only mode 0 shows the driver selection. Any other value hides it.
        if (mode == 0) {
            login.setHint(R.string.driver_login_1);
            driverSelSpinnerLay.setVisibility(View.VISIBLE);
        } else {
            login.setHint(R.string.driver_login_2);
            driverSelSpinnerLay.setVisibility(View.GONE);
        }


    }

    @Override
    public final void onSessionReset() {}
}
