package app.ui;

import android.view.MenuItem;
import android.view.View;

/**
 * Card actions of the entered-data view shown for one status history entry: the attachments line
 * lists the entry's attachments; a history entry has no menu and no buttons.
 */
public final class HistoryCallback implements ItemActionHandler.OnCardActionListener {
    public final HistoryFragment fragment;
    public final ClickTarget entry;

    public HistoryCallback(HistoryFragment fragment, ClickTarget entry) {
        this.fragment = fragment;
        this.entry = entry;
    }

    @Override
    public final void onMenuItemClick(MenuItem menuItem, OrderViewHolder holder) {
    }

    @Override
    public final void onButtonClick(View view, int btnId) {
    }

    @Override
    public final void onItemExpand(int position) {
        OrdersV2ListFragment.showAttachments(fragment.getContext(), fragment.statusManager, entry);
    }
}
