/*
 * Stand-in for the Samsung Knox device-management SDK, which is not available here.
 */
package com.samsung.android.knox.kiosk;

import android.content.Context;
import android.content.Intent;

/**
 * Kiosk mode. Records whether it is on and the setting it was entered or left with, and, as the
 * SDK does, reports each change in a result broadcast to the calling package.
 */
public class KioskMode {
    public static final String ACTION_ENABLE_KIOSK_MODE_RESULT = "com.samsung.android.knox.intent.action.ENABLE_KIOSK_MODE_RESULT";
    public static final String ACTION_DISABLE_KIOSK_MODE_RESULT = "com.samsung.android.knox.intent.action.DISABLE_KIOSK_MODE_RESULT";
    public static final String EXTRA_KIOSK_RESULT = "com.samsung.android.knox.intent.extra.KIOSK_RESULT";
    public static final int ERROR_NONE = 0;
    /** Result for a request that does not change the state. */
    public static final int ERROR_UNKNOWN = -2000;

    private final Context context;
    private boolean enabled;
    private KioskSetting setting;

    public KioskMode(Context context) {
        this.context = context;
    }

    private void sendResult(String action, int result) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_KIOSK_RESULT, result);
        context.sendBroadcast(intent);
    }

    public void enableKioskMode(KioskSetting kioskSetting) {
        int result;
        synchronized (this) {
            result = enabled ? ERROR_UNKNOWN : ERROR_NONE;
            if (!enabled) {
                // The SDK enters kiosk mode on the device and applies kioskSetting's restrictions;
                // this stub only stores the flag and the setting.
                enabled = true;
                setting = kioskSetting;
            }
        }
        sendResult(ACTION_ENABLE_KIOSK_MODE_RESULT, result);
    }

    public void disableKioskMode(KioskSetting kioskSetting) {
        int result;
        synchronized (this) {
            result = enabled ? ERROR_NONE : ERROR_UNKNOWN;
            if (enabled) {
                enabled = false;
                setting = kioskSetting;
            }
        }
        sendResult(ACTION_DISABLE_KIOSK_MODE_RESULT, result);
    }

    public synchronized boolean isKioskModeEnabled() {
        return enabled;
    }

    /** The setting of the last change, or null before any. */
    public synchronized KioskSetting getKioskSetting() {
        return setting;
    }
}
