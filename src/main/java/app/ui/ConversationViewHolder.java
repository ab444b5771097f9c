/*
 * Keeps a row's three text views together, so the list can refill a row without looking the views
 * up again.
 */
package app.ui;

import android.widget.TextView;

/**
 * Views of one row in the contacts dialog list: recipient name, time of the newest message and
 * the unread counter.
 */
public final class ConversationViewHolder {
    public TextView name;
    public TextView timestamp;
    public TextView counter;
}
