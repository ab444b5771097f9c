/*
 * Stand-in for the Samsung Knox device-management SDK, which is not available here.
 */
package com.samsung.android.knox.custom;

/** Device settings; each setter records the value and answers CustomDeviceManager.SUCCESS. */
public class SettingsManager {
    public static final int OFF = 0;
    public static final int ON = 1;

    private boolean mobileDataOn;
    private boolean mobileDataRoamingOn;
    private boolean adbOn;
    private int flightModeState = OFF;

    public synchronized int setMobileDataState(boolean on) {
        // The SDK switches mobile data on the device; this stub only records the flag, and the
        // same holds for the roaming, ADB and flight mode setters here.
        mobileDataOn = on;
        return CustomDeviceManager.SUCCESS;
    }

    public synchronized boolean getMobileDataState() {
        return mobileDataOn;
    }

    public synchronized int setMobileDataRoamingState(boolean on) {
        mobileDataRoamingOn = on;
        return CustomDeviceManager.SUCCESS;
    }

    public synchronized boolean getMobileDataRoamingState() {
        return mobileDataRoamingOn;
    }

    public synchronized int setAdbState(boolean on) {
        adbOn = on;
        return CustomDeviceManager.SUCCESS;
    }

    public synchronized boolean getAdbState() {
        return adbOn;
    }

    /** Accepts OFF or ON; any other value gives ERROR_INVALID_VALUE and changes nothing. */
    public synchronized int setFlightModeState(int state) {
        if (state != OFF && state != ON) return CustomDeviceManager.ERROR_INVALID_VALUE;
        flightModeState = state;
        return CustomDeviceManager.SUCCESS;
    }

    public synchronized int getFlightModeState() {
        return flightModeState;
    }
}
