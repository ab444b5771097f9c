/*
 * Adapts lists of DirEntry to dropdown rows. ArrayAdapter renders each row from toString, which
 * gives the entry's name.
 */
package app.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import pl.renrovel.atrax_kt_mobile.R;

/**
 * Dropdown adapter of the acceptance report's driver fields; it shows and filters the entries by
 * name. A layout of 0 means the default dropdown row.
 */
public class DriverAdapter extends ArrayAdapter<DirEntry> {

    public DriverAdapter(Context context, int layout, List<DirEntry> entries) {
        // The layout is chosen inline because the call to super must be the first statement of the
        // constructor.
        super(context, layout != 0 ? layout : R.layout.simple_spinner_dropdown_item_day_night, entries);
    }
}
