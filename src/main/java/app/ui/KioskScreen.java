/*
 * Declares the operations a kiosk screen offers: notifications, shortcut removal, window flags,
 * saving and restoring state through a Bundle, launching apps, a list of geo-tagged items, locking
 * and stopping kiosk mode, and the drawer's app list.
 */
package app.ui;

import android.os.Bundle;

import java.util.ArrayList;

public interface KioskScreen {
    void showNotification(int res, int id, int message, String operator, int level, boolean error);

    void removeShortcut(String packageName);

    void setKioskFlags(boolean actionBar, boolean closeVisible);

    void onResumeScreen();

    void restoreState(Bundle bundle);

    void launchApp(String packageName);

    void reload();

    void checkState();

    boolean isKioskActive();

    void addItem(String text, MapNavigator.GeoPoint point);

    void refreshList();

    boolean isLocked();

    void stopKiosk();

    void clearState();

    ArrayList<DrawerMenuAdapter.MenuItem2> getAppList();
}
