/*
 * Captures the arguments for a DialogHelper custom list dialog so the call can be made later as a
 * Runnable. The constructor takes only some of them and fixes the rest. run then passes every
 * stored field to one of two showCustomListDialog overloads, chosen by mode.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

public final class ItemClickTask implements Runnable {
    public final int mode;
    public final DialogHelper owner;
    public final Context context;
    public final int position;
    public final BaseAdapter adapter;
    public final int selection;
    public final boolean enabled;
    public final boolean cancelable;
    public final boolean hasTitle;
    public final String title;
    public final AdapterView.OnItemClickListener itemClickListener;
    public final View.OnClickListener clickListener;

    @Override
    public void run() {
        // Mode 0 uses the Activity overload, any other mode the Context one.
        switch (this.mode) {
            case 0:
                // When mode is 0, context must be an Activity, or this cast throws
                // ClassCastException.
                this.owner.showCustomListDialog((Activity) this.context, this.position, this.adapter, this.selection, this.enabled, this.cancelable, this.hasTitle, this.title, this.itemClickListener, this.clickListener);
                return;

            default:
                this.owner.showCustomListDialog(this.context, this.position, this.adapter, this.selection, this.enabled, this.cancelable, this.hasTitle, this.title, this.itemClickListener, this.clickListener);
        }
    }

    /**
     * There are no selection, enabled, cancelable or click-listener parameters, so every task
     * built here passes selection 0, enabled false, cancelable true and a null click listener.
     */
    public ItemClickTask(final DialogHelper owner, final Context context, final int position, final BaseAdapter adapter, final boolean hasTitle, final String title, final AdapterView.OnItemClickListener onItemClickListener, final int mode) {
        this.mode = mode;
        this.owner = owner;
        this.context = context;
        this.position = position;
        this.adapter = adapter;
        this.selection = 0;
        this.enabled = false;
        this.cancelable = true;
        this.hasTitle = hasTitle;
        this.title = title;
        this.itemClickListener = onItemClickListener;
        this.clickListener = null;
    }
}
