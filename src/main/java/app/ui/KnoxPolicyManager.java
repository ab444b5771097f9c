/*
 * Wraps Samsung Knox SDK policy objects behind boolean-returning calls that change single device
 * restrictions, settings, app states, the firewall and the quick panel. detectKnoxSdk sets a
 * static flag from the system feature list. The constructor fetches the enterprise, restriction,
 * application, phone, system and settings managers once, and the instance methods call into them.
 * Failures are logged through LogFiles and reported as false. Integer Knox results count as
 * success only when zero. Some methods catch every Exception, others only SecurityException and
 * UnsupportedOperationException. deactivateKioskMode relies on restrictQuickPanelMode, and
 * restrictQuickPanelItems relies on the two applyQuickPanel helpers.
 */
package app.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.custom.SettingsManager;
import com.samsung.android.knox.custom.SystemManager;
import com.samsung.android.knox.kiosk.KioskSetting;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;
import com.samsung.android.knox.net.firewall.FirewallRule;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public final class KnoxPolicyManager {


    /**
     * Stays false until detectKnoxSdk runs, and is shared by all instances; no method in this
     * class reads it.
     */
    public static boolean knoxSdkAvailable = false;
    /**
     * Supplies the own package name and the PackageManager for applyFirewall and
     * grantKnoxPermissions.
     */
    public final Context context;
    public final EnterpriseDeviceManager enterpriseManager;
    public final RestrictionPolicy restrictionPolicy;
    public final SystemManager systemManager;
    public final SettingsManager settingsManager;
    public final ApplicationPolicy applicationPolicy;
    public final PhoneRestrictionPolicy phoneRestrictionPolicy;

    /**
     * Resolves every policy object up front, so the methods below reuse the same handles instead
     * of asking the managers again on each call.
     */
    public KnoxPolicyManager(Context paramContext) {
        context = paramContext;
        enterpriseManager = EnterpriseDeviceManager.getInstance(paramContext);
        restrictionPolicy = enterpriseManager.getRestrictionPolicy();
        // The custom device manager is obtained without the context; its system and settings
        // managers are the ones whose calls return integer codes.
        CustomDeviceManager customManager = CustomDeviceManager.getInstance();
        systemManager = customManager.getSystemManager();
        settingsManager = customManager.getSettingsManager();
        applicationPolicy = enterpriseManager.getApplicationPolicy();
        phoneRestrictionPolicy = enterpriseManager.getPhoneRestrictionPolicy();
    }

    /**
     * Shifts the mask right by the bit index and tests the lowest bit. For mask 10 (binary 1010),
     * bit 1 gives 10>>1 = 5, and 5&1 = 1, so true; bit 2 gives 2&1 = 0, so false. Java uses only
     * the low six bits of a long shift count, so bit 64 behaves like bit 0.
     */
    public static boolean isBitSet(long mask, long bit) {
        return ((mask >> (int) bit) & 1L) == 1L;
    }

    /**
     * Appends the bit index itself, not the bit's value. Mask 5 with bit 2 adds 2, and with bit 1
     * adds nothing; calling twice for the same bit adds it twice.
     */
    public static void addIfBitSet(long mask, ArrayList<Integer> list, int bit) {
        if (isBitSet(mask, bit)) list.add(bit);
    }

    /**
     * The result is kept only in the static knoxSdkAvailable flag.
     */
    public static void detectKnoxSdk(Context paramContext) {
        boolean hasKnoxFeature = false;
        // The list is null when the system reports no features at all.
        FeatureInfo[] features = paramContext.getPackageManager().getSystemAvailableFeatures();
        // A null feature array is treated as empty, so the loop is skipped and the fallback check
        // decides.
        for (FeatureInfo feature : features != null ? features : new FeatureInfo[0]) {
            // Matches by substring, so any feature whose name contains the API-level prefix
            // counts; the loop stops at the first match.
            if (feature.name != null && feature.name.contains("com.samsung.android.knox.knoxsdk.api.level")) {
                hasKnoxFeature = true;
                break;
            }
        }
        // The second feature check runs only when the scan found nothing.
        if (!hasKnoxFeature)
            hasKnoxFeature = paramContext.getPackageManager().hasSystemFeature("com.sec.android.mdm");
        knoxSdkAvailable = hasKnoxFeature;
    }

    /**
     * The policy call's own boolean is passed through, and any exception, of whatever type,
     * becomes false after logging.
     */
    public final boolean setAirplaneModeAllowed(boolean paramBoolean) {
        try {
            return restrictionPolicy.allowAirplaneMode(paramBoolean);
        } catch (Exception e) {
            LogFiles.logMessage("(KNOX allowAirplanePolicy) ", e);
            return false;
        }
    }

    public final boolean startGps(boolean enable) {
        try {
            return enterpriseManager.getLocationPolicy().startGPS(enable);
        } catch (Exception e) {
            LogFiles.logMessage("(KNOX startGPS) ", e);
            return false;
        }
    }

    /**
     * Only SecurityException and UnsupportedOperationException are caught here; any other runtime
     * exception from the call reaches the caller.
     */
    public final boolean setUsbDebugging(boolean paramBoolean) {
        try {
            return restrictionPolicy.setUsbDebuggingEnabled(paramBoolean);
        } catch (SecurityException | UnsupportedOperationException e) {
            LogFiles.logMessage("(KNOX setUsbDebuggingEnabled) ", e);
            return false;
        }
    }

    public final boolean setMobileDataEnabled(boolean paramBoolean) {
        try {
            // The settings manager reports success as 0, so any other code maps to false.
            return settingsManager.setMobileDataState(paramBoolean) == 0;
        } catch (Exception e) {
            LogFiles.logMessage("(KNOX setMobileDataState) ", e);
            return false;
        }
    }

    /**
     * Returns true whenever neither call throws; the outcome of the enable or disable call is not
     * inspected.
     */
    public final boolean setBrowserDisabled(boolean paramBoolean) {
        try {
            if (paramBoolean) applicationPolicy.disableAndroidBrowser();
            else applicationPolicy.enableAndroidBrowser();
            return true;
        } catch (SecurityException | UnsupportedOperationException e) {
            LogFiles.logMessage("(KNOX disableAndroidMarket) ", e);
            return false;
        }
    }

    /**
     * A failed query also yields false, so callers cannot tell "not in kiosk mode" from "could not
     * ask".
     */
    public final boolean isKioskModeActive() {
        try {
            return enterpriseManager.getKioskMode().isKioskModeEnabled();
        } catch (SecurityException | UnsupportedOperationException e) {
            LogFiles.logMessage("(KNOX isKioskModeEnabled) ", e);
            return false;
        }
    }

    /**
     * Returns true after disabling, or after at least one rule was accepted and the firewall was
     * enabled. The Firewall lookup, the clearRules call and the app listing sit outside the try
     * block, so their exceptions propagate.
     */
    public final boolean applyFirewall(boolean enable, HashSet<String> allowedPackages) {
        Firewall firewall = enterpriseManager.getFirewall();
        // Existing rules are cleared first in both branches, so a disable call also leaves no
        // rules behind, and an enable call never stacks onto old rules.
        firewall.clearRules(15);

        if (!enable) {
            firewall.enableFirewall(false);
            return true;
        }

        String myPackageName = context.getPackageName();
        ArrayList<FirewallRule> rules = new ArrayList<>();

        // One rule is built for every installed application the PackageManager lists, including
        // system packages.
        List<ApplicationInfo> installedApps = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo appInfo : installedApps) {
            FirewallRule rule;

            // Only this app and the given packages may use the network; all others are denied
            boolean shouldAllow = appInfo.packageName.equals(myPackageName)
                    || (allowedPackages != null && allowedPackages.contains(appInfo.packageName));

            // ALLOW rules open every address, port, port location, interface, direction and
            // protocol for the package.
            if (shouldAllow) {
                rule = new FirewallRule(FirewallRule.RuleType.ALLOW, Firewall.AddressType.IPV4);
                rule.setIpAddress("*");
                rule.setPortNumber("*");
                rule.setApplication(new AppIdentity(appInfo.packageName, null));
                rule.setPortLocation(Firewall.PortLocation.ALL);
                rule.setNetworkInterface(Firewall.NetworkInterface.ALL_NETWORKS);
                rule.setDirection(Firewall.Direction.ALL);
                rule.setProtocol(Firewall.Protocol.ALL);
            } else {
                // DENY rules set only address, port and interface wildcards; direction, protocol
                // and port location keep the rule's defaults.
                rule = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);
                rule.setIpAddress("*");
                rule.setPortNumber("*");
                rule.setApplication(new AppIdentity(appInfo.packageName, null));
                rule.setNetworkInterface(Firewall.NetworkInterface.ALL_NETWORKS);
            }
            rules.add(rule);
        }

        // An empty list skips addRules and returns false, and the firewall is left without rules
        // and not enabled by this call.
        if (!rules.isEmpty()) {
            try {
                FirewallRule[] ruleArray = rules.toArray(new FirewallRule[0]);
                FirewallResponse[] responses = firewall.addRules(ruleArray);

                // A single SUCCESS or NO_CHANGES response is enough. For example, three rules
                // answered SUCCESS, FAILED and FAILED still enable the firewall and return true.
                boolean anySuccess = false;
                for (FirewallResponse response : responses) {
                    if (FirewallResponse.Result.SUCCESS == response.getResult() ||
                            FirewallResponse.Result.NO_CHANGES == response.getResult()) {
                        anySuccess = true;
                    } else {
                        response.getMessage();
                        Objects.toString(response.getResult());
                    }
                }
                // The firewall is switched on only after rules were added; when every response
                // failed it stays off and the method returns false.
                if(anySuccess){
                    firewall.enableFirewall(true);
                    return true;
                }
            } catch (SecurityException | UnsupportedOperationException e) {
                LogFiles.logMessage("(KNOX setFirewall) ", e);
            }
        }
        return false;
    }

    public final boolean setFactoryResetAllowed(boolean paramBoolean) {
        try {
            return restrictionPolicy.allowFactoryReset(paramBoolean);
        } catch (SecurityException | UnsupportedOperationException e) {
            LogFiles.logMessage("(KNOX allowFactoryReset) ", e);
            return false;
        }
    }

    public final boolean setAdminRemovable(boolean paramBoolean) {
        try {
            return enterpriseManager.setAdminRemovable(paramBoolean);
        } catch (SecurityException | UnsupportedOperationException e) {
            LogFiles.logMessage("(KNOX setAdminRemovable) ", e);
            return false;
        }
    }

    /**
     * Fills a KioskSetting and hands it to disableKioskMode. Before that, it sets quick panel edit
     * mode to 1, allows settings changes and calls restrictQuickPanelMode(false).
     */
    public final boolean deactivateKioskMode() {
        try {
            KioskSetting kiosk = new KioskSetting();
            kiosk.settingsChanges = true;
            kiosk.homeKey = true;
            kiosk.airCommand = true;
            kiosk.airView = true;
            // hardwareKey is left null while the other flags get explicit values.
            kiosk.hardwareKey = null;
            kiosk.multiWindow = true;
            kiosk.smartClip = true;
            kiosk.clearAllNotifications = true;
            kiosk.navigationBar = true;
            kiosk.statusBar = true;
            kiosk.statusBarExpansion = true;
            kiosk.systemBar = false;
            kiosk.wipeRecentTasks = false;
            kiosk.taskManager = true;
            systemManager.setQuickPanelEditMode(1);
            restrictionPolicy.allowSettingsChanges(true);
            // The boolean result is ignored, and restrictQuickPanelMode catches its own
            // exceptions, so a quick panel failure does not stop kiosk mode from being disabled.
            restrictQuickPanelMode(false);
            enterpriseManager.getKioskMode().disableKioskMode(kiosk);
            return true;
        } catch (SecurityException | UnsupportedOperationException e) {
            LogFiles.logMessage("(KNOX deactivateKioskMode) ", e);
            return false;
        }
    }

    public final boolean setFlightModeEnabled(boolean paramBoolean) {
        try {
            // The boolean is converted to 1 or 0 for the integer-based settings call; a result of
            // 0 means success.
            return settingsManager.setFlightModeState(paramBoolean ? 1 : 0) == 0;
        } catch (Exception e) {
            LogFiles.logMessage("(KNOX setFlightModeState) ", e);
            return false;
        }
    }

    public final boolean setVpnAllowed(boolean paramBoolean) {
        try {
            return restrictionPolicy.allowVpn(paramBoolean);
        } catch (SecurityException | UnsupportedOperationException e) {
            LogFiles.logMessage("(KNOX allowVPN) ", e);
            return false;
        }
    }

    public final boolean setFirmwareRecoveryAllowed(boolean paramBoolean) {
        try {
            return restrictionPolicy.allowFirmwareRecovery(paramBoolean);
        } catch (SecurityException | UnsupportedOperationException e) {
            LogFiles.logMessage("(KNOX allowFirmwareRecovery) ", e);
            return false;
        }
    }

    /**
     * A null lock or lockButtons skips that setting and leaves it unchanged. Errors from those two
     * helpers are only logged, so the return value reflects only setQuickPanelItems.
     */
    public final boolean restrictQuickPanelItems(ArrayList<Integer> items, Boolean lock, Boolean lockButtons) {
        try {
            // The helpers have no try block of their own; any exception they throw lands in this
            // method's catch and yields false.
            applyQuickPanelEditMode(lock);
            applyQuickPanelButtons(lockButtons);
            int err = systemManager.setQuickPanelItems(items);
            if (err != 0) {
                LogFiles.logMessage("(KNOX API restrictQuickPanelModeAPI error) > " + err, null);
            }
            // A nonzero code is logged with its value and turned into false.
            return err == 0;
        } catch (Exception e) {
            LogFiles.logMessage("(KNOX API restrictQuickPanelModeAPI) ", e);
            return false;
        }
    }

    public final boolean addBatteryOptimizationWhitelist(String packageName) {
        try {
            // Targets the package by name only, with a null second identity argument; 0 means the
            // whitelist call succeeded.
            int err = applicationPolicy.addPackageToBatteryOptimizationWhiteList(new AppIdentity(packageName, null));
            return err == 0;
        } catch (SecurityException | UnsupportedOperationException e) {
            LogFiles.logMessage("(KNOX addPackageToBatteryOptimizationWhiteList) ", e);
            return false;
        }
    }

    public final boolean setRoamingVoiceCallsEnabled(boolean paramBoolean) {
        try {
            // setRoamingVoiceCalls returns nothing checked here, so true just means no exception
            // occurred.
            enterpriseManager.getRoamingPolicy().setRoamingVoiceCalls(paramBoolean);
            return true;
        } catch (Exception e) {
            LogFiles.logMessage("(KNOX setRoamingVoiceCall) ", e);
            return false;
        }
    }

    public final boolean setUserCreationAllowed(boolean paramBoolean) {
        try {
            return enterpriseManager.getMultiUserManager().allowUserCreation(paramBoolean);
        } catch (SecurityException | UnsupportedOperationException e) {
            LogFiles.logMessage("(KNOX allowUserCreation) ", e);
            return false;
        }
    }

    /**
     * Success needs both Knox codes to be zero.
     */
    public final boolean setSimUnlock(boolean paramBoolean, String paramString) {
        try {
            int pinResult = 0;
            // A null or empty PIN skips the PIN call and leaves pinResult at 0, so only the
            // boot-state result decides.
            if (paramString != null && !paramString.isEmpty()) {
                pinResult = systemManager.setUnlockSimPin(paramString);
            }
            int bootResult = systemManager.setUnlockSimOnBootState(paramBoolean);
            // ORing the codes is zero only when both are zero. For example, 0 | -1 = -1, which
            // gives false, and the combined value cannot show which call failed.
            return (pinResult | bootResult) == 0;
        } catch (SecurityException | UnsupportedOperationException e) {
            LogFiles.logMessage("(KNOX setUnlockSim) ", e);
            return false;
        }
    }

    public final boolean setOutgoingMmsAllowed(boolean allowed) {
        try {
            return phoneRestrictionPolicy.allowOutgoingMms(allowed);
        } catch (SecurityException | UnsupportedOperationException e) {
            LogFiles.logMessage("(KNOX allowOutgoingMms) ", e);
            return false;
        }
    }

    public final boolean setYouTubeDisabled(boolean paramBoolean) {
        try {
            if (paramBoolean) applicationPolicy.disableYouTube();
            else applicationPolicy.enableYouTube();
            return true;
        } catch (SecurityException | UnsupportedOperationException e) {
            LogFiles.logMessage("(KNOX disableYouTube) ", e);
            return false;
        }
    }

    public final boolean setAndroidMarketDisabled(boolean paramBoolean) {
        try {
            if (paramBoolean) applicationPolicy.disableAndroidMarket();
            else applicationPolicy.enableAndroidMarket();
            return true;
        } catch (SecurityException | UnsupportedOperationException e) {
            LogFiles.logMessage("(KNOX disableAndroidMarket) ", e);
            return false;
        }
    }

    /**
     * Builds the permission list and grants it to this app's own package in one
     * applyRuntimePermissions call; a result of 0 counts as success.
     */
    public final boolean grantKnoxPermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.add("com.samsung.android.knox.permission.KNOX_HW_CONTROL");
        permissions.add("com.samsung.android.knox.permission.KNOX_APP_MGMT");
        permissions.add("com.samsung.android.knox.permission.KNOX_LOCATION");
        permissions.add("com.samsung.android.knox.permission.KNOX_ROAMING");
        permissions.add("com.samsung.android.knox.permission.KNOX_RESTRICTION_MGMT");
        permissions.add("com.samsung.android.knox.permission.KNOX_CUSTOM_SETTING");
        permissions.add("com.samsung.android.knox.permission.KNOX_CUSTOM_SYSTEM");
        permissions.add("com.samsung.android.knox.permission.KNOX_ENTERPRISE_DEVICE_ADMIN");
        permissions.add("com.samsung.android.knox.permission.KNOX_FIREWALL");
        permissions.add("com.samsung.android.knox.permission.KNOX_RESTRICTION");
        permissions.add("com.samsung.android.knox.permission.KNOX_WIFI");
        permissions.add("com.samsung.android.knox.permission.KNOX_REMOTE_CONTROL");
        permissions.add("com.samsung.android.knox.permission.KNOX_KIOSK_MODE");
        permissions.add("com.samsung.android.knox.permission.KNOX_MULTI_USER_MGMT");
        permissions.add("com.samsung.android.knox.permission.KNOX_KIOSK_MODE");
        permissions.add("com.samsung.android.knox.permission.KNOX_PHONE_RESTRICTION");
        permissions.add("android.permission.sec.MDM_KIOSK_MODE");

        try {
            // The third argument is passed as 1, and any exception, of whatever type, becomes
            // false after logging.
            int result = applicationPolicy.applyRuntimePermissions(new AppIdentity(context.getPackageName(), null), permissions, 1);
            return result == 0;
        } catch (Exception e) {
            LogFiles.logMessage("(KNOX grantPermission) ", e);
            return false;
        }
    }

    /**
     * A null argument does nothing, which lets restrictQuickPanelItems leave edit mode untouched.
     * The Boolean is mapped to 1 or 0.
     */
    public final void applyQuickPanelEditMode(Boolean paramBoolean) {
        if (paramBoolean != null) {
            // Errors are only logged, not returned, and nothing here catches exceptions from the
            // call.
            int err = systemManager.setQuickPanelEditMode(paramBoolean ? 1 : 0);
            if (err != 0) {
                LogFiles.logMessage("(KNOX API setQuickPanelEditMode error) > " + err, null);
            }
        }
    }

    public final boolean setAdbEnabled(boolean paramBoolean) {
        try {
            return settingsManager.setAdbState(paramBoolean) == 0;
        } catch (SecurityException | UnsupportedOperationException e) {
            LogFiles.logMessage("(KNOX setAdbState) ", e);
            return false;
        }
    }

    public final boolean setGpsStateChangeAllowed(boolean paramBoolean) {
        try {
            return enterpriseManager.getLocationPolicy().setGPSStateChangeAllowed(paramBoolean);
        } catch (Exception e) {
            LogFiles.logMessage("(KNOX allowGpsPolicy) ", e);
            return false;
        }
    }

    public final boolean setIncomingMmsAllowed(boolean paramBoolean) {
        try {
            return phoneRestrictionPolicy.allowIncomingMms(paramBoolean);
        } catch (SecurityException | UnsupportedOperationException e) {
            LogFiles.logMessage("(KNOX allowIncomingMms) ", e);
            return false;
        }
    }

    public final boolean setAppUninstallationDisabled(String pkg, boolean disable) {
        try {
            if (disable) applicationPolicy.setApplicationUninstallationDisabled(pkg);
            else applicationPolicy.setApplicationUninstallationEnabled(pkg);
            return true;
        } catch (SecurityException | UnsupportedOperationException e) {
            LogFiles.logMessage("(KNOX appUninstallationDisable) ", e);
            return false;
        }
    }

    public final boolean setVoiceDialerDisabled(boolean paramBoolean) {
        try {
            if (paramBoolean) applicationPolicy.disableVoiceDialer();
            else applicationPolicy.enableVoiceDialer();
            return true;
        } catch (SecurityException | UnsupportedOperationException e) {
            LogFiles.logMessage("(KNOX disableVoiceDialer) ", e);
            return false;
        }
    }

    public final boolean setMobileDataRoamingEnabled(boolean paramBoolean) {
        try {
            return settingsManager.setMobileDataRoamingState(paramBoolean) == 0;
        } catch (Exception e) {
            LogFiles.logMessage("(KNOX setRoamingState) ", e);
            return false;
        }
    }

    /**
     * A null argument does nothing. true sends mask 0x07 and false sends 0x00; errors are only
     * logged.
     */
    public final void applyQuickPanelButtons(Boolean paramBoolean) {
        if (paramBoolean != null) {
            int err = systemManager.setQuickPanelButtons(paramBoolean ? 0x07 : 0x00);
            if (err != 0) {
                LogFiles.logMessage("(KNOX API setQuickPanelButtons error) > " + err, null);
            }
        }
    }

    /**
     * The string array returned by setApplicationStateList is checked only for null.
     */
    public final boolean setApplicationStates(String[] packages, boolean paramBoolean) {
        try {
            String[] result = applicationPolicy.setApplicationStateList(packages, paramBoolean);
            // A null result is the only case reported as failure apart from exceptions.
            if (result == null) return false;
            if (result.length != packages.length) {
                for (String s : result) {
                }
            }
            // Any non-null result returns true, even one whose length differs from the package
            // array.
            return true;
        } catch (SecurityException | UnsupportedOperationException e) {
            LogFiles.logMessage("(KNOX setApplicationStateList) ", e);
            return false;
        }
    }

    public final boolean setShareListAllowed(boolean paramBoolean) {
        try {
            return restrictionPolicy.allowShareList(paramBoolean);
        } catch (Exception e) {
            LogFiles.logMessage("(KNOX allowShareList) ", e);
            return false;
        }
    }

    /**
     * limit false selects a fixed list of 22 item ids, edit mode 1 and button mask 0x07. limit
     * true selects an empty list, edit mode 0 and button mask 0x00.
     */
    public final boolean restrictQuickPanelMode(boolean limit) {
        try {
            int err = 0;
            ArrayList<Integer> itemsToLock = new ArrayList<>();

            if (!limit) {
                itemsToLock.add(1);
                itemsToLock.add(5);
                itemsToLock.add(10);
                itemsToLock.add(16);
                itemsToLock.add(21);
                itemsToLock.add(4);
                itemsToLock.add(2);
                itemsToLock.add(3);
                itemsToLock.add(6);
                itemsToLock.add(7);
                itemsToLock.add(8);
                itemsToLock.add(20);
                itemsToLock.add(22);
                itemsToLock.add(12);
                itemsToLock.add(17);
                itemsToLock.add(18);
                itemsToLock.add(19);
                itemsToLock.add(11);
                itemsToLock.add(13);
                itemsToLock.add(14);
                itemsToLock.add(15);
                itemsToLock.add(9);
                // This edit-mode result is ORed into err, so its failure affects the return value.
                err |= systemManager.setQuickPanelEditMode(1);
            } else {
                // In the limit branch, the edit-mode result is discarded and cannot make the
                // method fail.
                systemManager.setQuickPanelEditMode(0);
            }
            // The same list drives the button mask on the next line: a non-empty list gives 0x07,
            // an empty one gives 0x00.
            err |= systemManager.setQuickPanelItems(itemsToLock);
            err |= systemManager.setQuickPanelButtons(itemsToLock.isEmpty() ? 0x00 : 0x07);
            // Nonzero codes are combined with OR. For example, 0 | 3 | 0 = 3, which is logged and
            // returns false, though the value does not identify the failing call.
            if (err != 0) {
                LogFiles.logMessage("(KNOX restrictQuickPanelMode error) > " + err, null);
            }
            return err == 0;
        } catch (Exception e) {
            LogFiles.logMessage("(KNOX restrictQuickPanelMode) ", e);
            return false;
        }
    }

    public final boolean setSafeModeAllowed(boolean paramBoolean) {
        try {
            // The policy's own boolean is returned. Only SecurityException and
            // UnsupportedOperationException are caught here.
            return restrictionPolicy.allowSafeMode(paramBoolean);
        } catch (SecurityException | UnsupportedOperationException e) {
            LogFiles.logMessage("(KNOX allowSafeMode) ", e);
            return false;
        }
    }
}
