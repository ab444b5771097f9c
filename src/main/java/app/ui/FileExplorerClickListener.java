/*
 * Handles a click on the file explorer screen in one of two ways, chosen by the mode fixed at
 * construction. Mode 0 collects the adapter items marked selected as name/path source items. It
 * then starts a Media_helper.FileConvertTask with them, the activity's reduceImageSize flag and a
 * LoginFlowHandler built with mode 0. Any other mode clears the browsing history and reloads the
 * root listing if there is history, and otherwise finishes the activity.
 */
package app.ui;

import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pl.renrovel.jatrax_kt_mobile.activities.File_Explorer_Activity;
import pl.renrovel.jatrax_kt_mobile.adapters.File_Explorer_adapter;
import pl.renrovel.jatrax_kt_mobile.helpers.Media_helper;

public final class FileExplorerClickListener implements View.OnClickListener {
    public final int mode;
    public final File_Explorer_Activity activity;

    public FileExplorerClickListener(File_Explorer_Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            default: {
                File_Explorer_Activity file_Explorer_Activity = this.activity;
                Media_helper.PathInfo pathInfo = file_Explorer_Activity.pathInfo;
                // A null pathInfo is handled like empty history, so the activity finishes.
                if (pathInfo != null && !pathInfo.listHistory.isEmpty()) {
                    file_Explorer_Activity.pathInfo.listHistory.clear();
                    file_Explorer_Activity.loadRootItems();
                    return;
                }
                file_Explorer_Activity.finish();
                return;
            }
            // Mode 0 leaves the switch and falls through to the selection code below.
            case 0: 
        }
        File_Explorer_Activity file_Explorer_Activity = this.activity;
        List<File_Explorer_adapter.FileItem> list = file_Explorer_Activity.adapter.items;
        if (list == null || list.isEmpty()) {
            return;
        }
        ArrayList<Media_helper.SourceItem> arrayList = new ArrayList<Media_helper.SourceItem>();
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            File_Explorer_adapter.FileItem fileItem = (File_Explorer_adapter.FileItem)iterator.next();
            if (!fileItem.selected) continue;
            arrayList.add(new Media_helper.SourceItem(fileItem.name, fileItem.path));
        }
        // If items exist but none is selected, no task is started.
        if (arrayList.isEmpty()) {
            return;
        }
        new Media_helper.FileConvertTask(file_Explorer_Activity, file_Explorer_Activity.reduceImageSize, arrayList, new LoginFlowHandler(file_Explorer_Activity, 0)).execute(new Void[0]);
    }
}
