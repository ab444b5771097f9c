/*
 * Renders Recipient items as rows built from one layout, each showing name, time and count. A new
 * row gets a ConversationViewHolder stored in its tag, and a recycled row reads it back, so the
 * view lookups run only when a row is inflated.
 */
package app.ui;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pl.renrovel.atrax_kt_mobile.R;

public final class MessageListAdapter extends ArrayAdapter<Recipient> {

    public final List<Recipient> items;
    public final int layoutResId;

    /**
     * getView below inflates and fills rows itself, so the text view id 0 passed to the base class
     * is not used there.
     */
    public MessageListAdapter(Context context, List items) {
        super(context, R.layout.simple_spinner_dropdown_item_white_speditor, 0, items);
        this.items = items;
        this.layoutResId = R.layout.simple_spinner_dropdown_item_white_speditor;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View row;
        ConversationViewHolder holder;

        // The view lookups run only on first inflation; a recycled row reuses the holder stored in
        // its tag.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new ConversationViewHolder();
            row = inflater.inflate(layoutResId, parent, false);
            holder.name = (TextView) row.findViewById(R.id.name);
            holder.timestamp = (TextView) row.findViewById(R.id.timestamp);
            holder.counter = (TextView) row.findViewById(R.id.badgeCounter);
            row.setTag(holder);

        } else {

            row = convertView;
            holder = (ConversationViewHolder)row.getTag();

        }

        // A null item leaves the row's texts untouched, which on a recycled row means the previous
        // item's values stay visible.
        final Recipient conversation = getItem(position);
        if (conversation != null) {
            holder.name.setText(conversation.getName());
            // The pattern gives 24-hour hours and minutes, then two-digit day, month and year
            // separated by dots.
            holder.timestamp.setText(DateFormat.format("HH:mm dd.MM.yy", conversation.getTimestamp()).toString());
            holder.counter.setText(String.valueOf(conversation.getCount()));
        }


        return row;
    }
}
