/*
 * Stand-in for the Samsung Knox device-management SDK, which is not available here.
 */
package com.samsung.android.knox.location;

/**
 * GPS policy. startGPS records the requested GPS state; it is refused while state changes are
 * locked by setGPSStateChangeAllowed(false).
 */
public class LocationPolicy {
    private boolean gpsOn;
    private boolean gpsStateChangeAllowed = true;

    public synchronized boolean startGPS(boolean start) {
        if (!gpsStateChangeAllowed) return false;
        // The SDK turns GPS on or off on the device; this stub only records the flag.
        gpsOn = start;
        return true;
    }

    public synchronized boolean isGPSOn() {
        return gpsOn;
    }

    public synchronized boolean setGPSStateChangeAllowed(boolean allow) {
        gpsStateChangeAllowed = allow;
        return true;
    }

    public synchronized boolean isGPSStateChangeAllowed() {
        return gpsStateChangeAllowed;
    }
}
