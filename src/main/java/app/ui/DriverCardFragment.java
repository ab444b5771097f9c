/*
 * Shows the standby driver's card state and the driver card history list, loaded from a shared
 * JSON preference store and a status store. onCreate fetches the preference store and the
 * activity's driver card; onCreateView then inflates the layout and either calls setupViews
 * directly or, at most once per 24 hours of server time, starts a HistoryCleanupTask thread
 * instead. setupViews wires the buttons, loads the latest session event and calls updateStatus,
 * which picks the button style and status text from that session.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;
import app.StatusStore;
import androidx.core.content.ContextCompat;

public class DriverCardFragment extends NightModeFragment {
    public static final int INITIAL_STATE = 0;
    public DriverCardAdapter adapter;
    public OrderItem driverCard;
    /**
     * Raw list of history entries for the standby driver; setupViews replaces it and hands the
     * same list to the adapter.
     */
    public ArrayList historyItems = new ArrayList();
    public JsonHelper preferenceStore;
    public RecyclerView recyclerView;
    public View rootView;
    public MessageRecord session;

    /**
     * Needs rootView already inflated. A null session gives the green START state, status 1 gives
     * a red finish button, and any other status gives START with the status text in color3.
     */
    public final void updateStatus() {
        ((TextView) this.rootView.findViewById(R.id.driverCard_label)).setText(getString(R.string.driverCard));
        if (getContext() == null) {
            return;
        }
        String string;
        String upperCase;
        int color;
        int i = R.drawable.button_green2_rounded_background;
        if (this.session == null) {
            string = getString(R.string.begin);
            upperCase = getString(R.string.START_upperCase);
            color = ContextCompat.getColor(getContext(), R.color.green2);
        } else if (this.session.getStatus() == 1) {
            i = R.drawable.button_red_rounded_background;
            upperCase = getString(R.string.finish).toUpperCase();
            // A null driverCard falls back to the generic text; a card with its own names shows
            // name, otherwise the translated message falls back to the same generic text.
            string = this.driverCard == null ? getString(R.string.commenced) : this.driverCard.ownDriverCardName ? this.driverCard.name : Translations.translateOrKey(Translations.getInstance(getContext()).translations, "messages_status", "id_drivercard_start", getString(R.string.commenced));
            color = ContextCompat.getColor(getContext(), R.color.green2);
        } else {
            upperCase = getString(R.string.START_upperCase);
            string = this.driverCard == null ? getString(R.string.finished2) : this.driverCard.ownDriverCardName ? this.driverCard.alternativeName : Translations.translateOrKey(Translations.getInstance(getContext()).translations, "messages_status", "id_drivercard_stop", getString(R.string.finished2));
            color = ContextCompat.getColor(getContext(), R.color.color3);
        }
        Button button = (Button) this.rootView.findViewById(R.id.driverCard_statusButton);
        button.setText(upperCase);
        button.setBackgroundResource(i);
        TextView textView = (TextView) this.rootView.findViewById(R.id.driverCard_status);
        textView.setText(string);
        textView.setTextColor(color);
    }

    /**
     * Must run after rootView is inflated, because every view lookup goes through it.
     */
    public final void setupViews() {
        ((Button) this.rootView.findViewById(R.id.driverCard_statusButton)).setOnClickListener(new ActionClickListener(this, 3));
        // The driver's tachograph times open from his card; back returns here.
        this.rootView.findViewById(R.id.driverCard_tachoButton).setOnClickListener(view -> ((Main_Activity) getActivity()).showMenuFragment("ID_TACHO_DRIVER_DETAILS", null));
        // The first event stored under driverCardEvents for the standby driver's login becomes the
        // session; null means no event, so updateStatus shows the start state.
        this.session = DriverCardController.findFirstEvent("driverCardEvents", AtraxKT.serverConfig.getStandbyDriver().login);
        updateStatus();
        this.recyclerView = (RecyclerView) this.rootView.findViewById(R.id.driverCard_list);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration divider = new DividerItemDecoration(this.recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        if (getActivity() != null) {
            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.divider_recycle_view_padding);
            if (drawable != null) {
                divider.setDrawable(drawable);
            }
        }
        this.recyclerView.addItemDecoration(divider);
        // Only history records filtered by the standby driver's login are read.
        this.historyItems = (ArrayList) new StatusStore().readStatusesFiltered("driverCardHistory", null, null, AtraxKT.serverConfig.getStandbyDriver().login);
        this.adapter = new DriverCardAdapter(getContext(), null);
        this.recyclerView.setAdapter(this.adapter);
        DriverCardAdapter driverCardAdapter = this.adapter;
        // The items are set after setAdapter, so notifyDataSetChanged is needed to redraw the
        // list.
        driverCardAdapter.items = this.historyItems;
        driverCardAdapter.notifyDataSetChanged();
        // 8 is View.GONE and 0 is View.VISIBLE, so the history header hides when the list is
        // empty.
        this.rootView.findViewById(R.id.driverCard_historyLabel).setVisibility((this.historyItems.size() == 0 || this.historyItems == null) ? 8 : 0);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // onCreateView depends on this assignment, so onCreate must run first.
        this.preferenceStore = JsonHelper.InstanceHolder.instance;
        if (getActivity() != null) {
            // Stays null when there is no activity; updateStatus then uses the generic texts.
            this.driverCard = ((Main_Activity) getActivity()).dialogHelper;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        this.rootView = layoutInflater.inflate(R.layout.fragment_drivercard, viewGroup, false);
        long toServerTime = this.preferenceStore.toServerTime(System.currentTimeMillis());
        // The cleanup runs at most once a day; otherwise the views are set up right away
        if (toServerTime - this.preferenceStore.getLongPref(getContext(), "driverCardV2_cfg", "lastCleanupDate", 0L) < 86400000) {
            setupViews();
        } else {
            // The date is saved before the thread starts, so recreating the view within the day
            // skips the cleanup. This branch does not call setupViews itself; the fragment is
            // passed to HistoryCleanupTask.
            this.preferenceStore.saveLongPref(getContext(), "driverCardV2_cfg", "lastCleanupDate", toServerTime);
            new Thread(new HistoryCleanupTask(this)).start();
        }
        return this.rootView;
    }
}
