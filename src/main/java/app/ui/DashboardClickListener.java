/*
 * Looks up the host activity when the tile is tapped, not at construction. A tap that comes after
 * the fragment has been detached finds no activity and does nothing.
 */
package app.ui;

import android.view.View;

import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;

/**
 * Taps on the dashboard tiles: 0 opens the driver card screen, 1 the messages screen, 2 sends the
 * SOS text messages.
 */
public final class DashboardClickListener implements View.OnClickListener {
    public final DashboardFragment fragment;
    public final int action;

    public DashboardClickListener(DashboardFragment fragment, int action) {
        this.fragment = fragment;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        // The host activity must be a Main_Activity here, or the cast throws.
        Main_Activity activity = (Main_Activity) fragment.getActivity();
        if (activity == null) {
            return;
        }
        switch (action) {
            case 0:
                activity.showMenuFragment("STATUS_DRIVER_CARD", null);
                return;
            case 1:
                activity.selectMenuItem("MENU_ID_MESSAGES", false, null);
                return;
            // Every action value other than 0 and 1 reaches this branch, so an unexpected value
            // also sends the SOS messages. A new sender is made for each tap.
            default:
                new SosSmsSender().sendSosMessages(activity);
        }
    }
}
