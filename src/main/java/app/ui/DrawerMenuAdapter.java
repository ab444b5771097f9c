/*
 * Supplies the rows of a drawer menu from a list of MenuItem2 entries, choosing for each item
 * between two row layouts by its hasStartStop flag. getView inflates a layout when it is given no
 * view and tags it with a ViewHolder that records which layout it holds. When a recycled view is
 * reused, getView re-inflates it if that recorded kind differs from the item's kind. Start/stop
 * rows show an icon, a title, an optional caption and a tinted icon; plain rows show an icon, a
 * title and a count badge.
 */
package app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.renrovel.atrax_kt_mobile.R;
import androidx.core.content.ContextCompat;

public final class DrawerMenuAdapter extends BaseAdapter {

    public final Context context;
    /**
     * The list is held by reference, not copied. getCount, getItem and getView all index into it,
     * so a position must stay below its current size.
     */
    public ArrayList<MenuItem2> items;

    public DrawerMenuAdapter(Context context, ArrayList<MenuItem2> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        MenuItem2 m = (MenuItem2) getItem(position);
        ViewHolder holder;
        View view_ret = view;
        if (view_ret == null) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new ViewHolder();
            // For a fresh view the layout is picked from the item's flag, and the holder stores
            // that choice so later reuse can compare against it.
            boolean hasStartStop = m.hasStartStop;
            holder.startStop = hasStartStop;
            if (hasStartStop)
                view_ret = inflater.inflate(R.layout.drawer_menu_item_start_stop, parent, false);
            else
                view_ret = inflater.inflate(R.layout.drawer_menu_item, parent, false);
            view_ret.setTag(holder);
        } else {
            // A recycled view carries the holder set when it was inflated, and its startStop flag
            // tells which layout the view has.
            holder = (ViewHolder) view_ret.getTag();
        }
        boolean hasStartStop = m.hasStartStop;
        if (hasStartStop) {
            // A recycled view of the other layout kind has to be replaced
            if (holder.startStop!=hasStartStop) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view_ret = inflater.inflate(R.layout.drawer_menu_item_start_stop, parent, false);
                holder = new ViewHolder();
                view_ret.setTag(holder);
                holder.startStop = m.hasStartStop;
            }

            ImageView imageView = view_ret.findViewById(R.id.image);
            TextView textView = view_ret.findViewById(R.id.title);
            imageView.setImageResource(m.iconRes);
            textView.setText(m.title);

            TextView tView = view_ret.findViewById(R.id.caption);
            // An empty caption hides the caption view with GONE so it takes no space. The caption
            // must not be null; the constructor starts it as "".
            if (m.caption.isEmpty()) {
                    tView.setVisibility(View.GONE);
                } else {
                tView.setText(m.caption);
                tView.setVisibility(View.VISIBLE);
            }

            // Indices 0 and 2 are tinted gray, any other green
            imageView.setColorFilter(m.colorIndex != 2 && m.colorIndex != 0
                    ? new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.green), PorterDuff.Mode.SRC_ATOP)
                    : new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.color7), PorterDuff.Mode.SRC_ATOP));
        }
        else {
            // A recycled start/stop view has no notify_badge child, so a plain layout is inflated
            // in its place before the badge is looked up.
            if (holder.startStop!=hasStartStop) {
                LayoutInflater inflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view_ret = inflater.inflate(R.layout.drawer_menu_item, parent, false);
                holder = new ViewHolder();
                view_ret.setTag(holder);
                holder.startStop = m.hasStartStop;
            }

            ImageView imageView = view_ret.findViewById(R.id.image);
            TextView textView = view_ret.findViewById(R.id.title);
            imageView.setImageResource(m.iconRes);
            textView.setText(m.title);

            View badge = view_ret.findViewById(R.id.notify_badge);
            // The badge shows only for positive counts: 5 shows "5", 150 shows "99+", and 0 or a
            // negative count hides it.
            if (m.badgeCount > 0) {
                badge.setVisibility(View.VISIBLE);

                TextView badgeCounter = badge.findViewById(R.id.badgeCounter);
                badgeCounter.setText(m.badgeCount > 99 ? "99+" : String.valueOf(m.badgeCount));
            } else {
                badge.setVisibility(View.GONE);
            }
        }
        return view_ret;
    }

    /**
     * Plain data for one drawer row. Its fields are public and mutable and are read directly by
     * getView each time a row is bound.
     */
    public static final class MenuItem2 {
        public int iconRes, badgeCount, colorIndex;
        public String caption;
        public Bundle extras;
        public String key;
        public String title;
        public boolean hasStartStop;

        /**
         * Builds a plain row with no start/stop, an empty caption and colour index 0, so the icon
         * is tinted gray if hasStartStop is set later.
         */
        public MenuItem2(
                String key,
                int iconRes,
                String title,
                int badgeCount)
        {
            this.key = key;
            this.hasStartStop = false;
            this.iconRes = iconRes;
            this.title = title;
            this.caption = "";
            this.badgeCount = badgeCount;
            this.colorIndex =0;
        }

        @Override
        public final String toString() {
            // Returns the title, so any default text rendering of an item shows its label.
            return this.title;
        }
    }

    /**
     * Tag that only records which of the two layouts a view was inflated from. It caches no child
     * views, so findViewById runs on every bind.
     */
    public final class ViewHolder {
        public boolean startStop;
    }
}
