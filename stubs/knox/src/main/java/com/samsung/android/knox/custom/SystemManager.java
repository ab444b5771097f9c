/*
 * Stand-in for the Samsung Knox device-management SDK, which is not available here.
 */
package com.samsung.android.knox.custom;

import android.content.Context;
import android.provider.Settings;

import com.samsung.android.knox.EnterpriseDeviceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * System settings: quick panel, SIM unlock, screen timeout. Setters record the value and answer
 * CustomDeviceManager.SUCCESS, or ERROR_INVALID_VALUE for a value outside the accepted range.
 */
public class SystemManager {
    /** Button flags accepted by setQuickPanelButtons. */
    public static final int QUICK_PANEL_BUTTONS_ALL = 0x07;

    private int quickPanelEditMode = 1;
    private List<Integer> quickPanelItems = new ArrayList<>();
    private int quickPanelButtons = QUICK_PANEL_BUTTONS_ALL;
    private String unlockSimPin;
    private boolean unlockSimOnBoot;
    /** Screen timeout in seconds; -1 until set through this manager. */
    private int screenTimeout = -1;

    public synchronized int setQuickPanelEditMode(int mode) {
        if (mode != 0 && mode != 1) return CustomDeviceManager.ERROR_INVALID_VALUE;
        quickPanelEditMode = mode;
        return CustomDeviceManager.SUCCESS;
    }

    public synchronized int getQuickPanelEditMode() {
        return quickPanelEditMode;
    }

    public synchronized int setQuickPanelItems(List<Integer> items) {
        if (items == null) return CustomDeviceManager.ERROR_INVALID_VALUE;
        // The SDK applies the quick panel settings to the device; this stub only stores them, as
        // its other setters here do.
        quickPanelItems = new ArrayList<>(items);
        return CustomDeviceManager.SUCCESS;
    }

    public synchronized List<Integer> getQuickPanelItems() {
        return new ArrayList<>(quickPanelItems);
    }

    public synchronized int setQuickPanelButtons(int buttons) {
        if ((buttons & ~QUICK_PANEL_BUTTONS_ALL) != 0) return CustomDeviceManager.ERROR_INVALID_VALUE;
        quickPanelButtons = buttons;
        return CustomDeviceManager.SUCCESS;
    }

    public synchronized int getQuickPanelButtons() {
        return quickPanelButtons;
    }

    /** A SIM PIN has 4 to 8 digits; anything else is refused. */
    public synchronized int setUnlockSimPin(String pin) {
        if (pin == null || !pin.matches("\\d{4,8}")) return CustomDeviceManager.ERROR_INVALID_VALUE;
        // The SDK uses the stored PIN to unlock the SIM at boot; this stub only keeps it.
        unlockSimPin = pin;
        return CustomDeviceManager.SUCCESS;
    }

    public synchronized int setUnlockSimOnBootState(boolean unlock) {
        unlockSimOnBoot = unlock;
        return CustomDeviceManager.SUCCESS;
    }

    public synchronized boolean getUnlockSimOnBootState() {
        return unlockSimOnBoot && unlockSimPin != null;
    }

    public synchronized int setScreenTimeout(int seconds) {
        if (seconds <= 0) return CustomDeviceManager.ERROR_INVALID_VALUE;
        // The SDK sets the device screen timeout; this stub only records it, so the system setting
        // read by getScreenTimeout stays unchanged.
        screenTimeout = seconds;
        return CustomDeviceManager.SUCCESS;
    }

    /**
     * The timeout set through this manager, in seconds; before one is set, the system setting.
     * Without a recorded context or that setting the call is unsupported.
     */
    public synchronized int getScreenTimeout() {
        if (screenTimeout > 0) return screenTimeout;
        Context context = EnterpriseDeviceManager.getRecordedContext();
        if (context == null) throw new UnsupportedOperationException("screen timeout unknown");
        try {
            return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT) / 1000;
        } catch (Settings.SettingNotFoundException e) {
            throw new UnsupportedOperationException("screen timeout unknown");
        }
    }
}
