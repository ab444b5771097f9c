/*
 * Click handler created per preview with the gallery position it shows; on a tap it closes the
 * preview dialog, makes sure the picture at that position is among the adapter's selections, then
 * lets the activity convert the whole selection.
 */
package app.ui;

import android.provider.MediaStore;
import android.view.View;

import pl.renrovel.jatrax_kt_mobile.activities.Gallery_Activity;

/**
 * The "add" button of the gallery's picture preview: closes the preview, selects the previewed
 * picture and hands the selection back to the caller like the FAB does.
 */
public final class PreviewClickListener implements View.OnClickListener {
    public final Gallery_Activity activity;
    public final DialogHelper dialogHelper;
    public final int position;

    public PreviewClickListener(Gallery_Activity activity, DialogHelper dialogHelper, int position) {
        this.activity = activity;
        this.dialogHelper = dialogHelper;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        dialogHelper.dismiss();
        GalleryAdapter adapter = activity.adapter;
        // Dismissal comes first, so a missing cursor or a position past its end still closes the
        // preview but selects and converts nothing.
        if (adapter.cursor == null || !adapter.cursor.moveToPosition(position)) {
            return;
        }
        // selectedPaths is keyed by the MediaStore row id, not by list position, so the id is read
        // from the cursor row before checking.
        int id = adapter.cursor.getInt(adapter.cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
        // toggleSelection would drop the picture again if it were already selected
        if (adapter.selectedPaths.indexOfKey(id) < 0) {
            adapter.toggleSelection(null, position);
        }
        activity.convertSelectedFiles();
    }
}
