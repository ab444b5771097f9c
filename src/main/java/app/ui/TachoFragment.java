/*
 * Shows a standby driver's tachograph times as a list of rows: onCreate queues a request for that
 * driver's data, and onCreateView builds one row per figure from the driver's current tachoData.
 * Each row carries a numeric type that ties it to one field; minute counts go through
 * TimeFormatter.formatMinutes, while the extended-driving row is plain text. When getView()
 * already returns a view, the list is hidden if no tacho data is held. Otherwise each row's value
 * is recomputed by type from the same fields and the adapter is told to redraw.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import androidx.core.content.ContextCompat;

public class TachoFragment extends NightModeFragment {

    /**
     * Layout inflated in onCreateView; the same view is what that method returns.
     */
    public View rootView;
    public ListView tachoList;
    /**
     * Built in onCreateView from the row list; the refresh step reads its items and edits their
     * values in place.
     */
    public TachoAdapter adapter;
    /**
     * One formatter is reused for every minute value on the list.
     */
    public final TimeFormatter formatter = new TimeFormatter();

    /**
     * Asks the service for the driver's times (queue type 2, /api/rtdriver); Main_Activity builds
     * the view again when they arrive (ACTION_TACHO_GOT_DATA).
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessageQueue.QueueItem request = new MessageQueue.QueueItem(2);
        // The request names the standby driver's login, the same driver whose tachoData
        // onCreateView reads.
        request.userLogin = AtraxKT.serverConfig.getStandbyDriver().login;
        MessageQueue.InstanceHolder.instance.addToQueue(request);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_tachodriver, container, false);

        // Rows show whatever this object holds at the moment the view is built, not a copy taken
        // in onCreate.
        final AppSettings dc = AtraxKT.serverConfig.getStandbyDriver();

        tachoList = rootView.findViewById(R.id.tachoDetailList);

        // Row types run 0 to 7 and then 9. The switch below must use the same numbers, because a
        // type it lacks hits default and keeps its first value.
        final ArrayList<TachoAdapter.TachoItem> items = new ArrayList<>();
        items.add(new TachoAdapter.TachoItem(0, R.drawable.tacho_drive,
                ContextCompat.getColor(getContext(), R.color.color12),
                getString(R.string.tacho_contDriving), formatter.formatMinutes(dc.tachoData.continuousDriving)));
        items.add(new TachoAdapter.TachoItem(1, R.drawable.tacho_drive,
                ContextCompat.getColor(getContext(), R.color.color12),
                getString(R.string.tacho_dayDriving), formatter.formatMinutes(dc.tachoData.dayDriving)));
        items.add(new TachoAdapter.TachoItem(2, R.drawable.tacho_work,
                ContextCompat.getColor(getContext(), R.color.color13),
                getString(R.string.tacho_dayWork), formatter.formatMinutes(dc.tachoData.dayWork)));
        items.add(new TachoAdapter.TachoItem(3, R.drawable.tacho_rest,
                ContextCompat.getColor(getContext(), R.color.color14),
                getString(R.string.tacho_dayRest), formatter.formatMinutes(dc.tachoData.dayRest)));
        items.add(new TachoAdapter.TachoItem(4, R.drawable.tacho_availability,
                ContextCompat.getColor(getContext(), R.color.color15),
                getString(R.string.tacho_dayAvailability), formatter.formatMinutes(dc.tachoData.dayStandBy)));
        // Shows the used and the remaining extended drivings, joined by AtraxKT.pathSeparator.
        // With 1 left the text is "1", separator, "1"; with 2 left it is "0", separator, "2".
        items.add(new TachoAdapter.TachoItem(5, R.drawable.tacho_drives,
                ContextCompat.getColor(getContext(), R.color.color16),
                getString(R.string.tacho_elongatedDrivings),
                String.valueOf(2 - dc.tachoData.extendedDrivingPeriodsLeft)
                        .concat(AtraxKT.pathSeparator)
                        .concat(String.valueOf(dc.tachoData.extendedDrivingPeriodsLeft))));
        items.add(new TachoAdapter.TachoItem(6, R.drawable.tacho_drive,
                ContextCompat.getColor(getContext(), R.color.color16),
                getString(R.string.tacho_thisWeekDrivingTime), formatter.formatMinutes(dc.tachoData.thisWeekDrivingTime)));
        items.add(new TachoAdapter.TachoItem(7, R.drawable.tacho_drive,
                ContextCompat.getColor(getContext(), R.color.color16),
                getString(R.string.tacho_previousWeekDrivingTime), formatter.formatMinutes(dc.tachoData.previousWeekDrivingTime)));
        // Remaining two-week driving time (-1 when it can't be computed)
        items.add(new TachoAdapter.TachoItem(9, R.drawable.tacho_drive,
                ContextCompat.getColor(getContext(), R.color.color16),
                getString(R.string.tacho_twoWeeksRemain), formatter.formatMinutes(dc.tachoData != null ? (5400 - Math.min(dc.tachoData.previousWeekDrivingTime, 3360)) >= 0 ? (5400 - Math.min(dc.tachoData.previousWeekDrivingTime, 3360)) : -1 : -1)));

        adapter = new TachoAdapter(getContext(), items);
        tachoList.setAdapter(adapter);
        // Turns off the ListView's type-to-filter, so typed keys don't narrow the rows.
        tachoList.setTextFilterEnabled(false);

        // The visibility and refresh step runs only when getView() returns a view. When it returns
        // null, rows keep the values set above and the list keeps the layout's visibility.
        if (getView() != null) {
            // Without tacho data the list is set to GONE, so it takes no space in the layout.
            if (!dc.tachoData.haveTachoData) {
                tachoList.setVisibility(View.GONE);
            } else {
                tachoList.setVisibility(View.VISIBLE);

                // Guards the loop against an adapter with no item list.
                if (adapter.items != null) {
                    for (final TachoAdapter.TachoItem item : adapter.items) {
                        final String updated;
                        switch (item.type) {
                            case 0:
                                updated = formatter.formatMinutes(dc.tachoData.continuousDriving);
                                break;
                            case 1:
                                updated = formatter.formatMinutes(dc.tachoData.dayDriving);
                                break;
                            case 2:
                                updated = formatter.formatMinutes(dc.tachoData.dayWork);
                                break;
                            case 3:
                                updated = formatter.formatMinutes(dc.tachoData.dayRest);
                                break;
                            case 4:
                                updated = formatter.formatMinutes(dc.tachoData.dayStandBy);
                                break;
                            case 5:
                                // Same text as the row built above, so a refresh keeps the
                                // used/left format.
                                updated = String.valueOf(2 - dc.tachoData.extendedDrivingPeriodsLeft)
                                        .concat(AtraxKT.pathSeparator)
                                        .concat(String.valueOf(dc.tachoData.extendedDrivingPeriodsLeft));
                                break;
                            case 6:
                                updated = formatter.formatMinutes(dc.tachoData.thisWeekDrivingTime);
                                break;
                            case 7:
                                updated = formatter.formatMinutes(dc.tachoData.previousWeekDrivingTime);
                                break;
                            case 9:
                                // Last week's driving time is capped at 3360 before being taken
                                // from 5400. A previous week of 3000 gives 2400, and 4000 is
                                // capped, giving 2040. The value is -1 when tachoData is null.
                                updated = formatter.formatMinutes(dc.tachoData != null ? (5400 - Math.min(dc.tachoData.previousWeekDrivingTime, 3360)) >= 0 ? (5400 - Math.min(dc.tachoData.previousWeekDrivingTime, 3360)) : -1 : -1);
                                break;
                            // A type with no case is skipped, so its valueText stays as it was.
                            default:
                                continue;
                        }
                        item.valueText = updated;
                    }
                    // Redraws the rows, because their valueText changed in place and the list
                    // can't see that by itself.
                    adapter.notifyDataSetChanged();
                }
            }
        }
        return rootView;
    }
}
