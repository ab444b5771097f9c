/*
 * Gives a list view auto-scrolling through ListViewAutoScrollHelper and keeps that same list view
 * public.
 */
package app.ui;

import android.widget.ListView;

import androidx.core.widget.ListViewAutoScrollHelper;

public final class ListViewWrapper extends ListViewAutoScrollHelper {
    public final ListView listView;

    public ListViewWrapper(ListView listView) {
        super(listView);
        this.listView = listView;
    }
}
