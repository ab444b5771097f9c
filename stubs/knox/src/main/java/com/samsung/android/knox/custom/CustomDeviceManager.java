/*
 * Stand-in for the Samsung Knox device-management SDK, which is not available here.
 */
package com.samsung.android.knox.custom;

/** Entry point of the custom (system and settings) API; one instance per process. */
public class CustomDeviceManager {
    public static final int SUCCESS = 0;
    public static final int ERROR_INVALID_VALUE = -6;

    private static CustomDeviceManager instance;
    private final SystemManager systemManager = new SystemManager();
    private final SettingsManager settingsManager = new SettingsManager();

    private CustomDeviceManager() {
    }

    public static synchronized CustomDeviceManager getInstance() {
        if (instance == null) {
            instance = new CustomDeviceManager();
        }
        return instance;
    }

    public SystemManager getSystemManager() {
        return systemManager;
    }

    public SettingsManager getSettingsManager() {
        return settingsManager;
    }
}
