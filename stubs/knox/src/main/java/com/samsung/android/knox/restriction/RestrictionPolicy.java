/*
 * Stand-in for the Samsung Knox device-management SDK, which is not available here.
 */
package com.samsung.android.knox.restriction;

/** Device restrictions. Each setter records the value; the matching getter answers from it. */
public class RestrictionPolicy {
    private boolean airplaneModeAllowed = true;
    private boolean usbDebuggingEnabled = true;
    private boolean factoryResetAllowed = true;
    private boolean settingsChangesAllowed = true;
    private boolean vpnAllowed = true;
    private boolean firmwareRecoveryAllowed = true;
    private boolean shareListAllowed = true;
    private boolean safeModeAllowed = true;

    /**
     * Every setter here records the value and returns true, without the permission check that Knox
     * makes.
     */
    public synchronized boolean allowAirplaneMode(boolean allow) {
        airplaneModeAllowed = allow;
        return true;
    }

    public synchronized boolean isAirplaneModeAllowed() {
        return airplaneModeAllowed;
    }

    public synchronized boolean setUsbDebuggingEnabled(boolean enable) {
        usbDebuggingEnabled = enable;
        return true;
    }

    public synchronized boolean isUsbDebuggingEnabled() {
        return usbDebuggingEnabled;
    }

    public synchronized boolean allowFactoryReset(boolean allow) {
        factoryResetAllowed = allow;
        return true;
    }

    public synchronized boolean isFactoryResetAllowed() {
        return factoryResetAllowed;
    }

    public synchronized boolean allowSettingsChanges(boolean allow) {
        settingsChangesAllowed = allow;
        return true;
    }

    /**
     * showMsg is ignored here; in Knox, true also shows the user a message when the policy
     * disallows settings changes.
     */
    public synchronized boolean isSettingsChangesAllowed(boolean showMsg) {
        return settingsChangesAllowed;
    }

    public synchronized boolean allowVpn(boolean allow) {
        vpnAllowed = allow;
        return true;
    }

    public synchronized boolean isVpnAllowed() {
        return vpnAllowed;
    }

    public synchronized boolean allowFirmwareRecovery(boolean allow) {
        firmwareRecoveryAllowed = allow;
        return true;
    }

    public synchronized boolean isFirmwareRecoveryAllowed(boolean showMsg) {
        return firmwareRecoveryAllowed;
    }

    public synchronized boolean allowShareList(boolean allow) {
        shareListAllowed = allow;
        return true;
    }

    public synchronized boolean isShareListAllowed() {
        return shareListAllowed;
    }

    public synchronized boolean allowSafeMode(boolean allow) {
        safeModeAllowed = allow;
        return true;
    }

    public synchronized boolean isSafeModeAllowed() {
        return safeModeAllowed;
    }
}
