/*
 * Builds the dashboard screen and keeps its driver-card status line, its first pending order and
 * its list of open statuses in step with local storage. onCreateView inflates the layout and hides
 * cards that the standby driver's permissions turn off. It then loads open status events into
 * statusAdapter and calls animateStatusCard, updateStatusValue and showFirstOrder, which all look
 * up views through rootView and so need it set first. showFirstOrder gets its order from
 * readFirstOrder, which reads the oldest matching row of ordersV2. StopStatusListener ends one
 * status: it records a stop time, removes the status from the adapter's list, stores a history
 * entry and then either queues the stop or saves it as a waiting packet.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;
import app.StatusStore;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.material.snackbar.Snackbar;

public class DashboardFragment extends NightModeFragment {
    /**
     * Set in onCreateView. Every view lookup in this class goes through it, so the helper methods
     * must not run before the view exists.
     */
    public View rootView;
    public static final int lastStatusCode = 0;
    /**
     * Created in onCreateView. Its items list is filled by the initial load and changed in place
     * by StopStatusListener.
     */
    public StatusAdapter statusAdapter;
    /**
     * One instance is shared by the order card and its menu button, and it is detached again when
     * no order is shown.
     */
    public final MenuClickListener menuClickListener = new MenuClickListener();

    /**
     * Picks the text and colour of the driver-card status from the last event. No event shows the
     * begin prompt in green, status 1 shows the started text in green, and any other status shows
     * the finished text in color3. A dialogHelper with ownDriverCardName set supplies its own
     * names; otherwise a translation under messages_status is used, with the string resource as
     * fallback.
     */
    public final void updateStatusValue(final MessageRecord lastMessage) {
        TextView textViewStatusText = rootView.findViewById(R.id.ordersV2WorkCard_statusValueText);

        OrderItem dcard = null;
        // dcard stays null when the fragment is detached, and the plain string resources below are
        // then used.
        if (getActivity() != null) {dcard = ((Main_Activity)getActivity()).dialogHelper;}

        String value;
        int resColor;
        if(lastMessage == null) {
            value = getString(R.string.begin);
            resColor = ContextCompat.getColor(getContext(), R.color.green2);
        }
        else if(lastMessage.getStatus() != 1) {
            if(dcard == null) {value = getString(R.string.finished2);}
            else {
                // With custom names, alternativeName labels the stopped state and name labels the
                // started state further down.
                if(dcard.ownDriverCardName) {value = dcard.alternativeName;}
                else {value = Translations.translateOrKey(Translations.getInstance(getContext()).translations, "messages_status", "id_drivercard_stop", getString(R.string.finished2));}
            }
            resColor = ContextCompat.getColor(getContext(), R.color.color3);
        }
        else {
            if(dcard == null) {value = getString(R.string.commenced);}
            else {
                if(dcard.ownDriverCardName) {value = dcard.name;}
                else {value = Translations.translateOrKey(Translations.getInstance(getContext()).translations, "messages_status", "id_drivercard_start", getString(R.string.commenced));}
            }
            resColor = ContextCompat.getColor(getContext(), R.color.green2);
        }

        textViewStatusText.setText(value);
        textViewStatusText.setTextColor(resColor);
    }

    /**
     * Hides the whole card and returns early when orders are disabled for the standby driver.
     * Otherwise it shows the order from readFirstOrder, or the no-orders text when that returns
     * null.
     */
    public final void showFirstOrder() {
        TextView textStatusName = rootView.findViewById(R.id.ordersV2Status_statusName);
        CardView cardViewMainLayout = rootView.findViewById(R.id.ordersV2Order_mainLayout);

        if(!AtraxKT.serverConfig.getStandbyDriver().permissions.ordersEnabled) {cardViewMainLayout.setVisibility(View.GONE); return;}

        OrdersHelper helper = new OrdersHelper(getContext());
        ClickTarget order = readFirstOrder(helper);
        if(order != null) {
            cardViewMainLayout.setOnClickListener(menuClickListener);

            // Example: order number 12/A with stage name Loading gives the title 12/A Loading.
            textStatusName.setText(order.getOrderNoOrEmpty().concat(" ").concat(order.stageName));

            TextView textStatusAdress = rootView.findViewById(R.id.ordersV2Status_address);
            textStatusAdress.setText(order.address.name);
            textStatusAdress.setVisibility(View.VISIBLE);

            View buttonMenu = rootView.findViewById(R.id.ordersV2Status_statusButton);
            buttonMenu.setVisibility(View.VISIBLE);
            buttonMenu.setOnClickListener(menuClickListener);
        }
        else {
            // Clearing the listeners stops the empty card and the hidden button from reacting to
            // taps.
            cardViewMainLayout.setOnClickListener(null);

            textStatusName.setText(R.string.noOrders);

            View addressOfOrder = rootView.findViewById(R.id.ordersV2Status_address);
            View buttonMenu = rootView.findViewById(R.id.ordersV2Status_statusButton);

            // INVISIBLE keeps the space of the address and button, so the card keeps its height;
            // GONE collapses them.
            if(AtraxKT.keepEmptyLayout) {
                addressOfOrder.setVisibility(View.INVISIBLE);
                buttonMenu.setVisibility(View.INVISIBLE);
            }
            else {
                addressOfOrder.setVisibility(View.GONE);
                buttonMenu.setVisibility(View.GONE);
            }

            buttonMenu.setOnClickListener(null);
        }
    }

    /**
     * Returns null when the database is missing, no row matches, orderJSON is null or empty, the
     * JSON fails to parse, or a SQLite, null-pointer or illegal-state error is thrown. Each
     * failure is logged rather than passed on to the caller.
     */
    private ClickTarget readFirstOrder(OrdersHelper helper) {
        ClickTarget orderResult = null;

        try {
            android.database.sqlite.SQLiteDatabase db = DatabaseHelper.InstanceHolder.instance.getDatabase();
            if(db == null) {LogFiles.logMessage("(readFirstOrder) Database.getInstance().getDatabase() == null", null);}
            else {
                // Ascending timestamp with LIMIT 1 yields the oldest order whose exe_status is not
                // 3.
                String sql = "SELECT * FROM ordersV2 WHERE exe_status!=3 ORDER BY timestamp ASC LIMIT 1";
                android.database.Cursor cursor = db.rawQuery(sql, null);

                try {
                    if(cursor != null && cursor.moveToFirst()) {
                        if(cursor.getCount() > 0) {
                            String json = cursor.getString(cursor.getColumnIndex("orderJSON"));

                            if(json != null && !json.isEmpty()) {
                                JSONObject jsonOrder;

                                try {
                                    jsonOrder = new JSONObject(json);
                                    orderResult = helper.parseOrderToObject(jsonOrder);
                                } catch (JSONException e) {
                                    LogFiles.logMessage("(readFirstOrder:JSONObject parse) ", e);
                                    // A parse failure skips updateOrderFromCursor, so no half-filled
                                    // order is returned.
                                    return null;
                                }

                                // Fills the parsed order from the other columns of the same row,
                                // so it must run before the finally block closes the cursor.
                                helper.updateOrderFromCursor(orderResult, cursor);
                            }
                        }
                    }
                }
                finally {if(cursor != null) {cursor.close();}}
            }
        }
        catch(android.database.sqlite.SQLiteException | NullPointerException | IllegalStateException e) {
            LogFiles.logMessage("(readFirstOrder) ", e);
            // Drops any order parsed before the error, so callers get either a finished result or
            // null.
            orderResult = null;
        }

        return orderResult;
    }

    /**
     * Callback that finishes one status when its group action is confirmed. The mandatoryFields
     * map is not read.
     */
    public final class StopStatusListener implements OrdersHelper.GroupActionCallback {
        public final OrderItem status;

        @Override
        public final boolean validateGroups(Map<String, MandatoryViews> mandatoryFields) {
            JsonHelper app = JsonHelper.InstanceHolder.instance;
            final long deviceMillis = System.currentTimeMillis();
            // This one server-time value is reused for the JSON, the history entry and the queued
            // message.
            final long serverMillis = app.toServerTime(deviceMillis);

            JSONObject jsonStatus;
            try {
                jsonStatus = new JSONObject();
                // Milliseconds become whole seconds cast to int. For example, 1,700,000,000,123 ms
                // becomes 1700000000.
                jsonStatus.put("stop", (int) (serverMillis / 1000L));
            } catch (JSONException e) {
                LogFiles.logMessage("(createStatusJSONObject:JSONObject parse) ", e);
                jsonStatus = null;
            }
            // Returns false before touching storage or the list.
            if(jsonStatus == null) {return false;}

            DriverCardController dcardController = new DriverCardController(getContext(), ((Main_Activity)getActivity()).dialogHelper);
            // Only a non-null event from autoStart refreshes the status line.
            MessageRecord lastStatus = dcardController.autoStart();
            if(lastStatus != null) {updateStatusValue(lastStatus);}

            StatusStore statusStore = new StatusStore();
            // The open event is removed from storage before the history entry is saved further
            // down.
            statusStore.deleteEvent(status.id);

            // animate only when the list is now empty or the status was not in it
            ArrayList<OrderItem> statuses = statusAdapter.items;
            boolean animate = true;
            for(int i = 0; i < statuses.size(); i++) {
                if(statuses.get(i).id.equals(status.id)) {
                    statuses.remove(i);
                    statusAdapter.notifyDataSetChanged();
                    animate = statuses.size() == 0;
                    break;
                }
            }
            // Example: with three statuses, removing one leaves two and the card stays visible.
            // Removing the last one leaves zero with animate true, so the card scales down before
            // it is hidden.
            animateStatusCard(statuses.size(), animate);

            statusStore.saveStatus(true, "statusesV2History", status.id, serverMillis, status.name, null, null, null, 2, null, null, jsonStatus.toString());
            app.putLocationData(getContext(), jsonStatus);

            // A status with a message id goes through MessageQueue with the callback name
            // clbCmd_statusV2SendStop. A status without one is stored as a waiting packet under
            // the driver's login and the same callback name.
            if(status.messageId != null && !status.messageId.isEmpty()) {
                MessageQueue.InstanceHolder.instance.enqueueFileWithCallback(AtraxKT.serverConfig, status.id, serverMillis, jsonStatus.toString(), "clbCmd_statusV2SendStop", status.messageId, "statusesV2Events");
            }
            else {
                String login = AtraxKT.serverConfig.getStandbyDriver().login;
                statusStore.addWaitingPacket(jsonStatus, login, status.id, status.timestamp, "clbCmd_statusV2SendStop");
            }

            // A duration of 0 equals Snackbar.LENGTH_LONG.
            Snackbar.make(getActivity().findViewById(R.id.viewContainer), getString(R.string.statusHasBeenFinished), 0).show();
            return true;
        }
        @Override
        public final void onAttachmentAction(View v, AppCompatTextView tvFilename, AppCompatTextView tvSize) {}

        public StopStatusListener(OrderItem status) {this.status = status;}
    }

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        final View layoutDriverCardDivider = rootView.findViewById(R.id.ordersV2DriverCardSpace);
        final View layoutDriverCardDivider2 = rootView.findViewById(R.id.ordersV2DriverCardSpace2);
        final View cardViewDriverCard = rootView.findViewById(R.id.ordersV2DriverCard);

        // The divider spaces are hidden only when both the driver-card and messages permissions
        // are on. If either one is off, they are shown.
        if(AtraxKT.serverConfig.getStandbyDriver().permissions.drivercardEnabled && AtraxKT.serverConfig.getStandbyDriver().permissions.messagesEnabled) {
            layoutDriverCardDivider.setVisibility(View.GONE);
            layoutDriverCardDivider2.setVisibility(View.GONE);
        }
        else {
            layoutDriverCardDivider.setVisibility(View.VISIBLE);
            layoutDriverCardDivider2.setVisibility(View.VISIBLE);
        }

        if(!AtraxKT.serverConfig.getStandbyDriver().permissions.drivercardEnabled) {cardViewDriverCard.setVisibility(View.GONE);}
        else {
            cardViewDriverCard.setVisibility(View.VISIBLE);
            // The integer passed to DashboardClickListener tells apart the driver-card, messages
            // and SOS cards, which share one listener class.
            cardViewDriverCard.setOnClickListener(new DashboardClickListener(this, 0));
        }

        final View cardViewMessages = rootView.findViewById(R.id.ordersV2MessagesCard);
        if(!AtraxKT.serverConfig.getStandbyDriver().permissions.messagesEnabled) {cardViewMessages.setVisibility(View.GONE);}
        else {
            cardViewMessages.setVisibility(View.VISIBLE);
            cardViewMessages.setOnClickListener(new DashboardClickListener(this, 1));
        }

        TextView textUnderLogo = rootView.findViewById(R.id.underLogoName);

        final View layoutSOS = rootView.findViewById(R.id.sosButton);
        if(AtraxKT.serverConfig.getStandbyDriver().permissions.sosWidget) {
            layoutSOS.setVisibility(View.VISIBLE);
            layoutSOS.setOnClickListener(new DashboardClickListener(this, 2));
        }
        else {layoutSOS.setVisibility(View.GONE);}

        RecyclerView recyclerView = rootView.findViewById(R.id.ordersV2Status_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // With no item animator, notifyDataSetChanged redraws rows without change animations.
        // Nested scrolling is off, so the list moves with its parent.
        recyclerView.setItemAnimator(null);
        recyclerView.setNestedScrollingEnabled(false);

        statusAdapter = new StatusAdapter(new LoginFlowHandler(this, 3));
        recyclerView.setAdapter(statusAdapter);

        ArrayList<OrderItem> statuses = statusAdapter.items;

        StatusStore statusStore = new StatusStore();
        // Each stored event returned for statusesV2Events with the filter value 1 becomes an
        // OrderItem carrying its id, name, message id and timestamp.
        List<MessageRecord> events = statusStore.readStatusesFiltered("statusesV2Events", null, 1, null);
        if(events != null && events.size() > 0) {
            for(MessageRecord event : (ArrayList<MessageRecord>)events) {
                OrderItem status = new OrderItem();
                status.id = event.getId();
                status.name = event.getName();
                status.messageId = event.getMessageId();
                status.timestamp = event.getTimestamp();

                statuses.add(status);
            }
            statusAdapter.notifyDataSetChanged();
        }
        // Passing true means an empty list plays the hide animation on first display.
        animateStatusCard(statuses.size(), true);
        // The first driverCardEvents entry for the standby driver's login sets the status line. If
        // there is none, the begin prompt is shown.
        updateStatusValue(DriverCardController.findFirstEvent("driverCardEvents", AtraxKT.serverConfig.getStandbyDriver().login));
        showFirstOrder();

        return rootView;
    }

    /**
     * When itemCount is 0 the card is hidden, after first scaling it from full size to nothing
     * around its centre over 250 ms if isEmpty is true. Any other count makes the card visible.
     */
    public final void animateStatusCard(int itemCount, boolean isEmpty) {
        final View cardView = rootView.findViewById(R.id.ordersV2Status_cardView);

        if(itemCount == 0) {
            if (isEmpty) {
                ScaleAnimation animHide;
                animHide = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animHide.setDuration(250);
                cardView.startAnimation(animHide);
            }
            cardView.setVisibility(View.GONE);
        }
        else {
            cardView.setVisibility(View.VISIBLE);
            if(itemCount == 0) {
                ScaleAnimation animShow;
                animShow = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animShow.setDuration(250);
                cardView.startAnimation(animShow);
            }
        }
    }

    @Override
    public final void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sends ACTION_CLEAR_MESSAGES_COUNTERS through LocalBroadcastManager every time the view
        // is created. Only receivers registered in the same process get it.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ACTION_CLEAR_MESSAGES_COUNTERS"));
    }

    /**
     * Tapping the order card or its button removes the MENU_ID_ORDERS shortcut through the host
     * activity, cast to KioskScreen. Nothing happens when the fragment is detached.
     */
    public final class MenuClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View view) {
            if(getActivity() != null) {((KioskScreen) getActivity()).removeShortcut("MENU_ID_ORDERS");}
        }
    }
}
