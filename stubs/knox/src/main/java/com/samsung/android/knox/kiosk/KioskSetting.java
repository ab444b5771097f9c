/*
 * Stand-in for the Samsung Knox device-management SDK, which is not available here.
 */
package com.samsung.android.knox.kiosk;

import java.util.List;

/** Options for entering or leaving kiosk mode; true allows or shows the item. */
public class KioskSetting {
    public boolean settingsChanges;
    public boolean homeKey;
    public boolean airCommand;
    public boolean airView;
    public List<Integer> hardwareKey;
    public boolean multiWindow;
    public boolean smartClip;
    public boolean clearAllNotifications;
    public boolean navigationBar;
    public boolean statusBar;
    public boolean statusBarExpansion;
    public boolean systemBar;
    public boolean wipeRecentTasks;
    public boolean taskManager;
}
