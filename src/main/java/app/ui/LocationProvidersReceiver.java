/*
 * Starts or stops location tracking in the foreground service it was built with, in response to
 * location-provider change broadcasts.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

public final class LocationProvidersReceiver
extends BroadcastReceiver {
    public final Foreground_Service service;

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Any other action does nothing.
        if ("android.location.PROVIDERS_CHANGED".equals(intent.getAction())) {
            LocationManager systemService = (LocationManager)context.getSystemService("location");
            // Tracking starts only when the location service exists and GPS is enabled. Otherwise
            // updates stop, but only if the service already has a location manager, so nothing
            // happens when none exists yet.
            if (systemService != null && systemService.isProviderEnabled("gps")) {
                this.service.startLocationTracking();
            } else if (this.service.locationManager != null) {
                this.service.locationManager.stopUpdates();
            }
        }
    }

    public LocationProvidersReceiver(Foreground_Service foreground_Service) {
        this.service = foreground_Service;
    }
}
