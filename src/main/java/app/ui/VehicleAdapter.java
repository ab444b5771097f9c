/*
 * Array adapter that shows FileEntry vehicles in the day-night spinner dropdown row. As an
 * ArrayAdapter it renders and filters each item by its toString text.
 */
package app.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import pl.renrovel.atrax_kt_mobile.R;

/**
 * Dropdown adapter of the acceptance report's vehicle field; it shows and filters the vehicles by
 * name.
 */
public final class VehicleAdapter extends ArrayAdapter<FileEntry> {

    public VehicleAdapter(Context context, List<FileEntry> vehicles) {
        super(context, R.layout.simple_spinner_dropdown_item_day_night, vehicles);
    }
}
