/*
 * Handles a click in an order dialog by first closing the dialog through the DialogHelper, then
 * acting on the ClickTarget according to the action code given at construction. Depending on the
 * code, the host OrdersV2ListFragment shows order groups for the target, the hosting activity adds
 * a map item at the target's address coordinates, or the host copies the address. All four fields
 * are final, so one instance always performs the same action.
 */
package app.ui;

import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.Objects;

import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;

public final class ClickListener2 implements View.OnClickListener {
    public final int action;
    public final OrdersV2ListFragment host;
    public final DialogHelper controller;
    public final ClickTarget target;

    @Override
    public final void onClick(View view) {
        // Codes 0 and 1 do the same thing, and any code other than 0, 1 or 2 copies the order's
        // coordinates.
        switch (action) {
            case 0: {
                int mode = OrdersV2ListFragment.pageIndex;
                // A null host throws NullPointerException here, before dismiss runs, so the dialog
                // stays open.
                Objects.requireNonNull(host);
                controller.dismiss();
                host.showOrderGroups(target);
                return;
            }
            case 1: {
                int mode = OrdersV2ListFragment.pageIndex;
                Objects.requireNonNull(host);
                controller.dismiss();
                host.showOrderGroups(target);
                return;
            }
            case 2: {
                Fragment fragment = host;
                int mode = OrdersV2ListFragment.pageIndex;
                Objects.requireNonNull(fragment);
                controller.dismiss();
                // When the fragment has no activity, the dialog still closes but no map opens. The
                // activity must be a Main_Activity, or the cast throws.
                if (fragment.getActivity() != null) {
                    // The address's x and y become the two GeoPoint arguments, in that order.
                    MapMarker address = target.address;
                    ((Main_Activity) fragment.getActivity()).addItem(null,
                            new MapNavigator.GeoPoint(address.x, address.y));
                }
                return;
            }
            default: {
                int mode = OrdersV2ListFragment.pageIndex;
                Objects.requireNonNull(host);
                controller.dismiss();
                host.copyAddressToClipboard(target);
                return;
            }
        }
    }

    /**
     * Any int is accepted as the action; for example 7 or -1 reaches the default branch and copies
     * the address.
     */
    public ClickListener2(OrdersV2ListFragment host, DialogHelper controller, ClickTarget target, int action) {
        this.action = action;
        this.host = host;
        this.controller = controller;
        this.target = target;
    }
}
