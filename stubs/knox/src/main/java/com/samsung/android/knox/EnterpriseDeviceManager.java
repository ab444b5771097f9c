/*
 * Stand-in for the Samsung Knox device-management SDK, which is not available here. It keeps only
 * what this app calls; every policy object records what the app sets and answers from that record.
 */
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.multiuser.MultiUserManager;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.restriction.RoamingPolicy;

/**
 * Entry point of the device-management API. One instance per process, so the policy state set
 * through it survives later getInstance calls.
 */
public class EnterpriseDeviceManager {

    /** The SDK API level this stand-in answers for. */
    public static final int STAND_IN_API_LEVEL = 33;

    private static EnterpriseDeviceManager instance;
    /** Application context of the first caller; the custom managers read system settings with it. */
    private static Context appContext;

    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private final PhoneRestrictionPolicy phoneRestrictionPolicy = new PhoneRestrictionPolicy();
    private final ApplicationPolicy applicationPolicy;
    private final LocationPolicy locationPolicy = new LocationPolicy();
    private final RoamingPolicy roamingPolicy = new RoamingPolicy();
    private final MultiUserManager multiUserManager = new MultiUserManager();
    private final KioskMode kioskMode;
    private final Firewall firewall = new Firewall();
    private boolean adminRemovable = true;

    private EnterpriseDeviceManager(Context context) {
        this.applicationPolicy = new ApplicationPolicy(context);
        this.kioskMode = new KioskMode(context);
    }

    public static synchronized EnterpriseDeviceManager getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            appContext = app;
            instance = new EnterpriseDeviceManager(app);
        }
        return instance;
    }

    /** Application context recorded by the first getInstance call, or null before it. */
    public static Context getRecordedContext() {
        return appContext;
    }

    /**
     * The SDK reports the Knox API level the device supports; this stub always answers the fixed
     * STAND_IN_API_LEVEL, whatever the device.
     */
    public static int getAPILevel() {
        return STAND_IN_API_LEVEL;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }

    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() {
        return phoneRestrictionPolicy;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    public LocationPolicy getLocationPolicy() {
        return locationPolicy;
    }

    public RoamingPolicy getRoamingPolicy() {
        return roamingPolicy;
    }

    public MultiUserManager getMultiUserManager() {
        return multiUserManager;
    }

    public KioskMode getKioskMode() {
        return kioskMode;
    }

    public Firewall getFirewall() {
        return firewall;
    }

    /** Records whether the device admin of this app may be removed by the user. */
    public synchronized boolean setAdminRemovable(boolean removable) {
        // The SDK changes whether the user can deactivate the admin; this stub only stores the
        // flag and always answers true.
        adminRemovable = removable;
        return true;
    }

    public synchronized boolean getAdminRemovable() {
        return adminRemovable;
    }
}
