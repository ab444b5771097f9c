/*
 * BaseAdapter over a caller-owned list of TachoItem rows; getView reuses recycled rows and
 * rewrites icon, tint, label and value each time, and the position doubles as item id.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.renrovel.atrax_kt_mobile.R;

/**
 * ListView adapter of the tachograph times screen: one row per value, with an icon tinted in the
 * row's color, a label and the formatted value.
 */
public final class TachoAdapter extends BaseAdapter {

    public final LayoutInflater inflater;
    public final ArrayList<TachoItem> items;

    public TachoAdapter(Context context, ArrayList<TachoItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list shows as empty; getItem and getView still need a non-null list when they are
        // called.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id follows a row only while the list is not reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflated only when no recycled row is offered; attachToRoot is false because the
        // ListView adds the row itself.
        if (view == null) {
            view = inflater.inflate(R.layout.tacho_driver_item, parent, false);
        }
        final TachoItem item = items.get(position);
        ImageView icon = view.findViewById(R.id.tachoItem_icon);
        // Icon, tint, label and value are all set on every call, so a recycled row never keeps the
        // previous item's content.
        icon.setImageResource(item.iconRes);
        icon.setColorFilter(item.color);
        ((TextView) view.findViewById(R.id.tachoItem_label)).setText(item.label);
        ((TextView) view.findViewById(R.id.tachoItem_value)).setText(item.valueText);
        return view;
    }

    /**
     * type names the TachoData value shown in the row, so TachoFragment can refresh valueText.
     */
    public static final class TachoItem {
        public final int type;
        public final int iconRes;
        public final int color;
        public final String label;
        /**
         * The only mutable field: the screen rewrites it, and the row shows the new text the next
         * time getView runs for it.
         */
        public String valueText;

        public TachoItem(int type, int iconRes, int color, String label, String valueText) {
            this.type = type;
            this.iconRes = iconRes;
            this.color = color;
            this.label = label;
            this.valueText = valueText;
        }
    }
}
