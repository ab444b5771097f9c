/*
 * Stand-in for the Samsung Knox device-management SDK, which is not available here. There is no
 * licence server behind it: every activation is refused.
 */
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

/**
 * Knox licence activation. The result arrives, as with the SDK, in an ACTION_LICENSE_STATUS
 * broadcast to the calling package. This stand-in knows no valid key and cannot reach a licence
 * server, so the broadcast it sends always carries an error code and no licence becomes active.
 */
public class KnoxEnterpriseLicenseManager {

    public static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.LICENSE_STATUS";
    public static final String EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE";
    public static final int ERROR_NONE = 0;
    public static final int ERROR_INVALID_LICENSE = 201;
    /** Result recorded before any activation was tried. */
    private static final int NOT_ACTIVATED = -1;

    private static KnoxEnterpriseLicenseManager instance;
    private static int lastResult = NOT_ACTIVATED;

    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static synchronized KnoxEnterpriseLicenseManager getInstance(Context context) {
        if (instance == null) {
            instance = new KnoxEnterpriseLicenseManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * Refuses the key: records the refusal and broadcasts ACTION_LICENSE_STATUS with
     * ERROR_INVALID_LICENSE to this package.
     */
    public void activateLicense(String licenseKey) {
        synchronized (KnoxEnterpriseLicenseManager.class) {
            // licenseKey is never read; the SDK checks it with the Knox licence server and can
            // answer ERROR_NONE, which this stub never records.
            lastResult = ERROR_INVALID_LICENSE;
        }
        Intent result = new Intent(ACTION_LICENSE_STATUS);
        result.setPackage(context.getPackageName());
        result.putExtra(EXTRA_LICENSE_ERROR_CODE, ERROR_INVALID_LICENSE);
        context.sendBroadcast(result);
    }

    /** True only after an activation answered ERROR_NONE, which this stand-in never does. */
    public static synchronized boolean isLicenseActive() {
        return lastResult == ERROR_NONE;
    }
}
