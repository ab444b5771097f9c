/*
 * Shows two lists in one RecyclerView, statuses the user can choose and the history of statuses
 * already recorded, and switches between them with two toggle buttons that work as exclusive tabs.
 * The inner StatusSender serves as the group action callback. It checks the entered field values,
 * builds a JSON packet holding the status id and a time in seconds, writes the result to history
 * (and to event storage for start/stop statuses), then either queues the packet for sending or
 * stores it as a waiting packet. The attachment picker is launched from this fragment, so its
 * result returns to onActivityResult. onAttachmentAction saves the text views that handler needs
 * beforehand. onCreate also starts a status history cleanup on a background thread, at most once
 * every 24 hours.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;
import app.StatusStore;
import androidx.core.content.ContextCompat;
import com.google.android.material.snackbar.Snackbar;

public class HistoryFragment extends NightModeFragment implements StatusAdapter.OnClickStatusListener {
    public View rootView;
    public StatusAdapter statusAdapter;
    public DriverCardAdapter historyAdapter;
    public ArrayList statusList, historyList;

    public RecyclerView recyclerView;

    public OrdersHelper statusManager;

    public JsonHelper statusStore;

    public AppCompatTextView emptyText;

    public AppCompatTextView headerText;

    /**
     * Filled in onCreate with the translations map of the Translations singleton.
     */
    public HashMap statusConfig;

    public OrderItem selectedStatus;

    public Detail selectedGroup;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusManager = new OrdersHelper(getContext());
        statusStore = JsonHelper.InstanceHolder.instance;
        statusConfig = Translations.getInstance(getContext()).translations;

        Context context = getContext();
        // Both the current and the stored time are in server time, so their difference is not
        // thrown off by a device clock offset.
        long currentTime = statusStore.toServerTime(System.currentTimeMillis());
        // The default of 0 makes the first run always pass the 24-hour check below.
        long lastCleanup = statusStore.getLongPref(context, "statusesV2_cfg", "lastCleanupDate", 0L);
        long diff = currentTime - lastCleanup;
        // Run the cleanup at most once a day
        if (diff >= 24 * 60 * 60 * 1000) {
            statusStore.saveLongPref(context, "statusesV2_cfg", "lastCleanupDate", currentTime);
            new Thread(StatusHistoryCleanupTask.INSTANCE).start();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_status_page_v2, container, false);

        StatusStore store = new StatusStore();

        statusList = (ArrayList) store.loadStatusesFromFile(false);

        historyList = (ArrayList) store.readStatusesFiltered("statusesV2History", null, null, null);
        // Null results are replaced by empty lists, so the toggle handler and sendStatus can call
        // size() and add() on them.
        if (statusList == null)
            statusList = new ArrayList<>();
        if (historyList == null)
            historyList = new ArrayList<>();

        String historyText = getString(R.string.history);
        // Both buttons share one ToggleListener and show the same text whether checked or not, so
        // their checked state alone marks which list is active.
        ToggleButton toggleButton = rootView.findViewById(R.id.positive_button);
        ToggleListener toggleListener = new ToggleListener();
        toggleButton.setTextOn(historyText);
        toggleButton.setTextOff(historyText);
        toggleButton.setChecked(false);
        toggleButton.setOnCheckedChangeListener(toggleListener);

        toggleButton = rootView.findViewById(R.id.negative_button);
        String choiceText = getString(R.string.choiceStatus);
        toggleButton.setTextOn(choiceText);
        toggleButton.setTextOff(choiceText);
        toggleButton.setChecked(false);
        toggleButton.setOnCheckedChangeListener(toggleListener);

        recyclerView = rootView.findViewById(R.id.statusPageV2_list);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        DividerItemDecoration divider = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);

        // The custom divider drawable is used only while an activity is attached and the resource
        // resolves. Otherwise the decoration keeps its default drawable.
        if (getActivity() != null) {
            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.divider_recycle_view_padding);
            if (drawable != null) divider.setDrawable(drawable);
        }
        recyclerView.addItemDecoration(divider);

        statusAdapter = new StatusAdapter(this);
        // With no item animator, swapping adapters and calling notifyDataSetChanged redraws the
        // list at once instead of animating item changes.
        recyclerView.setItemAnimator(null);

        // The card listener is empty, so taps on history entries do nothing.
        historyAdapter = new DriverCardAdapter(getContext(), new DriverCardAdapter.CardListener() {
            public void onClickCardListener(View view, int position) {

            }
        });

        // Starts on the status choice list
        toggleButton.performClick();
        return rootView;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Uses the emptyText and headerText that onAttachmentAction stored just before it opened
        // the picker, so the picker must be opened through that method for these views to be set.
        statusManager.handleActivityResult(getContext(), requestCode, resultCode, data, HistoryFragment.class.toString(), emptyText, headerText, statusManager.fileItems);
    }

    /**
     * Checking either button puts its list and adapter into the RecyclerView and unchecks the
     * other button. If the user taps the button that is already active, it would toggle off, so
     * the code checks it again. That nested callback reloads the same list, so the active tab
     * stays selected.
     */
    public final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ToggleButton tb;
            // One empty-state TextView serves both lists, with text chosen per list.
            TextView noStatuses = rootView.findViewById(R.id.statusPageV2_noStatuses);
            if (buttonView.getId() == R.id.negative_button) {
                tb = rootView.findViewById(R.id.positive_button);

                if (isChecked) {
                    recyclerView.setAdapter(statusAdapter);
                    statusAdapter.items = statusList;
                    statusAdapter.notifyDataSetChanged();
                    tb.setChecked(false);
                    if (statusList == null || statusList.size() > 0) {
                        noStatuses.setVisibility(View.GONE);
                    } else {
                        noStatuses.setVisibility(View.VISIBLE);
                        noStatuses.setText(getString(R.string.noStatusesToSelect));
                    }
                }
            } else {
                tb = rootView.findViewById(R.id.negative_button);

                if (isChecked) {
                    recyclerView.setAdapter(historyAdapter);
                    historyAdapter.items = historyList;
                    historyAdapter.notifyDataSetChanged();
                    tb.setChecked(false);
                    if (historyList == null || historyList.size() > 0) {
                        noStatuses.setVisibility(View.GONE);
                    } else {
                        noStatuses.setVisibility(View.VISIBLE);
                        noStatuses.setText(getString(R.string.historyEmpty));
                    }
                }
            }

            // Only a user tap keeps the tapped button checked
            if (!buttonView.isPressed()) return;

            buttonView.setChecked(true);

            tb.setChecked(false);
        }
    }

    public final class StatusSender implements OrdersHelper.GroupActionCallback {

        public final OrderItem statusItem;
        public final MessageRecord statusRecord;
        public final boolean stopRequested;

        public StatusSender(OrderItem item, MessageRecord statusRecord, boolean stopRequested) {
            statusItem = item;
            this.statusRecord = statusRecord;
            this.stopRequested = stopRequested;
        }

        @Override
        public final boolean validateGroups(Map<String, MandatoryViews> buttonMap) {
            if (buttonMap == null)
                return false;

            JSONObject statusJSON = null;
            boolean hasFile = false;
            long currentTime = statusStore.toServerTime(System.currentTimeMillis());

            // Stopping a running event skips field validation, since sendStatus replaces the
            // packet with one that holds only the stop time.
            if (statusItem.isEventStatus && stopRequested && !buttonMap.isEmpty()) {
                //There is stop
                return sendStatus(hasFile, statusJSON, currentTime);
            }

            if (!buttonMap.isEmpty()) {
                statusJSON = new JSONObject();
                //sprawdzamy wartosci buttonów, sprawdzamy czy są wymagalne gdy to sprawdzenie przejdzie wysyłamy statusy
                if (!statusManager.buildResult(hasFile, statusJSON, statusItem.id, currentTime, getString(R.string.fieldRequired)).showError)
                    return sendStatus(true, statusJSON, currentTime);
                else
                    return false;
            } else
                return sendStatus(hasFile, statusJSON, currentTime);

        }

        @Override
        public final void onAttachmentAction(View view, AppCompatTextView emptyText, AppCompatTextView headerText) {
            // The files button shows the chosen attachments. Any other button opens the picker,
            // and the text views it will update are saved on the fragment for onActivityResult.
            if (view.getId() == R.id.groups_files)
                statusManager.showFilesDialog(getActivity(), emptyText, statusManager.fileItems);
            else {
                HistoryFragment.this.emptyText = emptyText;
                HistoryFragment.this.headerText = headerText;
                statusManager.openAttachmentPicker(HistoryFragment.this, view, HistoryFragment.class.toString());
            }
        }

        public final boolean sendStatus(boolean hasFile, JSONObject statusJSON, long currentTime) {
            String statusId = statusItem.id;
            JSONObject fullJSON;
            if (statusJSON == null)
                fullJSON = new JSONObject();
            else
                fullJSON = statusJSON;

            try {
                // The time is sent in whole seconds. For example, 5,000,999 ms becomes 5000.
                int remoteTime = (int) (currentTime / 1000L);
                fullJSON.put("id", statusId);
                fullJSON.put("remoteTime", remoteTime);
                if (statusItem.isEventStatus) {
                    if (stopRequested) {
                        // A stop carries only its stop time
                        fullJSON = new JSONObject();
                        fullJSON.put("stop", remoteTime);
                    } else
                        fullJSON.put("start", remoteTime);
                }
            } catch (JSONException exception) {
                LogFiles.logMessage("(createStatusJSONObject:JSONObject parse) ", exception);
                fullJSON = null;
            }
            if (fullJSON == null)
                return false;

            DriverCardController dialogController = new DriverCardController(getContext(), ((Main_Activity) getActivity()).dialogHelper);
            dialogController.autoStart();//poinformuj uzytkownika o rozpoczeciu wysylki

            StatusStore store = new StatusStore();
            // The command defaults to stop. A start overrides it with the start command, and a
            // plain status sets it to null.
            String status = "clbCmd_statusV2SendStop";
            // Create MessageRecord for history
            MessageRecord record = new MessageRecord(statusItem.id, statusItem.name, currentTime);
            record.setAccount(AtraxKT.serverConfig.getStandbyDriver().login);

            String msg;
            // A stop without stop text is only stored, everything else is queued for sending
            boolean storeJson = false;
            String stopPayload = null;
            if (statusItem.isEventStatus) {
                if (stopRequested) {
                    record.setEnteredData(fullJSON.toString());
                    msg = getString(R.string.statusHasBeenFinished);
                    // Record status codes are 0 for a plain status, 1 for an event start and 2 for
                    // an event stop.
                    record.setStatus(2);
                    // The message id of the record being stopped goes along with the stop packet.
                    // When that id is null or empty, the stop is stored as a waiting packet
                    // instead of being queued.
                    stopPayload = statusRecord.getMessageId();

                    // The event entry saved at start is deleted here, so the event no longer
                    // counts as running.
                    store.deleteEvent(statusItem.id); //usuwamy event z pamieci jesli zakonczylismy.
                    if (stopPayload == null || stopPayload.isEmpty())
                        storeJson = true;
                } else {
                    record.setEnteredData(fullJSON.toString());
                    msg = getString(R.string.statusHasBeenStarted);
                    record.setStatus(1);
                    store.saveStatus(true, "statusesV2Events", statusItem.id, currentTime, statusItem.name, currentTime, null, null, record.getStatus(), null, null, null);
                    status = "clbCmd_statusV2SendStart";
                }
            } else {
                msg = getString(R.string.statusHasBeenAdded);
                record.setStatus(0);
                record.setEnteredData(fullJSON.toString());
                status = null;
            }
            //saving in history
            store.saveStatus(true, "statusesV2History", statusItem.id, currentTime, statusItem.name, null, null, null, record.getStatus(), null, null, record.getEnteredData());

            // The new record is placed at index 0 of the list the history adapter shows, so the
            // newest entry comes first.
            historyList.add(0, record);

            statusStore.putLocationData(getContext(), fullJSON);

            if (storeJson)
                store.addWaitingPacket(fullJSON, AtraxKT.serverConfig.getStandbyDriver().login, statusItem.id, this.statusRecord.getTimestamp(), status);
            else {
                String finalData = fullJSON.toString();
                MessageQueue queue = MessageQueue.InstanceHolder.instance;
                boolean noFiles = statusManager.fileItems == null || statusManager.fileItems.isEmpty();
                // Files go with the order-link command only when the caller reported files and the
                // helper's file list is non-empty. Otherwise the packet is queued with the status
                // command chosen above.
                if (hasFile && !noFiles)
                    queue.enqueueFileWithCallback(AtraxKT.serverConfig, statusItem.id, currentTime, finalData, "clbCmd_sendOrderLink", stopPayload, "statusesV2Events");
                else
                    queue.enqueueFileWithCallback(AtraxKT.serverConfig, statusItem.id, currentTime, finalData, status, stopPayload, "statusesV2Events");
            }

            if (getActivity() != null)
                Snackbar.make(getActivity().findViewById(R.id.viewContainer), msg, 0).show();
            return true;
        }
    }

}
