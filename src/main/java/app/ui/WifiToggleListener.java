/*
 * One listener class serves two check controls, picked by mode. The target must match the mode: a
 * WifiListFragment for 0, and otherwise a boolean array with at least one cell, or the cast fails.
 */
package app.ui;

import android.widget.CompoundButton;

/**
 * Checked-change listener chosen by mode: 0 is the Wi-Fi switch of WifiListFragment and turns
 * Wi-Fi on or off; 1 stores the box's state in the first cell of a boolean array shared with a
 * dialog listener (the "don't show again" box).
 */
public final class WifiToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final Object target;
    public final int mode;

    public WifiToggleListener(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (mode) {
            case 0:
                ((WifiListFragment) target).wifiManager.setWifiEnabled(isChecked);
                break;
            // Every mode other than 0 takes this branch.
            default:
                ((boolean[]) target)[0] = isChecked;
                break;
        }
    }
}
