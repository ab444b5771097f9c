/*
 * Routes the callbacks of several listener interfaces to one owner object that is fixed at
 * construction, casting it to whatever type each callback expects. Item clicks go to a dashboard
 * or history fragment, connection readiness goes to the login activity, recipient selection goes
 * to a messages fragment, and converted files go to the file explorer activity. The longest path
 * is onConnectionReady. It settles pending update flags and may wipe the stored driver tokens. It
 * then either shows the login screen or silently re-logs the remembered drivers.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.activities.File_Explorer_Activity;
import pl.renrovel.jatrax_kt_mobile.activities.Login_Screen_Activity;
import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;
import pl.renrovel.jatrax_kt_mobile.helpers.Media_helper;
import pl.renrovel.jatrax_kt_mobile.helpers.Messages_helper;
import org.parceler.Parcels;

public final class LoginFlowHandler implements Media_helper.ConvertCallback, WaitForConnectionFragment.ConnectionListener, Messages_helper.SelectionListener, StatusAdapter.OnClickStatusListener, WifiNetworkViewHolder.NetworkClickListener, DriverCardAdapter.CardListener {
    // Selects which kind of owner the callbacks work on.
    public final int viewType;
    /**
     * Each callback casts this to its own expected type, so an owner of another type fails with a
     * ClassCastException at the first cast.
     */
    public final Object owner;

    /**
     * pos indexes the owner's own list, which is the adapter items for type 3 (a DashboardFragment
     * owner) and historyList otherwise.
     */
    public final void onItemClick(View view, int pos) {
        // Only the value 3 is told apart; every other type falls through to the history branch.
        switch (this.viewType) {
            case 3: {
                DashboardFragment finishFragment = (DashboardFragment) this.owner;
                // pos must be a valid index into the adapter items.
                OrderItem item = (OrderItem) finishFragment.statusAdapter.items.get(pos);
                // The dialog receives an inner StopStatusListener built around the clicked item,
                // so the later choice is tied to that item rather than to the click position.
                new OrdersHelper(finishFragment.getContext()).showOrderGroupsDialog(finishFragment.getContext(), Translations.getInstance(finishFragment.getContext()).translations, finishFragment.getString(R.string.finishStatus), item.name, null, null, null, finishFragment.new StopStatusListener(item));
                return;
            }
            default: {
                HistoryFragment statusFragment = (HistoryFragment) this.owner;
                MessageRecord record = (MessageRecord) statusFragment.historyList.get(pos);
                // A record with null or empty entered data gets only a close-button message, and
                // no detail view is opened.
                if (record.getEnteredData() == null || record.getEnteredData().isEmpty()) {
                    new DialogHelper().showCustomDialog(statusFragment.getContext(), null, statusFragment.getString(R.string.statusHistoryMissing), 3, true, false, null, statusFragment.getString(R.string.btnCLOSE_upperCase), null, null, null);
                    return;
                }
                // The target starts from placeholder ids and then carries the record's entered
                // data and name, titled with the status details string.
                ClickTarget detailsEntry = new ClickTarget("0", "0");
                detailsEntry.enteredData = record.getEnteredData();
                detailsEntry.stageName = statusFragment.getString(R.string.statusDetails);
                detailsEntry.orderNo = record.getName();
                DialogHelper dialogHelper = new DialogHelper();
                // The dialog must be shown first, because the next line reads
                // dialogHelper.dialogView from this same helper to fill it.
                dialogHelper.showOptionDialog(statusFragment.getContext(), R.layout.orders_v2_history_entered_data, R.style.customDialogThemeWide, null, 0, true, true, null, null, null);
                new EnteredDataView(statusFragment.getContext()).showEnteredData(statusFragment.statusManager, dialogHelper.dialogView, detailsEntry, pos, new HistoryCallback(statusFragment, detailsEntry));
                return;
            }
        }
    }

    @Override
    public final void onConnectionReady() {
        // Requires the owner to be the login activity.
        Login_Screen_Activity act = (Login_Screen_Activity) this.owner;
        String[] cachedArgs = Login_Screen_Activity.cachedArgs;
        Intent intent = act.getIntent();
        boolean forceLoginPage;
        if (intent != null) {
            forceLoginPage = intent.hasExtra("forceLoginPage");
            intent.hasExtra("fromInternal");
        } else {
            forceLoginPage = false;
        }
        // The login screen is shown when forced or when no drivers are remembered.
        boolean showLogin = forceLoginPage || act.loggedDriversList.isEmpty();
        // Both update flags live under "update_cfg" and default to false when absent.
        boolean forcePending = act.configStore.getBoolPref(act, "update_cfg", "updateForcePending", false);
        boolean atLoggingPending = act.configStore.getBoolPref(act, "update_cfg", "updateAtLoggingPending", false);
        String pendingKey;
        String otherKey;
        boolean updatePending;
        // A forced update is handled whether or not the login screen will show. An at-logging
        // update counts only when it will. For example, with atLoggingPending true, remembered
        // drivers and no forceLoginPage extra, showLogin is false, so nothing is handled and both
        // flags stay stored.
        if (forcePending) {
            pendingKey = "updateForcePending";
            otherKey = "updateAtLoggingPending";
            updatePending = true;
        } else if (!atLoggingPending || !showLogin) {
            pendingKey = null;
            otherKey = null;
            updatePending = false;
        } else {
            pendingKey = "updateAtLoggingPending";
            otherKey = "updateForcePending";
            updatePending = true;
        }
        if (updatePending) {
            // If the cached update is newer, UiTask 7 runs and the method returns early, leaving
            // the flags set for the next call.
            if (new LoginRequestBuilder().checkCachedUpdate(act, LoginRequestBuilder.getUpdateAppType()).isNewer) {
                new UiTask(new WeakReference<>(act), 7).run();
                return;
            }
            // Otherwise both flags are cleared together, so a handled update is not offered again
            // through the other key.
            act.configStore.removePref(AtraxKT.appContext, "update_cfg", pendingKey);
            act.configStore.removePref(AtraxKT.appContext, "update_cfg", otherKey);
            if (act.configStore.getBoolPref(act, "update_cfg", "clearTokens", false)) {
                LogFiles.logMessage("CFG_KEY_CLEAR_TOKENS", null);
                act.configStore.removePref(AtraxKT.appContext, "update_cfg", "clearTokens");
                // The lock keeps other users of the shared config from seeing half-cleared tokens.
                // Both drivers are blanked, and then their directories are created and their
                // settings saved under their own logins.
                synchronized (AtraxKT.serverConfig) {
                    AtraxKT.serverConfig.driver1.accessToken = "";
                    AtraxKT.serverConfig.driver1.refreshToken = "";
                    AtraxKT.serverConfig.driver2.accessToken = "";
                    AtraxKT.serverConfig.driver2.refreshToken = "";
                    act.connection.createDirectory(LogFiles.internalDir + AtraxKT.pathSeparator + "usr_data" + AtraxKT.pathSeparator + AtraxKT.serverConfig.driver1.login);
                    act.configStore.saveSettings(act, AtraxKT.serverConfig.driver1.login, AtraxKT.serverConfig.driver1);
                    act.connection.createDirectory(LogFiles.internalDir + AtraxKT.pathSeparator + "usr_data" + AtraxKT.pathSeparator + AtraxKT.serverConfig.driver2.login);
                    act.configStore.saveSettings(act, AtraxKT.serverConfig.driver2.login, AtraxKT.serverConfig.driver2);
                }
            }
        }
        if (showLogin) {
            act.initLoginScreen();
            // Stored selection state is restored only when the intent carries "recreate".
            if (intent == null || !intent.hasExtra("recreate")) {
                return;
            }
            act.loggedLogins = intent.getStringArrayListExtra("loggedDrivers");
            act.loggedDriversList = intent.getStringArrayListExtra("loggedDriversTemp");
            act.currentStep = intent.getIntExtra("driverLogginScreen", 0);
            act.driversCount = intent.getIntExtra("login_driver_selection", 0);
            // The layout is animated only when both restored values are positive. For example,
            // driversCount 2 and currentStep 1 animate, while a missing extra leaves 0 and
            // returns.
            if (act.driversCount <= 0 || act.currentStep <= 0) {
                return;
            }
            act.animateLoginLayout(1, false);
            return;
        }
        // The relogin is tried on a copy of the shared config, with the first remembered login
        // loaded as the standby driver.
        ServerConfig resources = new ServerConfig(AtraxKT.serverConfig, SessionProvider.getDefaultLanguage());
        act.driversCount = 0;
        resources.activeDriver = 0;
        resources.getStandbyDriver().login = act.loggedDriversList.get(0);
        act.configStore.loadSettings(act, resources.getStandbyDriver().login, resources.getStandbyDriver());
        ActivationHelper.HttpResult httpResult = new ActivationHelper.HttpResult();
        // checkLoginResponse writes its outcome into httpResult, and only status 200 is accepted.
        act.checkLoginResponse(resources, httpResult);
        if (httpResult.statusCode == 200) {
            synchronized (AtraxKT.serverConfig) {
                act.apiClient.applySession(resources, AtraxKT.serverConfig, false);
                AtraxKT.serverConfig.driversLoggedIn = 1;
                // With one remembered driver, the session applied above is final and the next
                // screen opens at once.
                if (act.loggedDriversList.size() == 1) {
                    AtraxKT.serverConfig.activeDriver = 0;
                    act.openNextScreen();
                    return;
                }
            }
            // The second attempt reuses httpResult and targets driver slot 1.
            ServerConfig resources2 = new ServerConfig(AtraxKT.serverConfig, SessionProvider.getDefaultLanguage());
            resources2.activeDriver = 1;
            resources2.getStandbyDriver().login = act.loggedDriversList.get(1);
            act.configStore.loadSettings(act, resources2.getStandbyDriver().login, resources2.getStandbyDriver());
            act.checkLoginResponse(resources2, httpResult);
            if (httpResult.statusCode == 200) {
                synchronized (AtraxKT.serverConfig) {
                    act.apiClient.applySession(resources2, AtraxKT.serverConfig, false);
                    AtraxKT.serverConfig.driversLoggedIn = 2;
                    // The first driver is made active again after both sessions have been applied.
                    AtraxKT.serverConfig.activeDriver = 0;
                }
                act.openNextScreen();
                return;
            }
        }
        // Reached when either check fails. If only the second check fails, the first session stays
        // applied with driversLoggedIn set to 1.
        act.initLoginScreen();
    }

    /**
     * type is read only by onItemClick, where 3 means a DashboardFragment owner and any other
     * value a StatusFragment owner.
     */
    public LoginFlowHandler(Object owner, int type) {
        // The type is stored as given and is never checked against the owner's actual class.
        this.viewType = type;
        this.owner = owner;
    }

    @Override
    public final void onSelected(Recipient fragmentCallback) {
        // Requires a MessagesFragment owner.
        Fragment fragment = (Fragment) this.owner;
        ((MessagesFragment) fragment).updateSpeditorSelection(fragmentCallback);
    }

    @Override
    public final void onConverted(Media_helper.FileListParcel fileListParcel, List list) {
        File_Explorer_Activity act = (File_Explorer_Activity) this.owner;
        // When there are no files and no errors, the activity stays open with no result set.
        if (fileListParcel.fileList.size() <= 0 && list.size() <= 0) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("me_selectedFiles", Parcels.wrap(fileListParcel));
        intent.putExtra("me_calledID", act.calledId);
        // The error list is attached only when it is non-empty, and the cast requires it to be an
        // ArrayList.
        if (list.size() > 0) {
            intent.putStringArrayListExtra("me_errorList", (ArrayList) list);
        }
        // -1 is Activity.RESULT_OK, and finish returns the intent to the caller.
        act.setResult(-1, intent);
        act.finish();
    }
}
