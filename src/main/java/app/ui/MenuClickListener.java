/*
 * Handles menu and toolbar-button clicks for the main activity. Id 0 closes the drawers and asks
 * to confirm closing the app, and id 1 shows the messages entry. Any other id hides the keyboard
 * and acts on the toolbar button's icon tag: it either toggles the start drawer or returns to the
 * menu fragment.
 */
package app.ui;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;

public final class MenuClickListener implements View.OnClickListener {
    public final int menuId;
    public final Main_Activity activity;

    @Override
    public final void onClick(View view) {
        switch (menuId) {
            case 0:
                activity.drawerLayout.closeDrawers();
                activity.confirmCloseApp();
                break;
            case 1:
                activity.showMessage("MENU_ID_MESSAGES");
                break;
            default:
                // The unboxing cast needs the button's tag to be an Integer drawable id, so a null
                // or non-Integer tag throws here.
                int tag = (Integer) activity.menuButton.getTag();
                activity.logger.hideKeyboardFor(activity);
                if (tag == R.drawable.ic_menu_drawer) {
                    // 8388611 = Gravity.START: toggle the start drawer
                    DrawerLayout drawerLayout = activity.drawerLayout;
                    // An open start drawer is closed, otherwise it is opened; a missing start drawer
                    // makes closeDrawer/openDrawer throw IllegalArgumentException.
                    if (drawerLayout.isDrawerOpen(8388611)) {
                        drawerLayout.closeDrawer(8388611);
                    } else {
                        drawerLayout.openDrawer(8388611);
                    }
                } else if (tag == R.drawable.ic_arrow_back && ("ID_TACHO_DRIVER_DETAILS".equals(Main_Activity.currentMenuId) || "STATUS_MENU".equals(Main_Activity.currentMenuId))) {
                    // The back arrow only returns to the menu from the driver-details or status
                    // screens, using the pending device id; on any other screen the click does
                    // nothing.
                    activity.showMenuFragment(Main_Activity.pendingDeviceId, null);
                }
                break;
        }
    }

    public MenuClickListener(Main_Activity activity, int menuId) {
        this.menuId = menuId;
        this.activity = activity;
    }
}
