/*
 * Routes navigation bar button clicks to the main activity, picking the action from the clicked
 * view's id.
 */
package app.ui;

import android.view.View;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;

public final class NavigationClickListener implements View.OnClickListener {
    public final Main_Activity activity;

    @Override
    public final void onClick(View v) {
        // Any view id not listed here falls through and does nothing.
        switch (v.getId()) {
            case R.id.navigationBar_dashboardBtn:
                activity.showMessage("MENU_ID_DASHBOARD");
                break;
            case R.id.navigationBar_ordersBtn:
                activity.showMessage("MENU_ID_ORDERS");
                break;
            case R.id.navigationBar_statusBtn:
                // The status button opens a menu fragment, with null as its second argument,
                // rather than calling showMessage.
                activity.showMenuFragment("MENU_ID_STATUS_V2", null);
                break;
        }
    }

    /**
     * Every click goes to this activity.
     */
    public NavigationClickListener(Main_Activity main_activity) {
        activity = main_activity;
    }
}
