/*
 * Asks the package manager for the maps app's package info. A successful lookup means the app is
 * installed, and the not-found exception means it is not.
 */
package app.ui;

import android.content.Context;
import android.content.pm.PackageManager;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;

/**
 * Checks what the device offers for navigation: whether Google Maps is installed, to which
 * routes are handed when the embedded map cannot take them.
 */
public final class DeviceCheck {

    public static final String GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps";

    public static boolean isGoogleMapsInstalled() {
        Context context = AtraxKT.appContext;
        // Without an application context there is no package manager to ask, so the app is
        // reported as absent.
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(GOOGLE_MAPS_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
