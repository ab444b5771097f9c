/*
 * Stand-in for the Samsung Knox device-management SDK, which is not available here.
 */
package com.samsung.android.knox.application;

import android.content.Context;
import android.content.pm.PackageManager;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Application management. Records the app states, home shortcuts, uninstall locks and
 * battery-optimisation exceptions set through it. Knox permissions come with an active licence,
 * so applyRuntimePermissions refuses them while none is active; there is no package installer
 * behind this stand-in, so installApplication always fails.
 */
public class ApplicationPolicy {

    public static final int ERROR_NONE = 0;
    public static final int ERROR_UNKNOWN = -1;
    public static final int PERMISSION_POLICY_STATE_GRANT = 1;

    private final Context context;
    private boolean androidBrowserEnabled = true;
    private boolean youTubeEnabled = true;
    private boolean androidMarketEnabled = true;
    private boolean voiceDialerEnabled = true;
    private final Set<String> uninstallationDisabled = new HashSet<>();
    private final Set<String> batteryOptimizationWhiteList = new HashSet<>();
    private final Map<String, Boolean> applicationStates = new HashMap<>();
    private final Set<String> homeShortcuts = new HashSet<>();
    private final Map<String, Set<String>> grantedPermissions = new HashMap<>();

    public ApplicationPolicy(Context context) {
        this.context = context;
    }

    private boolean isInstalled(String packageName) {
        if (packageName == null) return false;
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public synchronized boolean disableAndroidBrowser() {
        // The SDK disables the stock browser on the device; this stub only records the flag, and
        // the same holds for the YouTube, market and voice dialer setters below.
        androidBrowserEnabled = false;
        return true;
    }

    public synchronized boolean enableAndroidBrowser() {
        androidBrowserEnabled = true;
        return true;
    }

    public synchronized boolean getAndroidBrowserState() {
        return androidBrowserEnabled;
    }

    public synchronized boolean disableYouTube() {
        youTubeEnabled = false;
        return true;
    }

    public synchronized boolean enableYouTube() {
        youTubeEnabled = true;
        return true;
    }

    public synchronized boolean getYouTubeState() {
        return youTubeEnabled;
    }

    public synchronized boolean disableAndroidMarket() {
        androidMarketEnabled = false;
        return true;
    }

    public synchronized boolean enableAndroidMarket() {
        androidMarketEnabled = true;
        return true;
    }

    public synchronized boolean isAndroidMarketEnabled() {
        return androidMarketEnabled;
    }

    public synchronized boolean disableVoiceDialer() {
        voiceDialerEnabled = false;
        return true;
    }

    public synchronized boolean enableVoiceDialer() {
        voiceDialerEnabled = true;
        return true;
    }

    public synchronized boolean isVoiceDialerEnabled() {
        return voiceDialerEnabled;
    }

    public synchronized void setApplicationUninstallationDisabled(String packageName) {
        // The SDK blocks uninstalling the package on the device; this stub only records the name.
        uninstallationDisabled.add(packageName);
    }

    public synchronized void setApplicationUninstallationEnabled(String packageName) {
        uninstallationDisabled.remove(packageName);
    }

    public synchronized boolean getApplicationUninstallationEnabled(String packageName) {
        return !uninstallationDisabled.contains(packageName);
    }

    /** Adds an installed package to the list; a package that is not installed gives ERROR_UNKNOWN. */
    public synchronized int addPackageToBatteryOptimizationWhiteList(AppIdentity appIdentity) {
        if (appIdentity == null || !isInstalled(appIdentity.getPackageName())) return ERROR_UNKNOWN;
        batteryOptimizationWhiteList.add(appIdentity.getPackageName());
        return ERROR_NONE;
    }

    public synchronized List<String> getPackagesFromBatteryOptimizationWhiteList() {
        return new ArrayList<>(batteryOptimizationWhiteList);
    }

    /**
     * Sets the state of each installed package in the list and returns the packages whose state
     * was set; packages that are not installed are left out.
     */
    public synchronized String[] setApplicationStateList(String[] packageNames, boolean enable) {
        if (packageNames == null) return null;
        List<String> changed = new ArrayList<>();
        for (String packageName : packageNames) {
            if (isInstalled(packageName)) {
                applicationStates.put(packageName, enable);
                changed.add(packageName);
            }
        }
        return changed.toArray(new String[0]);
    }

    /** True unless the package was disabled through setApplicationStateList. */
    public synchronized boolean getApplicationStateEnabled(String packageName) {
        Boolean state = applicationStates.get(packageName);
        return state == null || state;
    }

    public synchronized boolean addHomeShortcut(String packageName, String homePackageName) {
        if (!isInstalled(packageName)) return false;
        // homePackageName is ignored here, while the SDK places the shortcut on that launcher;
        // this stub only records the package.
        homeShortcuts.add(packageName);
        return true;
    }

    public synchronized boolean deleteHomeShortcut(String packageName, String homePackageName) {
        return homeShortcuts.remove(packageName);
    }

    /**
     * Grants or revokes runtime permissions of an installed package. Knox permissions are granted
     * only while a Knox licence is active, which in this stand-in never happens.
     */
    public synchronized int applyRuntimePermissions(AppIdentity appIdentity, List<String> permissions, int permState) {
        if (appIdentity == null || permissions == null || !isInstalled(appIdentity.getPackageName())) return ERROR_UNKNOWN;
        if (permState == PERMISSION_POLICY_STATE_GRANT && !KnoxEnterpriseLicenseManager.isLicenseActive()) {
            for (String permission : permissions) {
                if (permission.startsWith("com.samsung.android.knox.permission.") || permission.startsWith("android.permission.sec.")) {
                    return ERROR_UNKNOWN;
                }
            }
        }
        Set<String> granted = grantedPermissions.get(appIdentity.getPackageName());
        if (granted == null) {
            granted = new HashSet<>();
            grantedPermissions.put(appIdentity.getPackageName(), granted);
        }
        // The SDK grants or revokes the permissions through the system; this stub only records
        // them per package.
        if (permState == PERMISSION_POLICY_STATE_GRANT) granted.addAll(permissions);
        else granted.removeAll(permissions);
        return ERROR_NONE;
    }

    /** There is no package installer behind this stand-in, so nothing is installed. */
    public boolean installApplication(String apkFilePath, boolean installOnSDCard) {
        // Both arguments are ignored, while the SDK installs the APK at apkFilePath silently.
        return false;
    }
}
