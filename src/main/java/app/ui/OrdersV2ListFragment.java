/*
 * Shows a driver's order stages as cards in two tabs, one for active stages and one for finished
 * stages, and handles the actions taken on those cards. loadOrders reads every stored order,
 * splits it by progress status into two lists and sorts both; the tab listener then hands one list
 * to the card adapter. Card buttons move a stage through progress statuses, save each change
 * through the order helper, queue it for sending and mark the matching chat message as read.
 * Finishing a stage opens a groups dialog whose callback checks the required fields, completes the
 * order and moves it to the finished list.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;
import app.StatusStore;
import androidx.core.content.ContextCompat;
import com.google.android.material.snackbar.Snackbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class OrdersV2ListFragment extends NightModeFragment implements ItemActionHandler.OnCardActionListener {
    public static final int pageIndex = 0;
    /**
     * Shared preferences and JSON helper; it also converts device time to server time for every
     * stored timestamp.
     */
    public final JsonHelper prefs = JsonHelper.InstanceHolder.instance;
    public View rootView;
    public OrdersHelper orderManager;
    public ItemActionHandler ordersAdapter;
    /**
     * Stages whose progress status is not 3, in the order sortOrders leaves them; replaced on each
     * loadOrders call.
     */
    public ArrayList activeOrders;
    /**
     * Stages with progress status 3 from the last seven days; completeOrder appends to it, and
     * onMenuItemClick reads from it by adapter position.
     */
    public ArrayList finishedOrders;
    /**
     * Taken from the arguments in onCreate; only the first onCreateView opens the finished tab
     * from it, because that method clears it afterwards.
     */
    public boolean historyPage;
    /**
     * Id of the order to scroll to, from the arguments; scrollToOrder clears it after its first
     * pass, so only one list is ever searched.
     */
    public String orderId;
    /**
     * Translation table handed to the groups dialog when a stage is finished.
     */
    public HashMap settingsMap;
    /**
     * These two views are kept from onAttachmentAction until onActivityResult, so the picker
     * result can update the dialog that launched it; onButtonClick clears them on every card
     * click.
     */
    public AppCompatTextView noOrdersView;
    public AppCompatTextView pendingTextView;

    /**
     * Lists an order's attachments in a dialog; does nothing when the helper or order is null or
     * the order has no attachments.
     */
    public static void showAttachments(Context context, OrdersHelper helper, ClickTarget order) {
        if (helper != null && order != null) {
            List<FileInfo> attachments = order.information.attachments;
            if (attachments != null && !attachments.isEmpty()) {
                ArrayList<ItemListAdapter.ListItem> items = new ArrayList<>();
                int colorGreen = ContextCompat.getColor(context, R.color.green);

                for (FileInfo attachment : order.information.attachments) {

                    //jesli plik istnieje daj color green
                    int fileColor = 0;
                    String orgFile = null;
                    int fileIcon = R.drawable.ic_alert;
                    // A file counts as present only when its path is non-empty and the file can be
                    // read; otherwise it keeps the alert icon, colour 0 and a null path.
                    if (attachment.orgFileNameWithPath != null && !attachment.orgFileNameWithPath.isEmpty() && new File(attachment.orgFileNameWithPath).canRead()) {
                        fileColor = colorGreen;
                        fileIcon = R.drawable.ic_fab_check;
                        orgFile = attachment.orgFileNameWithPath;
                    }

                    // The file path, null for a missing file, is the item's path, so the click
                    // listener below gets nothing to open for a missing file.
                    items.add(new ItemListAdapter.ListItem(attachment.fileId, fileIcon, fileColor, orgFile, attachment.fileName));
                }

                ItemListAdapter adapter = new ItemListAdapter(context, items);

                DialogHelper messageHelper = new DialogHelper();
                // The same not-accessible message is used for every item; the listener shows it
                // when a file cannot be opened.
                messageHelper.showListDialog(context, adapter, false,
                        context.getString(R.string.btnCLOSE_upperCase),
                        helper.new FileItemClickListener(context, messageHelper, context.getString(R.string.fileAccessUnaccessibleOrRemoved)));
            }
        }
    }

    @Override
    public final void onMenuItemClick(MenuItem menuItem, OrderViewHolder holder) {
        int id = menuItem.getItemId();

        DialogHelper dialogHelper = new DialogHelper();
        int layoutDialog = (id == R.id.additionalInfo) ? R.layout.orders_v2_history_additional_info : R.layout.orders_v2_history_entered_data;
        // The dialog is shown before the data checks, so an order without entered data gets an
        // empty dialog.
        dialogHelper.showOptionDialog(getContext(), layoutDialog, R.style.customDialogThemeWide, null, 0, true, true, null, null, null);
        EnteredDataView enteredData = new EnteredDataView(getContext());
        View rootDialogView = dialogHelper.dialogView;
        if (finishedOrders != null && !finishedOrders.isEmpty()) {
            // The holder's adapter position indexes finishedOrders directly, so this relies on the
            // finished tab being the list the adapter shows.
            ClickTarget order = (ClickTarget) finishedOrders.get(holder.getAdapterPosition());
            // Orders that were completed without entered data get no fields filled in, whichever
            // menu item was chosen.
            if (order.enteredData != null && !order.enteredData.isEmpty()) {
                if (id == R.id.additionalInfo) {

                    OrdersHelper helper = orderManager;
                    int position = holder.getLayoutPosition();
                    TextView orderStageNameTextView = rootDialogView.findViewById(R.id.orderStageName);
                    orderStageNameTextView.setText(order.stageName);

                    TextView orderNumberTextView = rootDialogView.findViewById(R.id.orderNumber);
                    orderNumberTextView.setText(order.getOrderNoOrEmpty());

                    TextView orderAddressTextView = rootDialogView.findViewById(R.id.orderAddress);
                    OrdersHelper.setAddressView(enteredData.context, order, orderAddressTextView);

                    AppCompatTextView orderFilesTextView = rootDialogView.findViewById(R.id.orderFiles);

                    AppCompatTextView orderArrivalInfoTextView = rootDialogView.findViewById(R.id.orderArrivalInfo);
                    orderArrivalInfoTextView.setText(order.processedData.arrivalInfo);

                    TextView orderCustomerTextView = rootDialogView.findViewById(R.id.orderCustomer);
                    OrdersHelper.setSubCustomerView(order, orderCustomerTextView);

                    TextView orderDescriptionTextView = rootDialogView.findViewById(R.id.orderDescription);
                    OrdersHelper.setDescriptionView(order, orderDescriptionTextView);

                    TextView referenceNoView = rootDialogView.findViewById(R.id.referenceNo);
                    OrdersHelper.setReferenceNoView(order, referenceNoView);

                    //Files
                    String orderJSON = order.orderJSON;
                    Objects.requireNonNull(helper);

                    // The files text is rebuilt from the order JSON each time, so attachments from
                    // an earlier opening do not build up.
                    if (order.processedData != null)
                        order.processedData.files = null; //reset files on list of attachments

                    // When the JSON or its information or attachments key is missing, files stays
                    // null after the reset above.
                    if (orderJSON != null && !orderJSON.isEmpty())
                        try {
                            JSONObject orderObject = new JSONObject(orderJSON);
                            if (!orderObject.isNull("information")) {
                                JSONObject informationObject = orderObject.getJSONObject("information");
                                if (!informationObject.isNull("attachments"))
                                    helper.parseAttachments(informationObject, order);
                            }
                        } catch (JSONException e) {
                            LogFiles.logMessage("(parseAttachmentsFromJSON:JSONObject parse) ", e);
                        }

                    OrdersHelper.setTextOrHide(order.processedData.files, orderFilesTextView);

                    // The listener keeps the layout position so it can find this card's files when
                    // the text is tapped.
                    orderFilesTextView.setOnClickListener(new ItemClickListener(this, position, 1));

                } else
                    enteredData.showEnteredData(orderManager, rootDialogView, order, holder.getLayoutPosition(), this);
            }
        }
    }

    @Override
    public final void onButtonClick(View view, int action) {
        noOrdersView = null;
        pendingTextView = null;
        if (ordersAdapter.items != null && ordersAdapter.items.size() != 0) {
            ClickTarget order = ordersAdapter.items.get(action);
            // One server-time timestamp is used for the status change and for the read queue
            // entry, so both record the same moment.
            long timestamp = prefs.toServerTime(System.currentTimeMillis());
            boolean statusChanged = false;
            int id = view.getId();

            if (id == R.id.orderAddress) {
                copyAddressToClipboard(order);
            } else if ((id == R.id.orderBeginButtonLayout) && (order.allowedButtonClick == 1) && ((order.buttonsClicked & 8) != 8)) {
                order.processedData.progressStatus = 1;
                order.buttonsClicked |= 8;
                statusChanged = true;
            } else if ((id == R.id.orderNavigateStartButton) && order.processedData.progressStatus != 3) {

                ServiceHolder mapSetup = new ServiceHolder();
                // The navigation dialog is offered only when the license check reports
                // copyRequired and the server config has no private APN; in every other case the
                // unsupported-functionality dialog is shown.
                if (mapSetup.checkLicenseValidity().copyRequired) {

                    if (!AtraxKT.serverConfig.privateAPN) {
                        DialogHelper startActivityDialog = new DialogHelper();

                        Context context = getContext();
                        String negativeButton = getString(R.string.btnNO_upperCase);
                        String positiveButton = getString(R.string.btnYES_upperCase);
                        ClickListener2 listener = new ClickListener2(this, startActivityDialog, order, 2);
                        ClickListener2 listener2 = new ClickListener2(this, startActivityDialog, order, 3);

                        // Gives up quietly if the context can no longer show a dialog.
                        if (startActivityDialog.isContextInvalid(context))
                            return;

                        // The confirm dialog is built on the main thread, with separate listener
                        // codes for its two buttons.
                        MapDialogTask showActivityDialogTask = new MapDialogTask(startActivityDialog, context, negativeButton, positiveButton, listener, listener2);
                        startActivityDialog.runOnMainThread(showActivityDialogTask);
                        return;
                    }
                    DialogHelper mapActivityDialog = new DialogHelper();
                    mapActivityDialog.showCustomDialog(getContext(), null, getString(R.string.functionalityNotSupported), 2, true, true, null, getString(R.string.btnCLOSE_upperCase), null, null, null);
                } else {
                    DialogHelper mapActivityDialog = new DialogHelper();
                    mapActivityDialog.showActivityDialog(getActivity(), getString(R.string.functionalityNotSupported), 2, true, true, null, getString(R.string.btnCLOSE_upperCase), null, null, null);
                }

            } else if ((id == R.id.orderApproachButtonLayout) && (order.allowedButtonClick == 4) && ((order.buttonsClicked & 1) != 1)) {
                order.processedData.progressStatus = 4;
                order.buttonsClicked |= 1;
                statusChanged = true;
            } else if ((id == R.id.orderAwaitButtonLayout) && (order.allowedButtonClick == 2) && ((order.buttonsClicked & 4) != 4)) {
                order.processedData.progressStatus = 2;
                order.buttonsClicked |= 4;
                statusChanged = true;
            } else if (((id == R.id.orderFinishButtonLayout) && (order.allowedButtonClick == 3) && (order.buttonsClicked & 16) != 16)) {
                ShipmentRequest shipmentRequest = order.information;
                // The first sensor's reminder is used only when its alarm is on and the second
                // sensor's alarm is not; when the second alarm is on, the next branch is taken
                // instead.
                if ((shipmentRequest != null) && (shipmentRequest.temperatureAlarm != null) && shipmentRequest.temperatureAlarm && ((order.information.temperature2Alarm == null) || !order.information.temperature2Alarm)) {
                    String message = null;
                    // The "#.#" pattern keeps at most one decimal and drops a trailing zero, so
                    // 4.0 is shown as "4" and 3.14 as "3.1".
                    if ((order.information.minTemperature != null) && (order.information.maxTemperature != null))
                        message = String.format(getString(R.string.rememberTemperatureRangeSet), new DecimalFormat("#.#").format(order.information.minTemperature), new DecimalFormat("#.#").format(order.information.maxTemperature));
                    else if (order.information.minTemperature != null)
                        message = String.format(getString(R.string.rememberTemperatureSet), new DecimalFormat("#.#").format(order.information.minTemperature));
                    else if (order.information.maxTemperature != null)
                        message = String.format(getString(R.string.rememberTemperatureSet), new DecimalFormat("#.#").format(order.information.maxTemperature));

                    // When a reminder is shown, this click ends here and the groups dialog is not
                    // opened from this method; it opens directly only when no temperature limit is
                    // set.
                    if (message != null) {
                        DialogHelper dh = new DialogHelper();
                        ClickListener2 clickListener = new ClickListener2(this, dh, order, 0);
                        dh.showActivityDialog(getActivity(), message, 2, true, false, null, getString(R.string.btnCLOSE_upperCase), clickListener, clickListener, clickListener);
                        return;
                    }
                } else if ((order.information != null) && (order.information.temperature2Alarm != null) && order.information.temperature2Alarm) {
                    String message = null;
                    if ((order.information.minTemperature2 != null) && (order.information.maxTemperature2 != null))
                        message = String.format(getString(R.string.rememberTemperature2RangeSet), formatLimit(order.information.minTemperature), formatLimit(order.information.maxTemperature), new DecimalFormat("#.#").format(order.information.minTemperature2), new DecimalFormat("#.#").format(order.information.maxTemperature2));
                    else if (order.information.minTemperature2 != null)
                        message = String.format(getString(R.string.rememberTemperature2Set), formatLimit(order.information.minTemperature), new DecimalFormat("#.#").format(order.information.minTemperature2));
                    else if (order.information.maxTemperature2 != null)
                        message = String.format(getString(R.string.rememberTemperature2Set), formatLimit(order.information.minTemperature), new DecimalFormat("#.#").format(order.information.maxTemperature2));

                    if (message != null) {
                        DialogHelper dh = new DialogHelper();
                        ClickListener2 clickListener = new ClickListener2(this, dh, order, 1);
                        dh.showActivityDialog(getActivity(), message, 2, true, false, null, getString(R.string.btnCLOSE_upperCase), clickListener, clickListener, clickListener);
                        return;
                    }
                }

                showOrderGroups(order);
            } else if ((id == R.id.orderFiles) && (order.information != null) && (order.information.attachments != null) && order.information.attachments.size() > 0) {

                List<FileInfo> attachments = order.information.attachments;
                ArrayList<ItemListAdapter.ListItem> fileItems = new ArrayList<>();
                // Finds the downloaded files stored for this order; a row whose file_id matches an
                // attachment marks that attachment as downloaded.
                try (Cursor filesCursor = DatabaseHelper.InstanceHolder.instance.query("ordersFilesV2", null, "order_id = ?", new String[]{order.id}, null)) {
                    // moveToFirst returns false on an empty result, so an order with no stored
                    // files skips the row scan entirely.
                    boolean hasDownloadedFiles = filesCursor != null && filesCursor.moveToFirst() && filesCursor.getCount() > 0;
                    int colorGreen = ContextCompat.getColor(orderManager.context, R.color.green);
                    for (FileInfo attachment : attachments) {
                        String fileName = attachment.fileName;
                        String mediaUrl = null;
                        int fileIcon = R.drawable.download;
                        int fileColor = 0;
                        // The scan starts from the first row for each attachment, so the work
                        // grows with attachments times rows, and only the first matching row is
                        // used.
                        if (hasDownloadedFiles) {
                            //search starts from the first row for every attachment
                            filesCursor.moveToFirst();
                            while (!filesCursor.isAfterLast()) {
                                String fileId = filesCursor.getString(filesCursor.getColumnIndex("file_id"));
                                if (attachment.fileId.equals(fileId)) {
                                    mediaUrl = filesCursor.getString(filesCursor.getColumnIndex("media_url"));
                                    // A downloaded file is shown under the last path segment of
                                    // its stored media URL, not its attachment name.
                                    fileName = new File(mediaUrl).getName();
                                    fileColor = colorGreen;
                                    fileIcon = R.drawable.ic_fab_check;
                                    break;
                                }
                                filesCursor.moveToNext();
                            }
                        }
                        // A file with no row keeps the download icon and a null URL, so the
                        // listener shows the downloading message instead of opening it.
                        fileItems.add(new ItemListAdapter.ListItem(attachment.fileId, fileIcon, fileColor, mediaUrl, fileName));
                    }
                }
                ItemListAdapter adapter = new ItemListAdapter(getActivity(), fileItems);
                DialogHelper filesActivityDialog = new DialogHelper();
                filesActivityDialog.showActivityListDialog(getActivity(), R.layout.alertdialog_customlist, adapter, false, getString(R.string.btnCLOSE_upperCase), orderManager.new FileItemClickListener(getActivity(), filesActivityDialog, getString(R.string.fileIsBeingDownloaded)));
            } else if (id == R.id.orderAdditionalInfoButton) {
                // The flag lives on the order object, so the expanded state survives the card
                // being rebound while the list is in memory.
                order.processedData.isAdditionalInformationShown = !order.processedData.isAdditionalInformationShown; //saved expanded state of card
                // Redraws only this card, with a payload, instead of the whole list.
                ordersAdapter.notifyItemChanged(action, 1);
            } else if (id == R.id.orderReadOrderButton) {
                order.readStatus = 1;
                // Sets the read status to 1 in the database with every other column passed as
                // null.
                boolean readed = orderManager.updateOrderDB(order.id, null, null, null, null, 1, null);

                // The read entry is queued and the chat message marked only when the database
                // update succeeded.
                if (readed) {
                    ordersAdapter.notifyItemChanged(action, 2);
                    MessageQueue fileQueue = MessageQueue.InstanceHolder.instance;
                    // Queue entry of type 12 carries the order id, the server-time timestamp and
                    // the standby driver's login, with no data body.
                    MessageQueue.QueueItem readedEntry = new MessageQueue.QueueItem(12);
                    readedEntry.timestamp = timestamp;
                    readedEntry.enabled = true;
                    readedEntry.fileId = order.id;
                    readedEntry.userLogin = AtraxKT.serverConfig.getStandbyDriver().login;
                    readedEntry.data = null;
                    fileQueue.addToQueue(readedEntry);
                    markMessageRead(order, null);
                }

            }

            // Runs for the begin, approach and await buttons; finishing is handled by the groups
            // dialog callback.
            if (statusChanged) {
                new DriverCardController(getContext(), ((Main_Activity) getActivity()).dialogHelper).autoStart();
                // actionTimestamp is set before the status JSON is built and queued, so the saved
                // row, the JSON and the queue entry all share the same time.
                order.processedData.actionTimestamp = timestamp;
                // Stores the new progress status, time and button bits; the null columns are
                // passed as null.
                orderManager.updateOrderDB(order.id, null, order.processedData.progressStatus, timestamp, order.buttonsClicked, null, null);
                ordersAdapter.notifyDataSetChanged();

                // Passing null means no entered data is added to the status JSON.
                JSONObject entertedDataJSONObject = orderManager.createStatusJson(null, order);
                if (entertedDataJSONObject != null) {
                    prefs.putLocationData(getContext(), entertedDataJSONObject);
                    MessageQueue.InstanceHolder.instance.enqueueFileData(AtraxKT.serverConfig, order.id, order.processedData.actionTimestamp, entertedDataJSONObject.toString());
                }

                markMessageRead(order, null);
            }
        }
    }

    /**
     * Formats one temperature limit with at most one decimal, or "-" when it is null; for example
     * 5.0 gives "5" and null gives "-".
     */
    private static String formatLimit(Object limit) {
        return limit == null ? "-" : new DecimalFormat("#.#").format(limit);
    }

    /**
     * Opens the finish dialog built from the groups in the order's settings JSON; returns early
     * when settings or groups is missing or the settings give no result.
     */
    public final void showOrderGroups(ClickTarget order) {
        try {
            JSONObject orderObject = new JSONObject(order.orderJSON);
            if (orderObject.isNull("settings"))
                return;

            JSONObject settingsObject = orderObject.getJSONObject("settings");
            if (settingsObject.isNull("groups"))
                return;

            //driver card
            StatusStore statusStore = new StatusStore();
            // The settings object is parsed for the groups the driver must fill before the stage
            // can be finished.
            OrderItem driverCard = statusStore.parseStatus(settingsObject);
            if (driverCard == null)
                return;

            if (driverCard.groups != null)
                orderManager.showOrderGroupsDialog(getContext(), settingsMap, getString(R.string.confirmFinish), order.stageName, order.getOrderNoOrEmpty(), getString(R.string.fillFields), driverCard.groups, new OrderActionListener(order));

            // This check runs even when no groups dialog was shown. It clears the
            // translationsReaded preference and warns that a translation is missing.
            if (Translations.fallbackUsed) {
                prefs.saveBoolPref(getContext(), "common_cfg", "translationsReaded", false);

                DialogHelper showActivityDialog = new DialogHelper();
                showActivityDialog.showActivityDialog(getActivity(), getString(R.string.translationMissing), 2, true, false, null, getString(R.string.btnCLOSE_upperCase), null, null, null);
            }

        } catch (JSONException e) {
            LogFiles.logMessage("(showGroups:JSONObject parse) ", e);
        }
    }

    @Override
    public final void onItemExpand(int action) {
        if ((ordersAdapter.items != null) && !ordersAdapter.items.isEmpty()) {
            ClickTarget order = ordersAdapter.items.get(action);
            showAttachments(getContext(), orderManager, order);
        }
    }

    /**
     * Rebuilds both order lists from the ordersV2 table. Rows with empty or unparsable JSON are
     * skipped. A database error stops the read, but the lists built so far are still assigned, so
     * both fields are non-null afterwards.
     */
    public final void loadOrders() {
        ArrayList<ClickTarget> aOrders = new ArrayList<>();
        ArrayList<ClickTarget> aFinishedOrders = new ArrayList<>();

        try {
            SQLiteDatabase database = DatabaseHelper.InstanceHolder.instance.getDatabase();
            if (database == null) {
                LogFiles.logMessage("(readOrders) Database.getInstance().getDatabase() == null", null);
            } else {
                // Rows are read oldest first; sortOrders sets the final order of both lists at the
                // end.
                try (Cursor cursor = database.rawQuery("SELECT * FROM ordersV2 ORDER BY timestamp ASC", null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        long now = System.currentTimeMillis();
                        //prefer the synchronized clock when the device clock is off by more than 5 minutes
                        if (AtraxKT.serverTimeMillis != 0L) {
                            // Synced time is the server time at the last sync plus the elapsed
                            // time since then. For example, a device reading 10:00:00 against a
                            // synced 10:06:00 differs by 360 s, more than 300, so the synced time
                            // is used.
                            long syncedNow = AtraxKT.serverTimeMillis + (SystemClock.elapsedRealtime() - AtraxKT.serverTimeElapsedRealtime);
                            // The difference is truncated to whole seconds, so a gap of 300999 ms
                            // counts as 300 and keeps the device clock.
                            if (Math.abs((now - syncedNow) / 1000L) > 300L)
                                now = syncedNow;
                        }
                        //finished stages older than 7 days are skipped
                        long historyLimit = now - 604800000L;
                        while (!cursor.isAfterLast()) {
                            String orderJSON = cursor.getString(cursor.getColumnIndex("orderJSON"));
                            if (orderJSON != null && !orderJSON.isEmpty()) {
                                ClickTarget order;
                                try {
                                    order = orderManager.parseOrderToObject(new JSONObject(orderJSON));
                                } catch (JSONException e) {
                                    LogFiles.logMessage("(readOrders:JSONObject parse) ", e);
                                    // The cursor must be advanced before continue, or the loop
                                    // would keep reading the same row.
                                    cursor.moveToNext();
                                    continue;
                                }
                                // Columns of the database row are copied onto the parsed order,
                                // which sets the progress status and action timestamp tested
                                // below.
                                orderManager.updateOrderFromCursor(order, cursor);
                                if (3 == order.processedData.progressStatus) {
                                    long actionTimestamp = order.processedData.actionTimestamp;
                                    // A finished stage with action timestamp 0 has no recorded
                                    // time and is always kept; an older one is left out of both
                                    // lists.
                                    if (actionTimestamp >= historyLimit || actionTimestamp == 0L) {
                                        aFinishedOrders.add(order);
                                        // Entered data is read only for finished stages that are
                                        // kept, and only when the column is not null.
                                        if (!cursor.isNull(cursor.getColumnIndex("enteredData")))
                                            order.enteredData = cursor.getString(cursor.getColumnIndex("enteredData"));
                                    }
                                } else {
                                    // Every stage that is not finished is listed, however old.
                                    aOrders.add(order);
                                }
                            }
                            cursor.moveToNext();
                        }
                        // The boolean picks the sorting rule; the finished list uses true, as
                        // completeOrder does when it resorts.
                        orderManager.sortOrders(false, aOrders);
                        orderManager.sortOrders(true, aFinishedOrders);
                    }
                }
            }
        } catch (SQLiteException | NullPointerException | IllegalStateException e) {
            LogFiles.logMessage("(readOrders) ", e);
        }

        activeOrders = aOrders;
        finishedOrders = aFinishedOrders;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderManager = new OrdersHelper(getContext());
        long currentTime = prefs.toServerTime(System.currentTimeMillis());
        long lastCleanupDateLocal = prefs.getLongPref(getContext(), "ordersV2_cfg", "lastCleanupDate", 0L);

        // 24 * 60 * 60000 ms is one day. The stored date defaults to 0, so the first run always
        // cleans up.
        if (currentTime - lastCleanupDateLocal >= (24 * 60 * 60000L)) { //czysc raz na 24 godziny
            // The date is saved before the thread starts, so another creation within 24 hours
            // skips the cleanup.
            prefs.saveLongPref(getContext(), "ordersV2_cfg", "lastCleanupDate", currentTime);
            new Thread(new UiTask(orderManager, 10)).start();
        }
        settingsMap = Translations.getInstance(getContext()).translations;
        Bundle args = getArguments();
        if (args != null) {
            orderId = args.getString("ORDER_ID");
            historyPage = args.getBoolean("ORDER_HISTORY_PAGE");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_orders_v2_list, container, false);
        // Both lists must be loaded before the tab click below, because the tab listener hands
        // them to the adapter.
        loadOrders();

        // tabs header
        ToggleButton positiveButton = rootView.findViewById(R.id.positive_button);
        TabCheckedListener finishedButtonListener = new TabCheckedListener();

        positiveButton.setTextOn(getString(R.string.finished));
        positiveButton.setTextOff(getString(R.string.finished));
        // Both tabs start unchecked, so the performClick below always changes a state and fires
        // the listener that loads a list.
        positiveButton.setChecked(false);
        positiveButton.setOnCheckedChangeListener(finishedButtonListener);

        ToggleButton negativeButton = rootView.findViewById(R.id.negative_button);
        negativeButton.setTextOn(getString(R.string.received));
        negativeButton.setTextOff(getString(R.string.received));
        negativeButton.setChecked(false);
        negativeButton.setOnCheckedChangeListener(finishedButtonListener);

        //setup adapter
        RecyclerView recyclerView = rootView.findViewById(R.id.ordersList_recycleView);

        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager); //Configure scrolling

        int orderCardMargin = (int) getResources().getDimension(R.dimen.left_rightMarginsCards);
        recyclerView.addItemDecoration(new MarginItemDecoration(orderCardMargin));
        ordersAdapter = new ItemActionHandler(getActivity(), this);

        recyclerView.setAdapter(ordersAdapter);
        // With no animator, changed cards are redrawn in place without the default change
        // animation.
        recyclerView.setItemAnimator(null);

        //call to show messages or requested tab
        if (historyPage)
            positiveButton.performClick();
        else
            negativeButton.performClick();

        // Cleared so that a later recreation of the view opens the received tab.
        historyPage = false;
        return rootView;
    }

    /**
     * Updates the chat message whose message_id equals the order id. If it has readed 1, it is set
     * to 2, pending feedback is cancelled and the message counters are refreshed; fullStatus, when
     * given, is written to media_size. Nothing happens when no such message exists.
     */
    public final void markMessageRead(ClickTarget order, Integer fullStatus) {
        DatabaseHelper database = DatabaseHelper.InstanceHolder.instance;

        String[] args = {order.id};
        boolean isReaded = false;

        try (Cursor messageCursor = database.query("chatMsgs", new String[]{"message_id", "readed"}, "message_id = ?", args, null)) {
            if (messageCursor != null && messageCursor.moveToFirst() && messageCursor.getCount() > 0) {
                ContentValues contentValues = new ContentValues();
                if (messageCursor.getInt(messageCursor.getColumnIndex("readed")) == 1) {
                    isReaded = true;
                    FeedbackPlayer.getInstance(getContext()).cancelPending();
                    contentValues.put("readed", 2); //marked as readed
                }

                if (fullStatus != null)
                    contentValues.put("media_size", fullStatus);

                // Skips the update when the message was not at readed 1 and no fullStatus was
                // given.
                if (contentValues.size() > 0)
                    database.updateRows("chatMsgs", contentValues, "message_id = ?", args);

                if (isReaded) {
                    // Counters are refreshed and the clear broadcast is sent only after the row
                    // was updated.
                    AtraxKT.counters.refreshFrom();
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ACTION_CLEAR_MESSAGES_COUNTERS"));
                }
            }
        }
    }

    /**
     * Shared listener for both tab toggles. The toggle that becomes checked loads its list into
     * the adapter, unchecks the other tab, scrolls to the requested order and shows or hides the
     * empty text; a toggle that becomes unchecked loads nothing.
     */
    public final class TabCheckedListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            TextView noItemsText = rootView.findViewById(R.id.ordersPageV2_noOrdes);
            ToggleButton otherButton;

            if (buttonView.getId() == R.id.negative_button) {
                otherButton = rootView.findViewById(R.id.positive_button);
                if (isChecked) {
                    //load activeOrders list
                    ordersAdapter.setItems(activeOrders);
                    otherButton.setChecked(false);
                    scrollToOrder(OrdersV2ListFragment.this, activeOrders);
                    updateEmptyView(activeOrders, noItemsText, getString(R.string.noStagesToExecute));
                }
            } else {
                otherButton = rootView.findViewById(R.id.negative_button);
                if (isChecked) {
                    //load finishedOrders list
                    ordersAdapter.setItems(finishedOrders);
                    otherButton.setChecked(false);
                    scrollToOrder(OrdersV2ListFragment.this, finishedOrders);
                    updateEmptyView(finishedOrders, noItemsText, getString(R.string.historyEmpty));
                }
            }

            //user click?
            if (!buttonView.isPressed())
                return;

            // performClick does not press the view, so only a real touch gets here; pressing the
            // checked tab would uncheck it, and forcing it back keeps one tab checked.
            buttonView.setChecked(true);
            otherButton.setChecked(false);
        }
    }

    /**
     * Scrolls smoothly to the first order whose id or orderId equals the requested id. The request
     * is cleared after this first search even when nothing matched, so the other list is never
     * searched for it.
     */
    public static void scrollToOrder(OrdersV2ListFragment ordersFragment, List orders) {
        if (ordersFragment.orderId != null) {
            for (int i = 0; i < orders.size(); i++) {
                ClickTarget order = (ClickTarget) orders.get(i);
                if (order.id.equals(ordersFragment.orderId) || order.orderId.equals(ordersFragment.orderId)) {
                    RecyclerView recyclerView = ordersFragment.rootView.findViewById(R.id.ordersList_recycleView);
                    recyclerView.smoothScrollToPosition(i);
                    break;
                }
            }

            //reset last passed orderID
            ordersFragment.orderId = null;
        }
    }

    /**
     * Copies the order's y and x coordinates, joined as "y,x", to the clipboard and confirms with
     * a short snackbar (duration -1 is Snackbar.LENGTH_SHORT); does nothing without an activity,
     * an address or a clipboard service.
     */
    public final void copyAddressToClipboard(ClickTarget order) {
        if ((getActivity() != null) && (order.address != null)) {

            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                String coordinates = Double.toString(order.address.y).concat(",").concat(Double.toString(order.address.x));

                ClipData clip = ClipData.newPlainText(getString(R.string.renrovel_kt), coordinates);
                clipboard.setPrimaryClip(clip);

                Snackbar.make(getActivity().findViewById(R.id.viewContainer), getString(R.string.copied_to_clipboard).concat("\n").concat(coordinates), -1).show();
            }
        }
    }

    /**
     * Hides the message when the list has items; otherwise shows the given empty-list text.
     */
    public final void updateEmptyView(List<ClickTarget> orders, TextView textView, String message) {
        if (orders.size() > 0) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(message);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to the helper together with the two dialog views kept by
        // onAttachmentAction, so it can update the groups dialog the picker was opened from.
        orderManager.handleActivityResult(getContext(), requestCode, resultCode, data, OrdersV2ListFragment.class.toString(), noOrdersView, pendingTextView, orderManager.fileItems);
    }

    /**
     * Callback of the groups dialog, bound to the one order being finished.
     */
    public final class OrderActionListener implements OrdersHelper.GroupActionCallback {
        public final ClickTarget order;

        public OrderActionListener(ClickTarget order) {
            this.order = order;
        }

        @Override
        public final void onAttachmentAction(View view, AppCompatTextView fileErrorView, AppCompatTextView orderFileView) {
            // The files view opens the list of files picked so far; any other view remembers the
            // dialog's error and file views and opens the attachment picker, whose result arrives
            // in onActivityResult.
            if (view.getId() == R.id.groups_files)
                orderManager.showFilesDialog(getActivity(), fileErrorView, orderManager.fileItems);
            else {
                noOrdersView = fileErrorView;
                pendingTextView = orderFileView;
                orderManager.openAttachmentPicker(OrdersV2ListFragment.this, view, OrdersV2ListFragment.class.toString());
            }
        }

        /**
         * Marks the order finished and, when a status JSON can be built, saves it, queues it and
         * moves the order to the finished list. If no JSON is built, the in-memory fields are
         * still changed but nothing is saved and false is returned.
         */
        public final boolean completeOrder(JSONObject mandatoryObject, long timestamp) {
            order.processedData.actionTimestamp = timestamp;
            // Status fields are set before the JSON is built, so createStatusJson sees the order
            // as finished.
            order.processedData.progressStatus = 3;
            order.status = 3;
            boolean isOrderComplete = false;

            JSONObject entertedDataJSONObject = orderManager.createStatusJson(mandatoryObject, order);
            if (entertedDataJSONObject != null) {
                // Bit 16 blocks the finish button from being used again on this order.
                order.buttonsClicked |= 16;
                prefs.putLocationData(getContext(), entertedDataJSONObject);
                order.enteredData = entertedDataJSONObject.toString();
                // Saves the status, progress status, time, button bits and entered data in a
                // single database update.
                orderManager.updateOrderDB(order.id, order.status, order.processedData.progressStatus, timestamp, order.buttonsClicked, null, order.enteredData);
                MessageQueue.InstanceHolder.instance.enqueueFileData(AtraxKT.serverConfig, order.id, order.processedData.actionTimestamp, order.enteredData);
                isOrderComplete = true;
            }

            if (isOrderComplete) {
                new DriverCardController(getContext(), ((Main_Activity) getActivity()).dialogHelper).autoStart();
                // The order moves between the lists in memory without reloading; only the finished
                // list is resorted.
                finishedOrders.add(order);
                activeOrders.remove(order);
                orderManager.sortOrders(true, finishedOrders);
                ordersAdapter.notifyDataSetChanged();
                // Also writes media_size 3 on the matching chat message.
                markMessageRead(order, 3);

                // Duration 0 is Snackbar.LENGTH_LONG.
                Snackbar.make(getActivity().findViewById(R.id.viewContainer), getString(R.string.stageHasBeenFinished).concat(": ").concat(order.stageName).concat(", ").concat(order.getOrderNoOrEmpty()), 0).show();
            }

            return isOrderComplete;
        }

        @Override
        public final boolean validateGroups(Map<String, MandatoryViews> checkMap) {
            if (checkMap == null)
                return false;

            long timestamp = prefs.toServerTime(System.currentTimeMillis());
            if (checkMap.isEmpty())
                return completeOrder(null, timestamp);

            JSONObject mandatoryFieldsMap = new JSONObject();
            BuildResult mandatoryParams = orderManager.buildResult(true, mandatoryFieldsMap, order.id, timestamp, getString(R.string.fieldRequired));

            if (!mandatoryParams.showError)
                return completeOrder(mandatoryFieldsMap, timestamp);
            else
                return false;
        }
    }
}
