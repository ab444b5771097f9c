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
        // Id 0 closes the drawers, then asks to close the app; 1 shows messages; any other id
        // navigates.
        switch (menuId) {
            case 0:
                activity.drawerLayout.closeDrawers(false);
                activity.confirmCloseApp();
                break;
            case 1:
                activity.showMessage("MENU_ID_MESSAGES");
                break;
            default:
                // The menu button's tag must be a non-null Integer drawable id, or this cast
                // throws.
                int tag = (Integer) activity.menuButton.getTag();
                // The tag is read before navigating, so the branch below acts on the icon shown
                // when the user clicked.
                activity.navigationHelper.onNavigationClick(activity);
                if (tag == R.drawable.ic_menu_drawer) {
                    // 8388611 = Gravity.START: toggle the start drawer
                    DrawerLayout drawerLayout = activity.drawerLayout;
                    View findDrawerWithGravity = drawerLayout.findDrawerWithGravity(8388611);
                    // If the start drawer passes this check it is closed, otherwise opened; a
                    // missing start drawer throws IllegalArgumentException.
                    if (findDrawerWithGravity != null ? drawerLayout.PQRBRlEEEu36hyPn2WUC21e9EonBHkVvigzoZn5yEasYrP1TJacBik2Nmei5(findDrawerWithGravity) : false) {
                        DrawerLayout drawerLayout2 = activity.drawerLayout;
                        View findDrawerWithGravity2 = drawerLayout2.findDrawerWithGravity(8388611);
                        if (findDrawerWithGravity2 != null) {
                            drawerLayout2.closeDrawer(findDrawerWithGravity2);
                        } else {
                            throw new IllegalArgumentException(FileNames.newStringBuilder("No drawer view found with gravity ").append(DrawerLayout.gravityToString(8388611)).toString());
                        }
                    } else {
                        DrawerLayout drawerLayout3 = activity.drawerLayout;
                        View findDrawerWithGravity3 = drawerLayout3.findDrawerWithGravity(8388611);
                        if (findDrawerWithGravity3 != null) {
                            drawerLayout3.openDrawer(findDrawerWithGravity3);
                        } else {
                            throw new IllegalArgumentException(FileNames.newStringBuilder("No drawer view found with gravity ").append(DrawerLayout.gravityToString(8388611)).toString());
                        }
                    }
                } else if (tag == R.drawable.ic_arrow_back && ("ID_TACHO_DRIVER_DETAILS".equals(Main_Activity.currentMenuTag) || "STATUS_MENU".equals(Main_Activity.currentMenuTag))) {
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
