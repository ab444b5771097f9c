/*
 * Enrolls the app as a device administrator and applies Samsung Knox restrictions, kiosk mode
 * included. onCreate reads the launch extras and registers two receivers: a local one for
 * admin-response and close broadcasts, and a system one for kiosk enable and disable results. It
 * then checks that the Knox SDK is present at API level 22 or above. After that it either prompts
 * for device-admin activation (request code 1), starts a worker thread, or enables kiosk mode
 * directly from bit-mask extras. A successful activation result checks the network and APN
 * setting, then activates a licence. A local ACTION_KNOX_ADMIN_RESPONSE carrying code 3 grants
 * permissions and runs executeKnoxProfileSequence off the UI thread, which ends by posting
 * FinishActivityTask. The back button does nothing until an error or failure path sets canFinish.
 */
package pl.renrovel.jatrax_kt_mobile.activities;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kiosk.KioskSetting;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import app.ui.ActionClickListener;
import app.ui.ActivationHelper;
import app.ui.BaseActivity;
import app.ui.DialogHelper;
import app.ui.FinishActivityTask;
import app.ui.DataCodec;
import app.ui.JsonHelper;
import app.ui.KioskResultReceiver;
import app.ui.KnoxActivityTask;
import app.ui.KnoxInitTextUpdater2;
import app.ui.KnoxPolicyManager;
import app.ui.KnoxSequenceTask;
import app.ui.LogFiles;
import app.ui.OverlayWidget;
import app.ui.StringUtils;
import app.ui.UiTask;

import java.util.ArrayList;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.receivers.knox.KnoxAdminReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class Knox_Activity extends BaseActivity {
    /**
     * Package list from the "knoxKioskAppList" extra, or null when absent; it is handed to
     * KioskResultReceiver when that receiver is built, and kiosk start in onCreate is attempted
     * only when it holds at least one entry.
     */
    public String[] kioskAppList;
    /**
     * Raw "knoxKioskSettings" extra; onCreate turns it into a bit mask with parseLongOrDefault,
     * default 0, to fill the KioskSetting fields.
     */
    public String kioskSettings;
    /**
     * Three-state value: null when the "knoxKioskQuickPanelEditMode" extra is missing, otherwise
     * its boolean; it is passed unchanged to restrictQuickPanelItems.
     */
    public Boolean quickPanelEditMode;
    /**
     * Same three-state rule as quickPanelEditMode, for the "knoxKioskQuickPanelButtons" extra.
     */
    public Boolean quickPanelButtons;
    public String quickPanelItems;
    /**
     * Set from the "knoxKioskStart" extra; it only matters on the path where both useKnoxApi and
     * dontRunMainActivity are true and kiosk mode is not yet active.
     */
    public boolean kioskStart = false;
    /**
     * Shared JsonHelper instance assigned in onCreate before any preference read; the receiver and
     * onActivityResult rely on it being set.
     */
    public JsonHelper prefs;
    /**
     * Created in onCreate after both receivers are registered; every policy call, the receiver and
     * the worker sequences go through this one object.
     */
    public KnoxPolicyManager knoxManager;
    /**
     * Gates onBackPressed: it starts false and becomes true on each error dialog path and on admin
     * response code 4, never back to false.
     */
    public boolean canFinish = false;
    /**
     * From the "knoxUseAPI" extra; together with dontRunMainActivity it picks the onCreate branch
     * and makes code 3 finish without applying the profile.
     */
    public boolean useKnoxApi = false;
    public boolean dontRunMainActivity = false;
    /**
     * Kept so onDestroy can unregister the exact instance registered in onCreate.
     */
    public KioskResultReceiver kioskResultReceiver;

    /**
     * Handed to setApplicationStates with false during the profile sequence; a failure of that
     * call is recorded as one error line.
     */
    public static final String[] allowedPackages = new String[]{
            "com.samsung.android.voc",
            "com.samsung.knox.securefolder",
            "com.samsung.android.homemode",
            "com.samsung.android.messaging",
            "com.samsung.android.bluelightfilter",
            "com.samsung.android.smartswitchassistant",
            "com.microsoft.skydrive",
            "com.samsung.android.app.galaxyfinder",
            "com.sec.android.app.launcher",
            "com.sec.android.app.kidshome",
            "com.samsung.android.kidsinstaller",
            "com.wssyncmldm",
            "com.samsung.android.bixby.agent",
            "com.samsung.android.bixby.agent.dummy",
            "com.samsung.android.app.spage",
            "com.samsung.android.bixby.service",
            "com.samsung.android.bixbyvision.framework",
            "com.samsung.android.bixby.wakeup"
    };

    /**
     * Callers shown here run this on a worker thread, so each UI change goes through
     * runOnUiThread. Every step runs even when an earlier one fails; failures only add a line to
     * logMessages.
     */
    public static void executeKnoxProfileSequence(Knox_Activity activity) {
        // Posts the status text update before the slow policy calls begin.
        activity.runOnUiThread(new KnoxInitTextUpdater2(activity));
        "executeKnoxProfileSequence: ".concat("execute");
        KnoxPolicyManager knoxManager = activity.knoxManager;
        boolean b;
        // Read before kiosk mode is enabled below, so FinishActivityTask learns whether kiosk mode
        // was already on before this run.
        boolean alreadyActivated = knoxManager.isKioskModeActive();
        String simPin = activity.prefs.getStringPref(activity, "common_cfg", "knoxSIMPin", null);
        // A stored PIN is used only if it has 4 to 12 characters inclusive; for example a
        // 3-character or 13-character value, or a missing one, falls back to the decoded default.
        if (simPin == null || (simPin.length() < 4) || (simPin.length() > 12))
            simPin = new DataCodec(4).decodeDefault("gzmh1y9v");
        // Collects one line per failed step; it stays empty when every checked call returns true.
        StringBuilder logMessages = new StringBuilder();
        if(!(activity.knoxManager.setSimUnlock(true, simPin))) {
            logMessages.append("executeKnoxProfileSequence: setUnlockSim error\n");
        }
        b = activity.knoxManager.setAdbEnabled(false);
        if(!b) {
            logMessages.append("executeKnoxProfileSequence: setAdbState error\n");
        }
        b = activity.knoxManager.setUsbDebugging(false);
        if(!b) {
            logMessages.append("executeKnoxProfileSequence: setUsbDebuggingEnabled error\n");
        }
        // The result of startGps is not checked, and it is called before
        // setGpsStateChangeAllowed(false) so GPS is switched on before changes are locked.
        activity.knoxManager.startGps(true);
        b = activity.knoxManager.setGpsStateChangeAllowed(false);
        if(!b) {
            logMessages.append("executeKnoxProfileSequence: allowGpsPolicy error\n");
        }
        b = activity.knoxManager.setMobileDataEnabled(true);
        if(!b) {
            logMessages.append("executeKnoxProfileSequence: setMobileDataState error\n");
        }
        b = activity.knoxManager.setMobileDataRoamingEnabled(true);
        if(!b) {
            logMessages.append("executeKnoxProfileSequence: setRoamingState error\n");
        }
        b = activity.knoxManager.setRoamingVoiceCallsEnabled(false);
        if(!b) {
            logMessages.append("executeKnoxProfileSequence: setRoamingVoiceCall error\n");
        }
        b = activity.knoxManager.setFlightModeEnabled(false);
        if(!b) {
            logMessages.append("executeKnoxProfileSequence: setFlightModeState error\n");
        }
        b = activity.knoxManager.setAirplaneModeAllowed(false);
        if(!b) {
            logMessages.append("executeKnoxProfileSequence: allowAirplanePolicy error\n");
        }
        b = activity.knoxManager.setAppUninstallationDisabled(activity.getPackageName(), true);
        if(!b) {
            logMessages.append("executeKnoxProfileSequence: appUninstallationDisable error\n");
        }
        b = activity.knoxManager.setFactoryResetAllowed(false);
        if(!b) {
            logMessages.append("executeKnoxProfileSequence: allowFactoryReset error\n");
        }
        b = activity.knoxManager.setFirmwareRecoveryAllowed(false);
        if(!b) {
            logMessages.append("executeKnoxProfileSequence: allowFirmwareRecovery error\n");
        }
        b = activity.knoxManager.setSafeModeAllowed(false);
        if(!b) {
            logMessages.append("executeKnoxProfileSequence: allowSafeMode error\n");
        }
        b = activity.knoxManager.addBatteryOptimizationWhitelist(activity.getPackageName());
        if(!b) {
            logMessages.append("executeKnoxProfileSequence: addPackageToBatteryOptimizationWhiteList error\n");
        }
        // Like startGps, the outcome of setUserCreationAllowed is not recorded in logMessages.
        activity.knoxManager.setUserCreationAllowed(false);
        b = activity.knoxManager.setIncomingMmsAllowed(false);
        if(!b) {
            logMessages.append("executeKnoxProfileSequence: allowIncomingMms error\n");
        }
        b = activity.knoxManager.setOutgoingMmsAllowed(false);
        if(!b) {
            logMessages.append("executeKnoxProfileSequence: allowOutgoingMms error\n");
        }
        b = activity.knoxManager.setAdminRemovable(false);
        if(!b) {
            logMessages.append("executeKnoxProfileSequence: setAdminRemovable error\n");
        }
        // phoneRestrictionPolicy is called directly rather than through a wrapper returning false,
        // so both exception types are caught here, logged and counted as a failure; the ".*"
        // pattern matches any number as a regular expression.
        try {
            b = knoxManager.phoneRestrictionPolicy.setIncomingCallRestriction(".*");
        } catch (SecurityException | UnsupportedOperationException e) {
            LogFiles.logMessage("(KNOX setIncomingCallRestriction) ", e);
            b = false;
        }
        if(!b)
            logMessages.append("executeKnoxProfileSequence: setIncomingCallRestriction error\n");
        // Same handling as the incoming restriction, for outgoing calls with the same ".*"
        // pattern.
        try {
            b = knoxManager.phoneRestrictionPolicy.setOutgoingCallRestriction(".*");
        } catch (SecurityException | UnsupportedOperationException e) {
            LogFiles.logMessage("(KNOX setOutgoingCallRestriction) ", e);
            b = false;
        }
        if(!b)
            logMessages.append("executeKnoxProfileSequence: setOutgoingCallRestriction error\n");
        b = activity.knoxManager.setVoiceDialerDisabled(true);
        if(!b) {
            logMessages.append("executeKnoxProfileSequence: disableVoiceDialer error\n");
        }
        b = activity.knoxManager.setAndroidMarketDisabled(true);
        if(!b) {
            logMessages.append("executeKnoxProfileSequence: disableAndroidMarket error\n");
        }
        b = activity.knoxManager.setYouTubeDisabled(true);
        if(!b) {
            logMessages.append("executeKnoxProfileSequence: disableYouTube error\n");
        }
        b = activity.knoxManager.setBrowserDisabled(true);
        if(!b) {
            logMessages.append("executeKnoxProfileSequence: disableAndroidBrowser error\n");
        }
        b = activity.knoxManager.setVpnAllowed(false);
        if(!b) {
            logMessages.append("executeKnoxProfileSequence: allowVPN error\n");
        }
        b = activity.knoxManager.setApplicationStates(allowedPackages, false);
        if(!b) {
            logMessages.append("executeKnoxProfileSequence: setApplicationStateList error\n");
        }
        b = activity.knoxManager.setShareListAllowed(false);
        if(!b) {
            logMessages.append("executeKnoxProfileSequence: allowShareList error\n");
        }
        // Reset so only reaching the end of the try block counts as success; either caught
        // exception leaves it false and skips restrictQuickPanelMode.
        b = false;
        try {
            // Fixed kiosk settings for the profile path, unlike the extra-driven bit mask used in
            // onCreate; hardwareKey is left null.
            KioskSetting kioskSetting = new KioskSetting();
            kioskSetting.settingsChanges = false;
            kioskSetting.homeKey = true;
            kioskSetting.airCommand = false;
            kioskSetting.airView = false;
            kioskSetting.hardwareKey = null;
            kioskSetting.multiWindow = false;
            kioskSetting.smartClip = true;
            kioskSetting.clearAllNotifications = false;
            kioskSetting.navigationBar = false;
            kioskSetting.statusBar = false;
            kioskSetting.statusBarExpansion = true;
            kioskSetting.systemBar = false;
            kioskSetting.wipeRecentTasks = false;
            kioskSetting.taskManager = true;
            knoxManager.enterpriseManager.getKioskMode().enableKioskMode(kioskSetting);
            knoxManager.restrictQuickPanelMode(true);
            b = true;
        } catch (SecurityException | UnsupportedOperationException e) {
            LogFiles.logMessage("(KNOX activateKioskMode) ", e);
        }
        if (!b)
            logMessages.append("executeKnoxProfileSequence: activateKioskMode error\n");
        // Set whether or not any step failed; failures show only in the log file.
        AtraxKT.knoxProfileApplied = true;
        // The log file is written only when at least one step failed, with all failure lines
        // joined after one prefix.
        if (logMessages.length() == 0)
            logMessages.append("all okay\n");
        else
            LogFiles.logMessage(StringUtils.newStringBuilder("(KNOX executeKnoxProfileSequence) ").append(logMessages.toString()).toString(), null);
        // Hands the earlier kiosk state to FinishActivityTask on the UI thread as the last step.
        activity.runOnUiThread(new FinishActivityTask(activity, alreadyActivated));
    }

    /**
     * Runs, on a worker thread started by KnoxActivityTask, when the device admin is already active
     * and neither API mode nor a kiosk request was asked for: the same steps as a successful
     * licence result (ACTION_KNOX_ADMIN_RESPONSE 3). If granting the Knox permissions fails, nothing
     * else runs and the screen stays open.
     */
    public static void handleKioskExit(Knox_Activity activity) {
        if (!activity.knoxManager.grantKnoxPermissions())
            return;
        // Posts the UI update first, then applies the firewall before the profile sequence, the
        // same order used for response code 3 in adminResponseReceiver.
        activity.runOnUiThread(new UiTask(activity, 1));
        activity.knoxManager.applyFirewall(true, null);
        executeKnoxProfileSequence(activity);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, the admin prompt from onCreate, is handled; other result codes
        // leave the screen unchanged.
        if (requestCode == 1) {
            String message;
            switch (resultCode) {
                // The user declined activation: shows an error dialog and allows back to close the
                // screen.
                case Activity.RESULT_CANCELED:
                    message = getString(R.string.knoxAdminActivationCanceled);
                    new DialogHelper().showActivityDialog(this, message, 3, false, false, null, getString(R.string.btnCLOSE_upperCase), null, null, null);
                    canFinish = true;
                    break;
                case Activity.RESULT_OK:
                    ActivationHelper.HttpResult result = new ActivationHelper.HttpResult();
                    // checkNetworkConnection fills result.message, which is shown in the dialog
                    // when the check fails and is reused in the private APN message below.
                    if (!prefs.checkNetworkConnection(this, result)) {
                        message = getString(R.string.knoxActivationError).concat(": ").concat(result.message);
                        new DialogHelper().showActivityDialog(this, message, 3, false, false, null, getString(R.string.btnCLOSE_upperCase), null, null, null);
                        canFinish = true;
                    }
                    else {
                        // With a private APN set in the server config, activation stops with an
                        // error dialog even though the network check passed.
                        if (AtraxKT.serverConfig.privateAPN) {
                            message = getString(R.string.knoxActivationError2).concat(": ").concat(result.message);
                            new DialogHelper().showActivityDialog(this, message, 3, false, false, null, getString(R.string.btnCLOSE_upperCase), null, null, null);
                            canFinish = true;
                        }
                        else {
                            // A stored key is preferred; null or empty falls back to the decoded
                            // default.
                            String keyCode = prefs.getStringPref(this, "common_cfg", "knoxLicenseKey", null);
                            if ((keyCode == null) || keyCode.isEmpty()){
                                keyCode = new DataCodec(4).decodeDefault("hqN7nTdPqZLQ7oSv7BwFTWsMd+7WkpzXfPhMUg4Y18qOwMR6rQ==");
                            }
                            // If even the default decodes to empty, nothing happens and canFinish
                            // stays false, so back remains blocked.
                            if (keyCode.isEmpty())
                                return;
                            KnoxEnterpriseLicenseManager licenseManager = KnoxEnterpriseLicenseManager.getInstance(knoxManager.context);
                            try {
                                // An exception is only logged: no dialog appears and canFinish is
                                // not set.
                                licenseManager.activateLicense(keyCode);
                            } catch (Exception e) {
                                LogFiles.logMessage("(KNOX activateLicense) ", e);
                            }
                        }
                    }
                    break;
            }
        }
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIntent(getIntent());
        Intent intent = getIntent();
        // Each extra keeps its default when the intent is null: false for the booleans and null
        // for the arrays, strings and Boolean objects.
        if (intent != null) {
            useKnoxApi = intent.getBooleanExtra("knoxUseAPI", false);
            dontRunMainActivity = intent.getBooleanExtra("knoxDontRunMainActivity", false);
            kioskAppList = intent.getStringArrayExtra("knoxKioskAppList");
            kioskSettings = intent.getStringExtra("knoxKioskSettings");
            kioskStart = intent.getBooleanExtra("knoxKioskStart", false);
            quickPanelItems = intent.getStringExtra("knoxKioskQuickPanelItemsList");
            // hasExtra separates a missing extra (null) from an explicit false.
            quickPanelEditMode = intent.hasExtra("knoxKioskQuickPanelEditMode") ? intent.getBooleanExtra("knoxKioskQuickPanelEditMode", false) : null;
            quickPanelButtons = intent.hasExtra("knoxKioskQuickPanelButtons") ? intent.getBooleanExtra("knoxKioskQuickPanelButtons", false) : null;
        }
        prefs = JsonHelper.InstanceHolder.instance;
        setContentView(R.layout.activity_knox);
        prefs.applySavedBrightness(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_KNOX_ADMIN_RESPONSE");
        intentFilter.addAction("ACTION_KNOX_CLOSE_KNOX_ACTIVITY");
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app through
        // that manager arrive here.
        LocalBroadcastManager.getInstance(this).registerReceiver(adminResponseReceiver, intentFilter);
        IntentFilter kioskFilter = new IntentFilter();
        kioskFilter.addAction("com.samsung.android.knox.intent.action.ENABLE_KIOSK_MODE_RESULT");
        kioskFilter.addAction("com.samsung.android.knox.intent.action.DISABLE_KIOSK_MODE_RESULT");
        kioskResultReceiver = new KioskResultReceiver(this, kioskAppList);
        // Registered with the system context, since the kiosk result actions come from Knox
        // outside the app.
        registerReceiver(kioskResultReceiver, kioskFilter);

        knoxManager = new KnoxPolicyManager(this);
        String message = "";
        if (!KnoxPolicyManager.knoxSdkAvailable)
            message = getString(R.string.knoxUnavailable);
        else {
            boolean knoxApi22supported;
            // A missing Knox class throws NoClassDefFoundError instead of returning a level, and
            // this is treated the same as a level below 22.
            try {
                knoxApi22supported = EnterpriseDeviceManager.getAPILevel() >= 22;
            } catch (NoClassDefFoundError ex) {
                knoxApi22supported = false;
            }
            if (!knoxApi22supported) { // dla API Knox < 22 sdk jest deprecated
                message = getString(R.string.knoxDeprecated);
            }
        }
        // Any non-empty message means Knox cannot be used: the dialog is shown with
        // ActionClickListener and back is allowed.
        if (!message.isEmpty()) {
            canFinish = true;
            new DialogHelper().showActivityDialog(this, message, 3, false, false, null, getString(R.string.btnCLOSE_upperCase), null, new ActionClickListener(this, 0), null);
        } else {
            // "device_policy" is the DevicePolicyManager service name; a null manager is treated
            // like an inactive admin, so the prompt is shown.
            DevicePolicyManager policyManager = (DevicePolicyManager) knoxManager.context.getSystemService("device_policy");
            if (policyManager == null || !policyManager.isAdminActive(new ComponentName(knoxManager.context, KnoxAdminReceiver.class))) {
                Intent promptIntent = new Intent("android.app.action.ADD_DEVICE_ADMIN");
                promptIntent.putExtra("android.app.extra.DEVICE_ADMIN", new ComponentName(knoxManager.context, KnoxAdminReceiver.class));
                // The request code must stay 1 to match the check in onActivityResult.
                startActivityForResult(promptIntent, 1);  // 1 - requestKnoxActivate
            } else if (useKnoxApi || dontRunMainActivity) {
                if (!useKnoxApi)
                    return;
                if (!dontRunMainActivity) {
                    Thread thread = new Thread(new KnoxSequenceTask(this));
                    thread.start();
                } else if (!knoxManager.isKioskModeActive()) {
                    if (kioskStart) {
                        boolean b = false;
                        if (kioskAppList != null && kioskAppList.length > 0 && !knoxManager.isKioskModeActive()) {
                            KioskSetting kioskSetting = new KioskSetting();

                            // Positions 0 to 12 are read through isBitSet. Positions 7 and 8 are
                            // inverted, so setting them turns the navigation bar and status bar
                            // off, while every other set position turns its field on. For example,
                            // a mask with only positions 7 and 8 set gives navigationBar and
                            // statusBar false, and every other field false too.
                            long flags = prefs.parseLongOrDefault(kioskSettings, 0);

                            kioskSetting.settingsChanges = KnoxPolicyManager.isBitSet(flags, 0);
                            kioskSetting.homeKey = KnoxPolicyManager.isBitSet(flags, 1);
                            kioskSetting.airCommand = KnoxPolicyManager.isBitSet(flags, 2);
                            kioskSetting.airView = KnoxPolicyManager.isBitSet(flags, 3);
                            kioskSetting.multiWindow = KnoxPolicyManager.isBitSet(flags, 4);
                            kioskSetting.smartClip = KnoxPolicyManager.isBitSet(flags, 5);
                            kioskSetting.clearAllNotifications = KnoxPolicyManager.isBitSet(flags, 6);
                            kioskSetting.navigationBar = !KnoxPolicyManager.isBitSet(flags, 7);
                            kioskSetting.statusBar = !KnoxPolicyManager.isBitSet(flags, 8);
                            kioskSetting.statusBarExpansion = KnoxPolicyManager.isBitSet(flags, 9);
                            kioskSetting.systemBar = KnoxPolicyManager.isBitSet(flags, 10);
                            kioskSetting.wipeRecentTasks = KnoxPolicyManager.isBitSet(flags, 11);
                            kioskSetting.taskManager = KnoxPolicyManager.isBitSet(flags, 12);
                            kioskSetting.hardwareKey = null;

                            // quickPanel
                            long quickPanelFlags = prefs.parseLongOrDefault(quickPanelItems, 0);
                            ArrayList<Integer> quickPanelItemsArray = new ArrayList<>();

                            // Positions 1 to 22 are passed to addIfBitSet with the list; position
                            // 0 is never read, so a mask of 1 contributes nothing.
                            KnoxPolicyManager.addIfBitSet(quickPanelFlags, quickPanelItemsArray, 1);
                            KnoxPolicyManager.addIfBitSet(quickPanelFlags, quickPanelItemsArray, 2);
                            KnoxPolicyManager.addIfBitSet(quickPanelFlags, quickPanelItemsArray, 3);
                            KnoxPolicyManager.addIfBitSet(quickPanelFlags, quickPanelItemsArray, 4);
                            KnoxPolicyManager.addIfBitSet(quickPanelFlags, quickPanelItemsArray, 5);
                            KnoxPolicyManager.addIfBitSet(quickPanelFlags, quickPanelItemsArray, 6);
                            KnoxPolicyManager.addIfBitSet(quickPanelFlags, quickPanelItemsArray, 7);
                            KnoxPolicyManager.addIfBitSet(quickPanelFlags, quickPanelItemsArray, 8);
                            KnoxPolicyManager.addIfBitSet(quickPanelFlags, quickPanelItemsArray, 9);
                            KnoxPolicyManager.addIfBitSet(quickPanelFlags, quickPanelItemsArray, 10);
                            KnoxPolicyManager.addIfBitSet(quickPanelFlags, quickPanelItemsArray, 11);
                            KnoxPolicyManager.addIfBitSet(quickPanelFlags, quickPanelItemsArray, 12);
                            KnoxPolicyManager.addIfBitSet(quickPanelFlags, quickPanelItemsArray, 13);
                            KnoxPolicyManager.addIfBitSet(quickPanelFlags, quickPanelItemsArray, 14);
                            KnoxPolicyManager.addIfBitSet(quickPanelFlags, quickPanelItemsArray, 15);
                            KnoxPolicyManager.addIfBitSet(quickPanelFlags, quickPanelItemsArray, 16);
                            KnoxPolicyManager.addIfBitSet(quickPanelFlags, quickPanelItemsArray, 17);
                            KnoxPolicyManager.addIfBitSet(quickPanelFlags, quickPanelItemsArray, 18);
                            KnoxPolicyManager.addIfBitSet(quickPanelFlags, quickPanelItemsArray, 19);
                            KnoxPolicyManager.addIfBitSet(quickPanelFlags, quickPanelItemsArray, 20);
                            KnoxPolicyManager.addIfBitSet(quickPanelFlags, quickPanelItemsArray, 21);
                            KnoxPolicyManager.addIfBitSet(quickPanelFlags, quickPanelItemsArray, 22);

                            KnoxPolicyManager knoxManager = this.knoxManager;
                            Boolean qpItemsEditMode = quickPanelEditMode;
                            Boolean qpItemsButtons = quickPanelButtons;

                            boolean kioskModeEnabled = false;
                            // If enableKioskMode throws, quick panel items are not touched; if
                            // restrictQuickPanelItems throws, kioskModeEnabled stays false even
                            // though enableKioskMode already returned.
                            try {
                                knoxManager.enterpriseManager.getKioskMode().enableKioskMode(kioskSetting);
                                knoxManager.restrictQuickPanelItems(quickPanelItemsArray, qpItemsEditMode, qpItemsButtons);
                                kioskModeEnabled = true;
                            } catch (SecurityException | UnsupportedOperationException e) {
                                LogFiles.logMessage("(KNOX activateKioskMode) ", e);
                            }
                            b = kioskModeEnabled;
                        }
                        // The error is also logged when kioskAppList is null or empty, because b
                        // is never set in that case.
                        if (!b) {
                            LogFiles.logMessage("(KNOX executeKnoxAPISequence) activateKioskMode error", null);
                        }
                    }
                } else
                    finish();
            } else {
                // Admin active and neither flag set: KnoxActivityTask takes over on a new thread,
                // off the UI thread.
                Thread thread = new Thread(new KnoxActivityTask(this));
                thread.start();
            }
        }
    }


    @Override
    public final void onDestroy() {
        // Each unregister has its own try block, so a failure on the first still lets the second
        // run before super.onDestroy.
        try {
            if (adminResponseReceiver != null)
                LocalBroadcastManager.getInstance(this).unregisterReceiver(adminResponseReceiver);

        } catch (Exception ignore) {
        }
        // Wyrejestruj KioskResultReceiver
        try {
            if (kioskResultReceiver != null) {
                unregisterReceiver(kioskResultReceiver);
            }
        } catch (Exception ignore) {
        }
        super.onDestroy();
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so this code may call finish and read the
     * fields directly; the policy sequence is moved to a new thread.
     */
    public final BroadcastReceiver adminResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_KNOX_CLOSE_KNOX_ACTIVITY".equals(action)) {
                // The close action clears the "knoxReinit" preference before finishing.
                prefs.saveBoolPref(context, "common_cfg", "knoxReinit", false);
                finish();
                return;
            }
            if (!"ACTION_KNOX_ADMIN_RESPONSE".equals(action)) return;
            // Intents without "BUNDLE_EXTRA" are ignored; codes other than 3 and 4 fall through
            // the switch with no effect.
            if (!intent.hasExtra("BUNDLE_EXTRA")) return;
            switch (intent.getIntExtra("BUNDLE_EXTRA", -1)) {
                case 3:
                    // If permissions are not granted, the screen stays open with canFinish
                    // unchanged.
                    if (!knoxManager.grantKnoxPermissions())
                        return;
                    // API or no-main-activity launches stop here without the firewall or profile
                    // sequence.
                    if (useKnoxApi || dontRunMainActivity) {
                        finish();
                        return;
                    }
                    Thread thread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            runOnUiThread(new UiTask(Knox_Activity.this, 1));
                            knoxManager.applyFirewall(true, null);
                            executeKnoxProfileSequence(Knox_Activity.this);
                        }
                    });
                    thread.start();
                    break;
                case 4:
                    // Response code 4 only unblocks the back button; the screen stays open until
                    // the user leaves.
                    canFinish = true;
                    intent.getIntExtra("BUNDLE_ACTIVATION_ERROR", -1);
                    break;
            }
        }
    };

    /**
     * Forwards every extra from the launching intent; CLEAR_TOP with SINGLE_TOP reuses a
     * Main_Activity already in the task and clears the activities above it.
     */
    public final void openMainActivity() {
        final Intent intent = new Intent(this, Main_Activity.class);
        Intent currentIntent = getIntent();
        if (currentIntent != null) {
            Bundle extras = currentIntent.getExtras();
            if (extras != null)
                intent.putExtras(extras);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public final void onBackPressed() {
        // super is not called, so back is swallowed until canFinish is set.
        if (canFinish)
            finish();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Runs on every resume, so the overlay widget is hidden each time this screen returns to
        // the foreground.
        OverlayWidget.hideWidget(this);
    }
}
