/*
 * Turns a list of ListItem records into rows for an Android list view, using one of three row
 * layouts chosen by layoutType. getView inflates a row once, keeps its child views in a ViewHolder
 * stored as the view's tag, and on every call rebinds the title, icon and optional trailing button
 * from the item at that position. The items list and click listener are held by reference, shared
 * with the caller, and the one listener is attached to every button shown.
 */
package app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import java.util.ArrayList;

import pl.renrovel.atrax_kt_mobile.R;

public final class ItemListAdapter extends BaseAdapter {

    // 1 = row with an image button, 2 = centered row, anything else = plain row
    public final int layoutType;

    public final Context context;
    public ArrayList<ItemListAdapter.ListItem> items;

    /**
     * Set only by the four-argument constructor, so it stays null with the two-argument one; the
     * clicked button view is what it receives, not the row position.
     */
    public View.OnClickListener clickListener;

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        ItemListAdapter.ViewHolder viewHolder;
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
            // With no inflater service available, the still-null view is returned as the row.
            if (layoutInflater == null) {
                return view;
            }
            viewHolder = new ItemListAdapter.ViewHolder();
            if (this.layoutType == 1) {
                view = layoutInflater.inflate(R.layout.customlist_item_button, viewGroup, false);
                // Only layout 1 looks up the button, so buttonView stays null otherwise; the
                // binding step below repeats the same layoutType check before touching it.
                viewHolder.buttonView = (AppCompatImageButton) view.findViewById(R.id.imageButton);
            } else if (this.layoutType == 2) {
                view = layoutInflater.inflate(R.layout.customlist_item_centered, viewGroup, false);
            } else {
                view = layoutInflater.inflate(R.layout.customlist_item, viewGroup, false);
            }
            viewHolder.iconView = (ImageView) view.findViewById(R.id.image);
            viewHolder.titleView = (TextView) view.findViewById(R.id.title);
            // Storing the holder as the tag lets recycled rows skip the findViewById lookups.
            view.setTag(viewHolder);
        } else {
            // Assumes a recycled view was inflated by this method, so its tag holds a ViewHolder.
            viewHolder = (ItemListAdapter.ViewHolder) view.getTag();
        }
        ItemListAdapter.ListItem listItem = (ItemListAdapter.ListItem) getItem(i);
        viewHolder.titleView.setText(listItem.title);
        // A resource id of 0 means no icon; hiding it with GONE stops a recycled row from showing
        // an earlier item's icon.
        if (listItem.iconRes > 0) {
            viewHolder.iconView.setVisibility(View.VISIBLE);
            viewHolder.iconView.setImageResource(listItem.iconRes);
            // SRC_ATOP paints the tint colour only over the icon's opaque pixels, keeping its
            // shape.
            viewHolder.iconView.setColorFilter(new PorterDuffColorFilter(listItem.iconTint, PorterDuff.Mode.SRC_ATOP));
        } else {
            viewHolder.iconView.setVisibility(View.GONE);
        }
        if (this.layoutType == 1) {
            if (listItem.buttonIconRes > 0) {
                viewHolder.buttonView.setVisibility(View.VISIBLE);
                viewHolder.buttonView.setImageResource(listItem.buttonIconRes);
                viewHolder.buttonView.setColorFilter(new PorterDuffColorFilter(listItem.buttonTint, PorterDuff.Mode.SRC_ATOP));
                viewHolder.buttonView.setOnClickListener(this.clickListener);
            } else {
                viewHolder.buttonView.setVisibility(View.GONE);
            }
        }
        return view;
    }

    public ItemListAdapter(Context context, ArrayList<ItemListAdapter.ListItem> items) {
        this.context = context;
        this.items = items;
        // Layout 0 takes the plain-row branch in getView, and no button listener is set.
        this.layoutType = 0;
    }

    public ItemListAdapter(Context context, int layoutType, ArrayList<ItemListAdapter.ListItem> items, View.OnClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.layoutType = layoutType;
        this.clickListener = clickListener;
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public final long getItemId(int i) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return (long) i;
    }

    public static final class ViewHolder {
        public ImageView iconView;
        public TextView titleView;
        public AppCompatImageButton buttonView;

    }

    /**
     * Only title, icon, button icon and the two tints are read by the adapter; key, label and
     * payload are carried for the caller.
     */
    public static final class ListItem {

        public String title;
        public int iconRes;
        public int iconTint;
        public String label;
        public String key;
        public int buttonIconRes;
        public int buttonTint;
        public Object payload;

        public ListItem(String key, int iconRes, int iconTint, String label, String title) {
            this.key = key;
            this.iconRes = iconRes;
            this.iconTint = iconTint;
            this.label = label;
            this.title = title;
        }

        /**
         * Builds a button row: no leading icon, and the cancel drawable as the trailing button
         * tinted with buttonTint.
         */
        public ListItem(String key, int buttonTint, String label, String title) {
            this.key = key;
            this.iconRes = 0;
            this.buttonIconRes = R.drawable.cancel;
            this.iconTint = 0;
            this.buttonTint = buttonTint;
            this.label = label;
            this.title = title;
        }

        /**
         * Leaves buttonIconRes at 0, so in layout 1 this row's button is hidden.
         */
        public ListItem(String key, String label, String title, Object payload) {
            this.key = key;
            this.iconRes = 0;
            this.iconTint = 0;
            this.label = label;
            this.title = title;
            this.payload = payload;
        }
    }
}
