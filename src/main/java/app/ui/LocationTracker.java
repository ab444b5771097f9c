/*
 * Tracks the device position through the fused location provider and uses activity recognition
 * results to decide which fixes to keep. The static checks let callers test Play services, GPS and
 * permissions before calling startLocationUpdates, which registers both location and activity
 * updates. Each LocationResult goes to LocationResultCallback, which keeps the best fix in
 * bestLocation and raises newLocationAvailable. Callers poll isNewLocationAvailable and read the
 * fix with consumeBestLocation, which clears the flag. stopUpdates removes both registrations.
 */
package app.ui;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import pl.renrovel.jatrax_kt_mobile.services.ActivityRecognitionService;

public final class LocationTracker
{
    /**
     * Number of results counted before the callback re-registers location updates once; the sixth
     * result triggers that restart.
     */
    private static final int TIME_TOLERANCE_BEFORE_RESTART = 5;

    public final Context context;
    public FusedLocationProviderClient locationClient;
    public LocationCallback locationCallback;
    public ActivityRecognitionClient activityClient;
    public LocationRequest locationRequest;

    public boolean activityUpdatesRegistered;
    /**
     * Last fix handled by the callback, accepted or not; every later fix is compared against it.
     */
    public Location previousLocation;
    public Location bestLocation;
    public boolean bestLocationFound;
    /**
     * Set by the callback when bestLocation changes and cleared by consumeBestLocation, so each
     * fix is reported once.
     */
    public boolean newLocationAvailable;
    /**
     * Zero until setIntervalMillis is called; while zero, the restart keeps its own 50000/40000
     * intervals.
     */
    public long intervalMillis;
    public int attempts;
    public boolean restartAttempted;

    public static int getPlayServicesStatus(Context context)
    {
        // Returns the GoogleApiAvailability status code, which callers compare with the success
        // constant.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    public static boolean isGpsEnabled(Context context)
    {
        // Returns false both when the service is missing and when the GPS provider check throws;
        // each case is logged.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean result = false;

        if (locationManager != null) {
            try {
                result = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (IllegalArgumentException e) {
                LogFiles.logMessage("(isGPSEnabled:isProviderEnabled)", e);
            }
        } else {
            LogFiles.logMessage("(isGPSEnabled:locationManager == null)", null);
        }

        return result;
    }

    // Returns true when fine location access is not granted (and, on Android 10+, background access neither).
    public static boolean lacksLocationPermission(Context context)
    {
        // Before Android 10 this stays true, so the result depends only on fine location.
        boolean backgroundLocationPermissionNeeded = true;

        if (Build.VERSION.SDK_INT >= 29) {
            backgroundLocationPermissionNeeded = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED;
        }

        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && backgroundLocationPermissionNeeded;
    }

    public static boolean hasGpsFeature(Context context)
    {
        // Reports GPS hardware only; isGpsEnabled reports whether the provider is switched on.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    public LocationTracker(Context context)
    {
        this.context = context;
    }

    public synchronized void startLocationUpdates()
    {
        // Skips setup when fine location is not granted.
        if (lacksLocationPermission(context)) {
            return;
        }

        // A fresh client, request and callback are built on each call, replacing any earlier ones.
        locationClient = LocationServices.getFusedLocationProviderClient(context);
        locationRequest = new LocationRequest();
        locationRequest.setInterval(5000);
        locationRequest.setSmallestDisplacement(0.0f);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationCallback = new LocationResultCallback();
        requestActivityUpdates();
        // Callbacks arrive on the looper of the thread that calls this method.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }

    public final void stopUpdates()
    {
        if (locationClient != null && locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }

        // With the client cleared, the callback's restart branch skips re-registration.
        locationClient = null;

        if (activityClient != null && activityUpdatesRegistered) {
            // The PendingIntent is built the same way as in requestActivityUpdates, with request
            // code 0 and the same service intent, so it matches the registered one.
            activityClient.removeActivityUpdates(PendingIntent.getService(context, 0,
                    new Intent(context, ActivityRecognitionService.class), PendingIntent.FLAG_UPDATE_CURRENT));

            activityUpdatesRegistered = false;
        }
    }

    public final void requestActivityUpdates()
    {
        activityClient = ActivityRecognition.getClient(context);
        // Asks for activity detection about every 40000 ms; results go to
        // ActivityRecognitionService through the PendingIntent.
        Task<Void> task = activityClient.requestActivityUpdates(40000L,
                PendingIntent.getService(context, 0,
                        new Intent(context, ActivityRecognitionService.class), PendingIntent.FLAG_UPDATE_CURRENT));
        // Success and failure are both handed to a SyncCompletionListener that holds this tracker.
        task.addOnSuccessListener(new SyncCompletionListener(this));
        task.addOnFailureListener(new SyncCompletionListener(this));
    }

    public final Location consumeBestLocation()
    {
        newLocationAvailable = false;
        return bestLocation;
    }

    public final boolean isNewLocationAvailable()
    {
        return newLocationAvailable;
    }

    public final void setIntervalMillis(long intervalMillis)
    {
        // Stored so that a later restart in the callback can apply it again.
        this.intervalMillis = intervalMillis;

        if (locationRequest != null) {
            locationRequest.setInterval(intervalMillis);
            locationRequest.setFastestInterval(intervalMillis);
        }
    }

    public final class LocationResultCallback extends LocationCallback
    {
        @Override
        public final void onLocationResult(LocationResult result)
        {
            if (result == null) {
                return;
            }

            // With a limit of 5, results one to five only count up; the sixth finds attempts at 5
            // and restarts once.
            if (attempts < TIME_TOLERANCE_BEFORE_RESTART) {
                ++attempts;
            }
            else if (!restartAttempted) {
                restartAttempted = true;

                if (lacksLocationPermission(context)) {
                    return;
                }

                if (locationClient != null &&
                    locationCallback != null) {
                    // The old callback is removed before a new one replaces it, so results are not
                    // delivered twice.
                    locationClient.removeLocationUpdates(locationCallback);
                    locationCallback = new LocationResultCallback();
                    locationRequest = new LocationRequest();
                    locationRequest.setInterval(50000);
                    locationRequest.setSmallestDisplacement(0.0f);
                    locationRequest.setFastestInterval(40000);
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    // This overwrites the 50000/40000 values just set with intervalMillis when
                    // setIntervalMillis was called earlier.
                    if (intervalMillis > 0) {
                        setIntervalMillis(intervalMillis);
                    }
                    locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                }
            }

            Location recentLocation = null;
            long bestDate = (long) 0;

            // Picks the fix with the largest timestamp; a timestamp of 0 is never chosen, and a
            // tie keeps the earlier entry.
            for (Location location : result.getLocations()) {
                if (location.getTime() > bestDate) {
                    recentLocation = location;
                    bestDate = location.getTime();
                }
            }

            if (recentLocation == null) {
                return;
            }

            Location newLocation = null;

            if (previousLocation != null) {
                // STILL counts only when activity updates are registered; TILTING and UNKNOWN
                // below do not need that.
                if (activityUpdatesRegistered &&
                    ActivityRecognitionService.activityType == DetectedActivity.STILL) {
                    // Keeps the new time and accuracy but pins the coordinates to the previous
                    // fix, so an idle device does not drift.
                    recentLocation.setLongitude(previousLocation.getLongitude());
                    recentLocation.setLatitude(previousLocation.getLatitude());
                    newLocation = recentLocation;
                }
                else if (ActivityRecognitionService.activityType == DetectedActivity.TILTING ||
                         ActivityRecognitionService.activityType == DetectedActivity.UNKNOWN) {
                    recentLocation.setLongitude(previousLocation.getLongitude());
                    recentLocation.setLatitude(previousLocation.getLatitude());
                    newLocation = recentLocation;
                }
                else {
                    // Both timestamps go through toServerTime before subtraction, and a gap beyond
                    // 120000 either way decides the case on its own.
                    long time = JsonHelper.InstanceHolder.instance.toServerTime(recentLocation.getTime()) -
                                JsonHelper.InstanceHolder.instance.toServerTime(previousLocation.getTime());
                    boolean significantlyNewer = time > 120000;
                    boolean significantlyOlder = time < -120000;
                    boolean newer = time > 0;

                    if (significantlyNewer) {
                        newLocation = recentLocation;
                    }
                    else if (!significantlyOlder) {
                        // The accuracy difference is cut to an int, so 12.7 against 12.2 gives 0,
                        // which counts as neither better nor worse.
                        int accuracy = (int) (recentLocation.getAccuracy() - previousLocation.getAccuracy());
                        boolean significantlyLessAccurate = accuracy > 0;
                        boolean moreAccurate = accuracy < 0;
                        boolean veryLessAccurate = accuracy > 50;
                        String provider = recentLocation.getProvider();
                        String previousProvider = previousLocation.getProvider();
                        boolean fromSameProvider = provider == null ? previousProvider == null : provider.equals(previousProvider);

                        // Examples for a newer fix: 40 against 20 gives 20, which is accepted only
                        // from the same provider; 80 against 20 gives 60, which is rejected.
                        if (moreAccurate ||
                            newer && !significantlyLessAccurate ||
                            newer && !veryLessAccurate && fromSameProvider) {
                            newLocation = recentLocation;
                        }
                    }
                }
            }
            else {
                newLocation = recentLocation;
            }

            // If the fix is rejected, bestLocation keeps its old value; the fix is taken anyway
            // only when no best location was ever stored.
            if (newLocation != null || !bestLocationFound) {
                bestLocationFound = true;
                if (newLocation != null) {
                    recentLocation = newLocation;
                }
                bestLocation = recentLocation;
                newLocationAvailable = true;
            }

            // Updated even for rejected fixes, so the next comparison uses the latest fix, not the
            // best one.
            previousLocation = recentLocation;
        }

        public LocationResultCallback()
        {
        }
    }
}
