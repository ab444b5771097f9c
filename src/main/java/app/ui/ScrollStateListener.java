/*
 * Scroll listener for the messages list that asks the owning MessagesFragment to translate its
 * visible messages each time scrolling comes to rest.
 */
package app.ui;

import android.widget.AbsListView;

import java.util.List;

public final class ScrollStateListener implements AbsListView.OnScrollListener {
    public final MessagesFragment listHolder;

    public ScrollStateListener(MessagesFragment messagesFragment) {
        this.listHolder = messagesFragment;
    }

    /**
     * Per-frame scroll events are ignored.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the idle state triggers work, so translation runs once per stop instead of on every
        // movement.
        if (scrollState == SCROLL_STATE_IDLE) {
            MessagesFragment fragment = this.listHolder;
            List<Recipient> accounts = MessagesFragment.accounts;
            fragment.translateVisibleMessages();
        }

    }
}
