package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.model.account.Roles;

/**
 * An {@link ArrayAdapter} that keeps the full list and a filtered subset that is
 * rebuilt by its {@link Filter}. When no filter text is given, the full list is shown.
 * When an "ALL" item is present, it is put at the top of the filtered list.
 */
public final class FilterableArrayAdapter extends ArrayAdapter<Recipient> {

    /** Full, unfiltered list — source for the filter. */
    public final ArrayList<Recipient> allItems;
    /** Filtered view of allItems under the current filter. */
    public final ArrayList<Recipient> filteredItems;

    public final Filter filter;
    public final int layoutResId;

    /**
     * @param context dropdown row context (used by the layout inflater).
     * @param items   full list of selectable items; kept as the master copy.
     */
    public FilterableArrayAdapter(final Context context, final List<Recipient> items) {
        super(context,
                R.layout.simple_spinner_dropdown_item_black_bg_white_text,
                0,
                items);

        // Keep a master copy of the full list — we only filter *from* this copy.
        this.allItems = new ArrayList<>(items);
        // The same list instance is reused for every filter run; a copy of it is handed out as
        // the results value.
        this.filteredItems = new ArrayList<>();
        this.layoutResId = R.layout.simple_spinner_dropdown_item_black_bg_white_text;

        this.filter = new Filter() {
            @Override
            public final Filter.FilterResults performFiltering(final CharSequence constraint) {
                filteredItems.clear();

                final Filter.FilterResults results = new Filter.FilterResults();
                results.values = filteredItems;

                if (constraint != null) {
                    // Spaces are stripped and case folded on both sides, so a constraint "AD m"
                    // matches the label "Admin".
                    final String normalizedConstraint =
                            constraint.toString().replaceAll(" ", "").toLowerCase();

                    Recipient allItem = null;

                    for (final Recipient item : allItems) {
                        // If several items have the ALL role, the last one in list order is the
                        // one put on top.
                        if (item.getRole() == Roles.RolesEnum.ALL) {
                            allItem = item;
                        }
                        if (item.getName() != null
                                && item.getName().replaceAll(" ", "").toLowerCase()
                                .contains(normalizedConstraint)) {
                            filteredItems.add(item);
                        }
                    }

                    // "ALL" is always shown at the top of the dropdown.
                    if (allItem != null && !filteredItems.contains(allItem)) {
                        filteredItems.add(0, allItem);
                    }
                } else {
                    // A null constraint shows the full list in its original order.
                    filteredItems.addAll(allItems);
                }

                results.values = new ArrayList<>(filteredItems);
                results.count = filteredItems.size();

                return results;
            }

            @Override
            public final void publishResults(final CharSequence constraint,
                                             final Filter.FilterResults results) {
                // A run with no matches leaves the previously shown rows in place instead of
                // emptying the dropdown.
                if (results.count > 0) {
                    // This rewrites the adapter's own backing list; allItems is a separate copy,
                    // so later filters still see every item.
                    clear();
                    //noinspection unchecked
                    addAll((ArrayList<Recipient>) results.values);
                    notifyDataSetChanged();
                }
            }
        };
    }

    @Override
    public final Filter getFilter() {
        return filter;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        CardViews holder;
        View view = convertView;

        if (view == null) {
            final LayoutInflater layoutInflater =
                    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            holder = new CardViews();
            view = layoutInflater.inflate(layoutResId, parent, false);
            holder.text = (TextView) view.findViewById(android.R.id.text1);
            view.setTag(holder);
        } else {
            // The holder was stored as the tag when this row view was first inflated.
            holder = (CardViews) convertView.getTag();
        }

        final Recipient fragmentCallback = getItem(position);

        if (fragmentCallback != null) {
            holder.text.setText(fragmentCallback.getName());

            // The first row is shown in bold
            final int boldStyle = (position == 0) ? Typeface.BOLD : Typeface.NORMAL;
            holder.text.setTypeface(Typeface.create("sans-serif", boldStyle));
        }

        return view;
    }
}
