package app.ui;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;

/**
 * Waits for the first layout of Main_Activity's window, then removes itself. On a first start
 * with no screen opened yet (onResume may already have opened one asked for by the starting
 * intent) it opens the start screen chosen by refreshMenu (cardFilePrefix) through the drawer;
 * otherwise, as after a recreation that restored the shown screen, the shown screen is the
 * current one again (onCreate's refreshMenu(true) made the start screen current) and checkState
 * checks its drawer row.
 */
public final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final Main_Activity activity;
    public final View rootView;
    public final boolean firstCreate;

    public GlobalLayoutListener(Main_Activity activity, View rootView, boolean firstCreate) {
        this.activity = activity;
        this.rootView = rootView;
        this.firstCreate = firstCreate;
    }

    @Override
    public final void onGlobalLayout() {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        if (activity.isFinishing()) {
            return;
        }
        // Screens already requested are committed first, so they count below.
        activity.getSupportFragmentManager().executePendingTransactions();
        if (firstCreate && activity.getSupportFragmentManager().getFragments().isEmpty()) {
            activity.selectMenuItem(activity.cardFilePrefix, false, null);
        } else {
            for (Fragment shown : activity.getSupportFragmentManager().getFragments())
                if (shown.isVisible() && shown.getTag() != null) {
                    Main_Activity.currentMenuId = shown.getTag();
                    break;
                }
            activity.checkState();
        }
    }
}
