package app.ui;

import android.widget.ListView;

public final class ListViewWrapper extends ListViewBase {
    public final ListView listView;

    public ListViewWrapper(ListView listView) {
        // The same list view goes to the base class and stays here for typed access.
        super(listView);
        this.listView = listView;
    }
}
