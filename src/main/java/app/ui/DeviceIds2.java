/*
 * Builds a set of device identifiers and one deterministic identifier string derived from them.
 * getDeviceInfo gathers an IMEI-like value, the hardware serial and the Settings.Secure
 * ANDROID_ID. It picks the first usable one in that order, prefixes it with a source tag and
 * hashes it into a name-based UUID. getDeviceId wraps that call and returns the preferred value of
 * the resulting DeviceIds.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public final class DeviceIds2 {
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public final DeviceIds getDeviceInfo(Context appContext) {
        String srl = null;
        String imei;

        if (appContext != null) {
            final TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

            // On API 26+ the IMEI lookup falls back first to the serial and then to ANDROID_ID; a
            // SecurityException from a missing permission is swallowed so each fallback still
            // runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (telephonyManager == null) {
                    imei = null;
                } else {
                    imei = null;
                    try {
                        imei = telephonyManager.getImei();
                    } catch (SecurityException e) {
                        // permission missing, fall back below
                    }

                    if (imei == null || imei.isEmpty()) {
                        try {
                            imei = Build.getSerial();
                        } catch (SecurityException e) {
                            // permission missing, fall back below
                        }

                        // a readable serial is used later on its own, so the IMEI is marked unknown
                        if (imei != null && !imei.isEmpty() && !"unknown".equals(imei.toLowerCase())) {
                            imei = "unknown";
                        } else {
                            // When the serial is unreadable, ANDROID_ID lands in imei, so the key
                            // later becomes "dev_imei#" plus that id rather than "android_id#"
                            // plus it.
                            imei = Settings.Secure.getString(
                                    appContext.getContentResolver(),
                                    Settings.Secure.ANDROID_ID
                            );
                        }
                    }
                }
            } else if (telephonyManager != null) {
                @SuppressWarnings("deprecation") String id = telephonyManager.getDeviceId();
                imei = id;
            } else {
                // Empty string rather than null; both fail the non-empty test when the key source
                // is chosen.
                imei = "";
            }
        } else {
            imei = "";
        }

        // The serial is read again independently of the IMEI branch, so srl is set even when an
        // IMEI was found; before API 26 the deprecated Build.SERIAL field is read with no call
        // that can throw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                srl = Build.getSerial();
            } catch (SecurityException e) {
                // permission missing, serial stays null
            }
        } else {
            @SuppressWarnings("deprecation") String serial = Build.SERIAL;
            srl = serial;
        }

        String ani;
        if (appContext != null) {
            ani = Settings.Secure.getString(
                    appContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );
        } else {
            ani = "";
        }

        StringBuilder secId;

        // Unlike the lowercase test above, these checks compare with "unknown" case-sensitively.
        // Example: imei "unknown" and serial "ABC123" give the key "dev_serial#ABC123".
        if (imei != null && !imei.isEmpty() && imei.compareTo("unknown") != 0) {
            secId = StringUtils.newStringBuilder("dev_imei#").append(imei);
        } else if (srl != null && !srl.isEmpty() && srl.compareTo("unknown") != 0) {
            secId = StringUtils.newStringBuilder("dev_serial#").append(srl);
        } else {
            // The fourth DeviceIds value is empty and no UUID is computed only when all three
            // sources fail.
            if (ani == null || ani.isEmpty()) {
                // no identifier available at all
                return new DeviceIds(imei, srl, ani, "");
            }
            secId = StringUtils.newStringBuilder("android_id#").append(ani);
        }

        String key = secId.toString();
        // nameUUIDFromBytes yields a version-3, MD5-based UUID, so the same key always gives the
        // same UUID string; getBytes uses the platform default charset.
        return new DeviceIds(imei, srl, ani, UUID.nameUUIDFromBytes(key.getBytes()).toString());
    }

    /**
     * Calls getDeviceInfo afresh each time, re-reading every source, and returns the DeviceIds
     * preferred value.
     */
    public final String getDeviceId(Context appContext) {
        final DeviceIds nonce = getDeviceInfo(appContext);
        return nonce.getPreferredId();
    }

}
