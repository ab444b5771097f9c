/*
 * One listener class serves two views and chooses its action by the mode fixed at construction;
 * any mode other than 0 converts. The toolbar branch reads the icon id from the button's tag, so
 * it relies on an Integer having been stored there.
 */
package app.ui;

import android.view.View;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.activities.Gallery_Activity;

/**
 * Click handler for the gallery screen. Mode 0 is the toolbar button: while it shows the cancel
 * icon it drops the selection, otherwise it closes the gallery. Mode 1 is the FAB, which converts
 * the selected pictures and returns them to the caller.
 */
public final class GalleryClickListener implements View.OnClickListener {
    public final Gallery_Activity activity;
    public final int mode;

    public GalleryClickListener(Gallery_Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                // setButtonIcon keeps the drawable id shown in the tag
                Object icon = activity.menuButton.getTag();
                // A missing tag or one that is not an Integer counts as having no selection, so
                // the click closes the gallery.
                if (icon instanceof Integer && (Integer) icon == R.drawable.cancel) {
                    // Emptying the paths and clearing the flag before notifyDataSetChanged means
                    // the redraw sees the emptied selection. Updating the title then puts the
                    // screen back in browsing mode.
                    activity.adapter.selectedPaths.clear();
                    activity.adapter.selectionActive = false;
                    activity.adapter.notifyDataSetChanged();
                    activity.updateSelectionTitle(false);
                } else {
                    activity.finish();
                }
                break;
            }
            default:
                activity.convertSelectedFiles();
                break;
        }
    }
}
