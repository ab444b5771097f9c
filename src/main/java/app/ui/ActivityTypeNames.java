/*
 * Maps an activity-recognition type code to a fixed text label for display or logging. A single
 * static switch does the mapping and keeps no state.
 */
package app.ui;

import com.google.android.gms.location.DetectedActivity;

/**
 * Names of the activity types reported by activity recognition ({@link DetectedActivity}).
 */
public final class ActivityTypeNames {

    public static String getName(int type) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE: return "IN_VEHICLE";
            case DetectedActivity.ON_BICYCLE: return "ON_BICYCLE";
            case DetectedActivity.ON_FOOT: return "ON_FOOT";
            case DetectedActivity.STILL: return "STILL";
            case DetectedActivity.UNKNOWN: return "UNKNOWN";
            case DetectedActivity.TILTING: return "TILTING";
            case DetectedActivity.WALKING: return "WALKING";
            case DetectedActivity.RUNNING: return "RUNNING";
            // A code outside the listed constants still gets a label: type 42 returns
            // "UNKNOWN_TYPE_42", so the method never returns null.
            default: return "UNKNOWN_TYPE_" + type;
        }
    }
}
