/*
 * Shows the chat stored in the local chatMsgs table and lets the driver pick a recipient, attach
 * files, mark messages read and request translations. onCreateView connects loader 0 to a
 * MessagesAdapter. Each later change, such as a read mark or a resume with pending counters,
 * restarts that loader after setting scrollMode, which onLoadFinished reads to decide whether to
 * jump to the end. processedIds and translatedIds are shared by reference with the adapter, and
 * translateVisibleMessages submits work to a single-thread executor that onDestroy shuts down.
 * Picked or photographed files come back through onActivityResult and are inserted locally, then
 * queued on MessageQueue for the selected recipient.
 */
package app.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatImageButton;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.helpers.Media_helper;
import pl.renrovel.jatrax_kt_mobile.helpers.Messages_helper;
import pl.renrovel.jatrax_kt_mobile.helpers.ui.ClearableAppCompatAutoCompleteTextView;
import pl.renrovel.jatrax_kt_mobile.model.account.Roles;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.parceler.Parcels;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

/**
 * The fragment is its own LoaderCallbacks, so initLoader and restartLoader always pass this, and
 * loader id 0 is the only one used.
 */
public class MessagesFragment extends NightModeFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    public View rootView;
    public ListView messageList;
    public DatabaseHelper database;
    public MessagesAdapter adapter;
    /**
     * Given to the adapter. MessageClickListener also calls it directly to mark a row read locally
     * without queuing a server receipt.
     */
    public MessageReadCallback messageCallback;
    /**
     * A single worker runs translation tasks in order. It is shut down with the fragment.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(1);

    // parametry startowe (maja sluzyc do okreslenia, co ma zostac pokazane na ekranie)
    public String recipientAccountId;

    // dane odbiorcow
    public static List<Recipient> accounts;
    /**
     * Current recipient. It starts as the default "all" entry, and file sends use its id, with the
     * queue falling back to "fileToManagers" when that id is null.
     */
    public Recipient selectedSpeditor;
    /**
     * Raw list of Recipient objects: the sorted accounts with the default entry inserted at index
     * 0. It stays null when the recipient picker is hidden.
     */
    public ArrayList speditorList;

    /**
     * Set before each loader restart and read in onLoadFinished, so a reload either jumps to the
     * last row or keeps the current position.
     */
    public Messages_helper.scrollMsg scrollMode;

    /**
     * Stays false until the first onResume has run, so only later resumes reload the list.
     */
    public boolean resumed;

    /**
     * Singleton used for the draft memo file, file names and extensions.
     */
    public final ConfigStore textHelper = ConfigStore.InstanceHolder.INSTANCE;
    public JsonHelper messageService;

    /**
     * Ids whose translation has been submitted. This same set object becomes the adapter's
     * hiddenMessageIds, so adding an id here is seen by the adapter without any copy.
     */
    public final HashSet<String> processedIds = new HashSet<>();
    /**
     * Becomes the adapter's translatedMessageIds. The long-click menu reads it to choose between
     * the show-translated and show-original entries.
     */
    public final HashSet<String> translatedIds = new HashSet<>();

    /* **************************************************************************************** */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_messages, container, false);

        Bundle arguments = getArguments();

        if (arguments != null)
        {
            // Read only under the same condition that later shows the picker, because the id is
            // used just to preselect an entry there. The static accounts list must already be
            // filled before the view is created.
            if (AtraxKT.serverConfig.getStandbyDriver().permissions.messagesRecipientEnabled && accounts != null)
                recipientAccountId = arguments.getString("SHOW_RECIPIENT_ACCOUNT_ID", null);
        }

        messageService = JsonHelper.InstanceHolder.instance;
        messageList = rootView.findViewById(R.id.msgList);

        database = DatabaseHelper.InstanceHolder.instance;
        // Without an open database an error dialog is shown and the loader, adapter and picker
        // setup are skipped. The draft restore and button wiring below still run.
        if (database.getDatabase() == null)
        {
            new DialogHelper().showActivityDialog(getActivity(),  getString(R.string.dbOpenError),
                    3, true, false, null,
                    getString(R.string.btnCLOSE_upperCase), null, null, null);
        }
        else
        {
            // onCreateLoader decides which loader serves id 0, and results arrive in
            // onLoadFinished.
            LoaderManager.getInstance(this).initLoader(0, null, this);

            messageCallback = new MessageReadCallback();
            MessageLongClickListener messageLongClickListener = new MessageLongClickListener();

            // One long-click listener instance is passed for both long-click parameters, so both
            // routes open the same menu.
            adapter = new MessagesAdapter(getActivity(),
                    new MessageClickListener(),
                    messageLongClickListener,
                    messageLongClickListener,
                    messageCallback);
            messageList.setAdapter(adapter);

            // Assigned by reference, so later changes to either set are visible to the adapter.
            adapter.hiddenMessageIds = processedIds;
            adapter.translatedMessageIds = translatedIds;

            messageList.setOnScrollListener(new ScrollStateListener(this));

            // postDelayed runs the task on the UI thread 250 ms after the list is set up, after
            // onCreateView has returned.
            messageList.postDelayed(new RefreshTask(this, 0), 250L);

            // wybieram domyslnego adresata
            selectedSpeditor = new Recipient(getString(R.string.allSpeditors), Roles.RolesEnum.ALL);
            View speditorLayout = rootView.findViewById(R.id.msgSpeditorsLayout);

            if (AtraxKT.serverConfig.getStandbyDriver().permissions.messagesRecipientEnabled && accounts != null)
            {
                // Works on a copy, so sorting and inserting the default entry leave the static
                // accounts list untouched.
                speditorList = new ArrayList<>(accounts);
                speditorLayout.setVisibility(View.VISIBLE);

                Collator collator = Collator.getInstance(new Locale(AtraxKT.serverConfig.getStandbyDriver().language));
                // A collator for the driver's language orders names by that locale's rules. The
                // default entry is inserted only after sorting, which keeps it first.
                Collections.sort(speditorList, new CollatedItemComparator(collator, 2));

                speditorList.add(0, selectedSpeditor);

                ImageView imageView = rootView.findViewById(R.id.msgSpeditorsDropdownIcon);
                ClearableAppCompatAutoCompleteTextView listView = rootView.findViewById(R.id.msgSpeditorsDropdown);
                listView.setThreshold(1);
                listView.setDropDownImageView(imageView);

                // If recipientAccountId is SHOW_RECIPIENT_ACCOUNT_ALL, the very first entry (the
                // default at index 0) matches and the loop stops. Otherwise an explicit
                // recipientAccountId is matched by id, and without one the driver's
                // lastSelectedSenderId is. Entries with a null id match neither check, and when
                // nothing matches the default stays selected.
                for (Recipient speditor : (ArrayList<Recipient>) speditorList)
                {
                    if ("SHOW_RECIPIENT_ACCOUNT_ALL".equals(recipientAccountId) ||
                            (speditor.getId() != null &&
                                    (recipientAccountId != null ?
                                            speditor.getId().equals(recipientAccountId) :
                                            (AtraxKT.serverConfig.getStandbyDriver().lastSelectedSenderId != null &&
                                                    speditor.getId().equals(AtraxKT.serverConfig.getStandbyDriver().lastSelectedSenderId)))))
                    {
                        selectedSpeditor = speditor;
                        break;
                    }
                }

                listView.setOnItemClickListener(new ItemClickHandler(this, listView, 0));

                // This local adapter shadows the MessagesAdapter field. The same filterable
                // instance goes to the focus listener, the callbacks and the dropdown.
                FilterableArrayAdapter adapter = new FilterableArrayAdapter(getContext(), speditorList);

                listView.setOnFocusChangeListener(new SearchFocusListener(this, listView, adapter));
                listView.setClearTextListener(new ActionClickListener(listView, 4));
                listView.setDropDownListener(new SignatureClickListener(this, listView, 6));
                listView.setCallbacks(new ClearButtonListener(this, listView, adapter));
                listView.updateDropDownIcon(false);

                listView.setAdapter(adapter);
                listView.setDropDownBackgroundResource(R.drawable.popup_background_deep_dark_gray_2);
                // The false argument stops AutoCompleteTextView from filtering, so showing the
                // selected name does not pop the dropdown open.
                listView.setText(selectedSpeditor.getName(), false);
            }
            else speditorLayout.setVisibility(View.GONE);
        }

        // The draft is read from the memo file only on a fresh start, so a recreated fragment
        // keeps its restored view state instead.
        if (savedInstanceState == null)
        {
            EditText editText = (EditText) rootView.findViewById(R.id.msgBodyWrite);
            // Same directory and file name that onDestroyView writes, built with
            // AtraxKT.pathSeparator.
            editText.setText(textHelper.readTextFromFile(LogFiles.internalDir+ AtraxKT.pathSeparator+"nvm_common"+AtraxKT.pathSeparator+"msg_memo_file.vnm"));
        }

        AppCompatImageButton imageButton = rootView.findViewById(R.id.msgAttach);

        // przycisk zalacznika widoczny tylko w rozszerzonym trybie menu
        Context context = getContext();
        // Only runs the layout change when the context, root view and button all exist.
        if (context != null && rootView != null && imageButton != null)
        {
            if (AtraxKT.serverConfig.getStandbyDriver().advancedMenuMode)
                imageButton.setVisibility(View.VISIBLE);
            else
            {
                imageButton.setVisibility(View.GONE);
                // The cast of the layout params requires msgBodyWrite's parent to be a
                // LinearLayout. With the attach button gone, a left margin takes its place.
                View editText = (EditText) rootView.findViewById(R.id.msgBodyWrite);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) editText.getLayoutParams();
                layoutParams.leftMargin = (int) context.getResources().getDimension(R.dimen.msgs_msg_padding);
                editText.setLayoutParams(layoutParams);
            }
        }
        // Attach and send share MessageSendClickListener, told apart only by the second
        // constructor argument.
        imageButton.setOnClickListener(new MessageSendClickListener(this, 1));

        rootView.findViewById(R.id.msgSend).setOnClickListener(new MessageSendClickListener(this, 0));

        return rootView;
    }

    /* **************************************************************************************** */

    @Override
    public void onDestroy()
    {
        // nie zostawiam aktywnego ExecutorService po zamknieciu fragmentu
        if (executor != null)
            executor.shutdownNow();

        // The executor is shut down first. shutdownNow interrupts running translation tasks, and
        // translateVisibleMessages checks isShutdown before submitting more.
        super.onDestroy();
    }

    /* **************************************************************************************** */

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Clearing the static list means a recreated view hides the recipient picker until
        // accounts is filled again.
        accounts = null;

        // Saves the current draft under the directory and file name that onCreateView reads back.
        EditText editText = (EditText) rootView.findViewById(R.id.msgBodyWrite);
        textHelper.saveFile_String(LogFiles.internalDir+ AtraxKT.pathSeparator+"nvm_common",
                "msg_memo_file.vnm", editText.getText().toString());

        messageService.hideKeyboardFor(getActivity());
    }

    /* **************************************************************************************** */

    @Override
    public void onResume()
    {
        super.onResume();

        // The first resume only sets the flag, since onCreateView already started the loader.
        // Later resumes reload and scroll to the end only when the message counter list is
        // non-empty.
        if (resumed)
        {
            if (AtraxKT.counters.getMessagesCounterList().size() > 0)
            {
                scrollMode = Messages_helper.scrollMsg.scrollToEnd;
                LoaderManager.getInstance(this).restartLoader(0, null, this);
            }
        }
        resumed = true;

        // zerowanie licznikow nieprzeczytanych wiadomosci
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ACTION_CLEAR_MESSAGES_COUNTERS"));
    }

    /**
     * Inner class so it can reach the fragment's database, loader and scrollMode directly.
     */
    public final class MessageReadCallback implements MessagesAdapter.ReadListener
    {
        public final MessagesFragment fragment = MessagesFragment.this;

        /**
         * Marks one row read in the database and, when markServer is true, also queues a read
         * receipt. Afterwards the list reloads without scrolling and counters and notifications
         * are cleared.
         */
        public void markRead(long messageTime, String messageId, boolean markServer)
        {
            // A null or empty id makes the call return before anything is queued or updated.
            if (messageId == null || messageId.isEmpty())
                return;

            if (markServer)
            {
                MessageQueue messageQueue = MessageQueue.InstanceHolder.instance;
                // The receipt timestamp is converted to server time and used both on the queue
                // item and inside the JSON body.
                long msgTime = messageService.toServerTime(System.currentTimeMillis());

                MessageQueue.QueueItem queueItem = new MessageQueue.QueueItem(6);
                queueItem.timestamp = msgTime;
                queueItem.userLogin = AtraxKT.serverConfig.getStandbyDriver().login;
                try
                {
                    JSONObject receipt = new JSONObject();
                    receipt.put("timestamp", msgTime);
                    receipt.put("markRead", true);
                    receipt.put("messageId", messageId);
                    receipt.put("login", queueItem.userLogin);
                    // The receipt is serialized into data before enqueueing. A JSONException skips
                    // only the queueing, and the local update below still happens.
                    queueItem.data = receipt.toString();
                    messageQueue.addToQueue(queueItem);
                }
                catch (JSONException exception)
                {
                    LogFiles.logMessage("(markRead:JSONObject parse) ", exception);
                }
            }

            ContentValues msgValues = new ContentValues();
            msgValues.put("readed", 2);

            // The row is matched on both timestamp and message_id. sqlEscapeString quotes the id
            // and doubles any quotes inside it, so an id such as a'b becomes 'a''b'.
            database.updateChatMsg(msgValues, "timestamp" + "=" + messageTime +
                    " AND " + "message_id" + "=" + DatabaseUtils.sqlEscapeString(messageId));

            // Set before the restart so onLoadFinished keeps the reading position.
            scrollMode = Messages_helper.scrollMsg.doNotScroll;

            LoaderManager.getInstance(MessagesFragment.this)
                    .restartLoader(0, null, MessagesFragment.this);

            // Recounts unread messages after the database change, then the broadcast and
            // cancelPending clear the visible notices.
            AtraxKT.counters.refreshFrom();

            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ACTION_CLEAR_MESSAGES_COUNTERS"));
            FeedbackPlayer.getInstance(getContext()).cancelPending();
        }
    }

    /* **************************************************************************************** */

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        String query;

        // Uses the static DatabaseHelper.database rather than the instance read in onCreateView.
        SQLiteDatabase sql = DatabaseHelper.database;
        Cursor cursor = null;

        if (sql != null)
        {
            try
            {
                query = "SELECT * FROM " + "chatMsgs" + " ORDER BY " + "timestamp" + " ASC";
                // This query only tests whether the table can be read. The cursor decides which
                // loader is returned and is not handed to either one.
                cursor = sql.rawQuery(query, null);
            }
            catch (SQLiteException | NullPointerException | IllegalStateException exception)
            {
                LogFiles.logMessage("(Database:getAllData) ", exception);
            }
        }

        // If the test query failed or the database is null, a DriverCardLoader with null arguments
        // is returned; otherwise ChatMessageQuery serves the chat rows.
        return cursor == null ? new DriverCardLoader(getActivity(), null, null, null, null) :
                new ChatMessageQuery(this, getActivity());
    }

    /* **************************************************************************************** */

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        Cursor cursor = (Cursor) data;
        // swapCursor installs the new cursor without closing the old one inside this method.
        adapter.swapCursor(cursor);

        // With scrollToEnd, a selection far beyond any row count moves the list to the bottom;
        // with doNotScroll the position is left alone.
        if (scrollMode == Messages_helper.scrollMsg.scrollToEnd)
            messageList.setSelection(999999999);
    }

    /* **************************************************************************************** */

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Drops the adapter's cursor so no row reads from a cursor the loader is releasing.
        adapter.swapCursor(null);
    }

    /**
     * Each branch acts on the row's data_type column value; types not listed do nothing.
     */
    public final class MessageClickListener implements View.OnClickListener
    {
        public void onClick(View view)
        {
            // getPositionForView returns INVALID_POSITION (-1) for a detached view, and
            // moveToPosition(-1) returns false, so such clicks are ignored.
            int position = messageList.getPositionForView(view);
            Cursor cursor = adapter.getCursor();

            if (cursor.moveToPosition(position))
            {
                int itemType = cursor.getInt(cursor.getColumnIndex("data_type"));

                switch (itemType)
                {
                    case 1:
                        String filePath = cursor.getString(cursor.getColumnIndex("media_url"));
                        // A row without a media_url is ignored; otherwise messageService opens the
                        // file at that path.
                        if (filePath == null) break;

                        File file = new File(filePath);
                        messageService.openFile(getContext(), file, null);
                        break;
                    case 3:
                        // message_id is used here as the order id passed on below.
                        if (cursor.isNull(cursor.getColumnIndex("message_id"))) break;
                        String messageString = cursor.getString(cursor.getColumnIndex("message_id"));
                        if (messageString == null || messageString.isEmpty()) break;
                        // The media_size column is read as messageType for this row kind and
                        // decides the target page further down.
                        long messageType = cursor.getLong(cursor.getColumnIndex("media_size"));
                        int messageState = cursor.getInt(cursor.getColumnIndex("readed"));

                        // A readed value of 1 triggers markRead with markServer false, so only the
                        // local row changes.
                        if (messageState == 1)
                        {
                            long msgStamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                            messageCallback.markRead(msgStamp, messageString, false);
                            // awaryjna aktualizacja
                            AtraxKT.counters.refreshFrom();

                            // zerowanie licznikow nieprzeczytanych wiadomosci
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ACTION_CLEAR_MESSAGES_COUNTERS"));
                        }

                        // Opening the order needs the activity, which is cast to KioskScreen and
                        // must be one.
                        if (getActivity() == null) break;

                        // dla tych typow otwieram strone historii zlecenia
                        boolean i_x_list = messageType == 3L || messageType == 5L;

                        // ORDER_ID always carries message_id. ORDER_HISTORY_PAGE is added only
                        // when media_size was 3 or 5.
                        Bundle bundle2 = new Bundle();

                        bundle2.putString("ORDER_ID", messageString);

                        if (i_x_list) bundle2.putBoolean("ORDER_HISTORY_PAGE", true);

                        ((KioskScreen) getActivity()).restoreState(bundle2);
                        break;
                    case 2:
                        String url = cursor.getString(cursor.getColumnIndex("media_url"));

                        // The extension is compared in lower case, so ".SGC" also matches. Both
                        // branches end in a dialog, and they differ in which dialog helper and
                        // message are used.
                        if (".sgc".equals(textHelper.getFileExtension(url).toLowerCase()))
                        {
                            new ServiceHolder().checkLicenseValidity();
                            new DialogHelper().showCustomDialog(getContext(), null,
                                    getString(R.string.functionalityNotSupported),
                                    2, true, true, null,
                                    getString(R.string.btnCLOSE_upperCase), null, null, null);
                        }
                        else
                        {
                            new DialogHelper().showActivityDialog(getActivity(), getString(R.string.routeFormatNotSupported),
                                    2, true, true, null,
                                    getString(R.string.btnCLOSE_upperCase), null, null, null);
                        }
                        break;
                    // For this type media_url holds a JSON object whose "id" field is the order
                    // id.
                    case 4:
                        if (cursor.isNull(cursor.getColumnIndex("media_url"))) break;
                        String mediaUrl = cursor.getString(cursor.getColumnIndex("media_url"));

                        if (mediaUrl == null || mediaUrl.isEmpty()) break;

                        String orderId;

                        try
                        {
                            JSONObject object = new JSONObject(mediaUrl);
                            orderId = messageService.getStringOrEmpty(object, "id");
                        }
                        catch (JSONException exception)
                        {
                            // Malformed JSON is logged and the click does nothing.
                            LogFiles.logMessage("(Messages_Fragment:OnItem_clickListener:JSONObject parse) ", exception);
                            break;
                        }

                        // An empty id, for example when getStringOrEmpty finds no "id", or a
                        // detached fragment stops navigation.
                        if (orderId == null || orderId.isEmpty() || getActivity() == null) break;

                        Bundle bundle = new Bundle();
                        bundle.putString("ORDER_ID", orderId);
                        ((KioskScreen) getActivity()).restoreState(bundle);
                        break;
                }
            }
        }
    }

    /* **************************************************************************************** */

    public final class MessageLongClickListener implements View.OnLongClickListener
    {
        public final MessagesFragment messages = MessagesFragment.this;

        @Override
        public boolean onLongClick(View view)
        {
            // The menu is built from the row under the clicked view: details first, then optional
            // entries, with delete always last.
            int position = messageList.getPositionForView(view);
            ArrayList<ItemListAdapter.ListItem> itemList = new ArrayList<>();
            // This local ItemListAdapter shadows the MessagesAdapter field, which is why the
            // cursor is read through MessagesFragment.this.adapter.
            ItemListAdapter adapter;

            itemList.add(new ItemListAdapter.ListItem("details", R.drawable.about, ContextCompat.getColor(getActivity(), R.color.color12), "", getString(R.string.details)));

            Cursor cursor = MessagesFragment.this.adapter.getCursor();

            // Returns false with no menu when no cursor is loaded, so the long click is not
            // consumed.
            if (cursor == null) return false;

            if (cursor.moveToPosition(position))
            {
                int dataType = cursor.getInt(cursor.getColumnIndex("data_type"));

                // Rows with data_type 1 get neither a copy entry nor a translation entry.
                if (dataType != 1)
                {
                    itemList.add(new ItemListAdapter.ListItem("copy",
                            R.drawable.copy, ContextCompat.getColor(getActivity(), R.color.color12), "",
                            getString(R.string.copyContent)));

                    // The translation toggle needs messaging allowed and the adapter not in
                    // fallbackLanguage mode.
                    if (canUseMessages() && !MessagesFragment.this.adapter.fallbackLanguage)
                    {
                        String messageId = cursor.getString(cursor.getColumnIndex("message_id"));
                        // A non-null value in the body column for the driver's language means a
                        // translation already exists.
                        boolean alreadyContains = cursor.getString(cursor.getColumnIndex(MessagesFragment.this.adapter.getBodyColumn(AtraxKT.serverConfig.getStandbyDriver().language))) != null;

                        // The toggle is offered only for rows with direction 0 and data_type 0
                        // whose id is not in processedIds.
                        if (alreadyContains && cursor.getInt(cursor.getColumnIndex("direction")) == 0 &&
                                dataType == 0 && !processedIds.contains(messageId))
                        {
                            // An id in translatedIds gets the show-translated entry; otherwise the
                            // show-original entry is offered.
                            itemList.add(translatedIds.contains(messageId)
                                    ? new ItemListAdapter.ListItem("showTranslated", R.drawable.ic_baseline_g_translate_24, ContextCompat.getColor(getActivity(), R.color.color12), "", getString(R.string.showTranslated))
                                    : new ItemListAdapter.ListItem("showOriginal", R.drawable.ic_baseline_g_translate_24, ContextCompat.getColor(getActivity(), R.color.color12), "", getString(R.string.showOriginalText)));
                        }
                    }
                }
            }

            // Every row can be deleted; MessageClickListener refuses a message still being sent.
            itemList.add(new ItemListAdapter.ListItem("delete", R.drawable.trash, ContextCompat.getColor(getActivity(), R.color.color3), "", getString(R.string.delete)));
            adapter = new ItemListAdapter(getActivity(), itemList);
            DialogHelper dialogHelper = new DialogHelper();
            // Fully qualified because the inner MessageClickListener shadows
            // app.ui.MessageClickListener. The menu handler gets the cursor, position and dialog
            // helper to act on the chosen entry.
            dialogHelper.showListDialog(getContext(), adapter, true, getString(R.string.btnCLOSE_upperCase), new app.ui.MessageClickListener(this, cursor, position, dialogHelper));

            return true;
        }
    }

    /**
     * Messaging features need the driver's messagesEnabled permission and a server config without
     * privateAPN.
     */
    public boolean canUseMessages()
    {
        return AtraxKT.serverConfig.getStandbyDriver().permissions.messagesEnabled
                && !AtraxKT.serverConfig.privateAPN;
    }

    /**
     * Walks the visible rows from last to first and submits a translation task for each eligible
     * incoming message that has none. Submitted ids are marked so later calls skip them.
     */
    public void translateVisibleMessages()
    {
        if (!canUseMessages()) return;

        boolean anyProcessed = false;

        for (int pos = messageList.getLastVisiblePosition(); pos >= messageList.getFirstVisiblePosition(); pos--)
        {
            // Once the executor has been shut down in onDestroy, every row is skipped instead
            // of submitting work, which would be rejected.
            if (executor == null || executor.isShutdown()) continue;

            // Uses the adapter's item at pos as the cursor, already positioned on that row.
            Cursor cursor = (Cursor) adapter.getItem(pos);

            String orgLang = cursor.getString(cursor.getColumnIndex("srcLanguage"));
            // A missing source language becomes "auto", so it only matches the driver's language
            // if that is also "auto".
            if (orgLang == null || orgLang.isEmpty()) orgLang = "auto";

            // For example, with language "pl" a row with srcLanguage "pl" is skipped, while "en"
            // or "auto" goes on.
            if (orgLang.equals(AtraxKT.serverConfig.getStandbyDriver().language))
                continue;

            int msgType = cursor.getInt(cursor.getColumnIndex("direction"));
            int dataType = cursor.getInt(cursor.getColumnIndex("data_type"));

            // Only direction 0 rows with data_type 0 or 3 are translated.
            if (msgType == 0 && (dataType == 0 || dataType == 3))
            {
                String messageId = cursor.getString(cursor.getColumnIndex("message_id"));
                String translationColumn = adapter.getBodyColumn(AtraxKT.serverConfig.getStandbyDriver().language);

                // A row is skipped if its id is already in processedIds or its translation column
                // is filled.
                if (!processedIds.contains(messageId) && cursor.getString(cursor.getColumnIndex(translationColumn)) == null)
                {
                    String textToTranslate = cursor.getString(cursor.getColumnIndex("body"));

                    // The id is recorded before submitting, so a second call during scrolling
                    // cannot queue the same message twice.
                    processedIds.add(messageId);
                    anyProcessed = true;

                    // The single-thread executor runs tasks one at a time in submission order.
                    executor.submit(new TranslateTask(this, messageId, textToTranslate, orgLang, translationColumn));
                }
            }
        }

        // processedIds is the adapter's hiddenMessageIds, so the rows are redrawn once after all
        // submissions.
        if (anyProcessed) adapter.notifyDataSetChanged();
    }

    /* **************************************************************************************** */

    public void scrollTo(Messages_helper.scrollMsg scrollMode, boolean handleInTimeZone)
    {
        // Runs ScrollUpdater on the UI thread, so it can be called from any thread. It does
        // nothing once the view or activity is gone.
        if (getView() != null && getActivity() != null)
        {
            getActivity().runOnUiThread(new ScrollUpdater(this, scrollMode, handleInTimeZone));
        }
    }

    public void updateSpeditorSelection(Recipient speditor)
    {
        // A null argument falls back to the first list entry, which is the default "all" entry, or
        // to null if the list is missing or empty.
        Recipient target = speditor != null ? speditor :
                (speditorList != null && speditorList.size() > 0) ? (Recipient) speditorList.get(0) : null;

        // Nothing changes when the target equals the current selection, which avoids rewriting
        // prefs and the text field.
        if (!selectedSpeditor.equals(target))
        {
            ClearableAppCompatAutoCompleteTextView listView = rootView.findViewById(R.id.msgSpeditorsDropdown);

            selectSpeditor(listView, target);
            // Writes the name with filtering off so the dropdown stays closed.
            listView.setText(selectedSpeditor.getName(), false);
        }
    }

    public void selectSpeditor(ClearableAppCompatAutoCompleteTextView speditorsList, Recipient item)
    {
        // Stores the choice and persists its id, then scrolls to the end and closes the keyboard
        // and dropdown.
        selectedSpeditor = item;

        String id = selectedSpeditor.getId();
        AtraxKT.serverConfig.getStandbyDriver().lastSelectedSenderId = id;

        // A real id is saved under lastSelectedSenderId in prefs named from the login via
        // withConfigSuffix. A null or empty id, as the default entry may have, removes the key
        // instead.
        if (id != null && !id.isEmpty())
        {
            messageService.saveStringPref(this.getContext(),
                    AtraxKT.serverConfig.getStandbyDriver().withConfigSuffix(AtraxKT.serverConfig.getStandbyDriver().login),
                    "lastSelectedSenderId", id);
        }
        else
        {
            messageService.removePref(this.getContext(),
                    AtraxKT.serverConfig.getStandbyDriver().withConfigSuffix(AtraxKT.serverConfig.getStandbyDriver().login),
                    "lastSelectedSenderId");
        }

        scrollTo(Messages_helper.scrollMsg.scrollToEnd, false);

        messageService.hideKeyboardFor(getActivity());

        // Clearing focus and dismissing the dropdown end the search interaction after a pick.
        speditorsList.clearFocus();
        speditorsList.dismissDropDown();
    }

    /* **************************************************************************************** */

    public void handleResultIntent(Intent intent)
    {
        // Handles both extras independently, so one intent can report skipped files and still send
        // the rest.
        if (intent == null)
            return;

        if (intent.hasExtra("me_errorList"))
        {
            // Names of files rejected as too big are shown one per line after the dialog message.
            ArrayList<String> skippedFiles = intent.getStringArrayListExtra("me_errorList");

            if (skippedFiles != null && !skippedFiles.isEmpty())
            {
                StringBuilder skipped = new StringBuilder();

                for (String file : skippedFiles)
                {
                    skipped.append(file).append("\n");
                }

                new DialogHelper().showActivityDialog(getActivity(),
                        getString(R.string.filesAreTooBigAndWasSkipped)+skipped.toString(),
                        3, true, false, null,
                        getString(R.string.btnCLOSE_upperCase), null, null, null);
            }
        }

        if (intent.hasExtra("me_selectedFiles"))
        {
            // The selected files come wrapped with Parceler and are unwrapped into FileListParcel.
            Parcelable parcelable = intent.getParcelableExtra("me_selectedFiles");
            Media_helper.FileListParcel fileListParcel = (Media_helper.FileListParcel)
                    Parcels.unwrap(parcelable);

            if (fileListParcel != null && !fileListParcel.fileList.isEmpty())
            {
                StringBuilder messageBuilder = new StringBuilder();
                boolean anyEnqueued = false;

                // Each file gets its own server-time timestamp, used for both the local row and
                // the queue entry.
                for (Media_helper.FileListItem fileItem : fileListParcel.fileList)
                {
                    long msgTime = messageService.toServerTime(System.currentTimeMillis());

                    // A failed local insert adds the file name to the error text and skips
                    // queueing for that file.
                    if (!messageService.insertMessage(getActivity(), msgTime,
                            AtraxKT.serverConfig.getStandbyDriver().firstName + " " + AtraxKT.serverConfig.getStandbyDriver().lastName,
                            selectedSpeditor != null ? selectedSpeditor.getId() : null,
                            AtraxKT.serverConfig.getStandbyDriver().accountID,
                            fileItem.orgFileNameWithPath, fileItem.size))
                    {
                        messageBuilder.append(fileItem.name).append("\n");
                    }
                    else
                    {
                        // The queue data type comes from the file's category by name.
                        String dataType = textHelper.getFileCategory(fileItem.name);

                        // With no recipient id the file is queued to "fileToManagers".
                        MessageQueue.InstanceHolder.instance.enqueueMessage(AtraxKT.serverConfig,
                                (selectedSpeditor != null && selectedSpeditor.getId() != null ? selectedSpeditor.getId() : "fileToManagers"),
                                dataType, msgTime, fileItem.name, fileItem.fileNameWithPath, fileItem.changed, true);

                        anyEnqueued = true;
                    }
                }

                // One dialog lists every file that failed, one per line.
                if (messageBuilder.length() > 0)
                {
                    new DialogHelper().showActivityDialog(getActivity(),
                            getString(R.string.filesWasSkippedBecauseProcessingError)+messageBuilder.toString(),
                            3, true, false, null,
                            getString(R.string.btnCLOSE_upperCase), null, null, null);
                }

                // Scrolls to the end only when at least one file was queued.
                if (anyEnqueued)
                {
                    scrollTo(Messages_helper.scrollMsg.scrollToEnd, false);
                }
            }
        }
    }

    /* **************************************************************************************** */

    @Override
    public void onActivityResult(int requestCode, int result, Intent data)
    {
        super.onActivityResult(requestCode, result, data);

        // A "myRequestCode" extra overrides the request code the framework passed in.
        if (data != null && data.hasExtra("myRequestCode"))
            requestCode = data.getIntExtra("myRequestCode", 0);

        // Code 1 handles the captured photo at AtraxKT.capturedPhotoPath, and the method returns
        // after it whatever the result.
        if (requestCode == 1)
        {
            if (result == Activity.RESULT_OK)
            {
                String fullFileName;
                String tempPath = Media_helper.getUserTempPath();

                // The photo is processed only if the temporary directory exists or can be created.
                if (textHelper.createDirectory(tempPath))
                {
                    File tempFile = new File(AtraxKT.capturedPhotoPath);
                    String fileName = tempFile.getName();
                    String shortFileName = textHelper.getFileNameWithoutExtension(fileName);

                    // The name gets a random suffix: for IMG.jpg with nextInt() -123 the result is
                    // IMG-123.jpg.
                    fullFileName = shortFileName + "-" + Math.abs(AtraxKT.random.nextInt()) +
                            textHelper.getFileExtension(fileName);

                    String path = new File(tempPath, fullFileName).toString();
                    Media_helper fileHelper = new Media_helper();
                    // A null result stops the send silently.
                    Media_helper.FileListItem fileItem = fileHelper.preparePictureForSend(fileName, AtraxKT.capturedPhotoPath, path);

                    if (fileItem != null)
                    {
                        long msgTime = messageService.toServerTime(System.currentTimeMillis());

                        // The local row records the original capture path, while the queue gets
                        // the prepared copy's path and name.
                        if (!messageService.insertMessage(getActivity(), msgTime,
                                AtraxKT.serverConfig.getStandbyDriver().firstName + " " + AtraxKT.serverConfig.getStandbyDriver().lastName,
                                selectedSpeditor != null ? selectedSpeditor.getId() : null,
                                AtraxKT.serverConfig.getStandbyDriver().accountID,
                                AtraxKT.capturedPhotoPath, fileItem.size))
                        {
                            new DialogHelper().showActivityDialog(getActivity(),
                                    getString(R.string.imageProcessingError),
                                    3, true, false, null,
                                    getString(R.string.btnCLOSE_upperCase), null, null, null);
                        }
                        else
                        {
                            MessageQueue.InstanceHolder.instance.enqueueMessage(AtraxKT.serverConfig,
                                    (selectedSpeditor != null && selectedSpeditor.getId() != null ? selectedSpeditor.getId() : "fileToManagers"),
                                    "Picture", msgTime, fileItem.name, fileItem.fileNameWithPath, fileItem.changed, true);

                            scrollTo(Messages_helper.scrollMsg.scrollToEnd, false);
                        }
                    }
                }
            }
            else if (result == Activity.RESULT_CANCELED)
                textHelper._deleteFile(AtraxKT.capturedPhotoPath);

            return;
        }

        // Other codes are handled only when me_calledID equals this class's toString(), the text
        // "class app.ui.MessagesFragment".
        if (data != null && MessagesFragment.class.toString().equals(data.getStringExtra("me_calledID")))
        {
            // Codes 2 and 3 with RESULT_OK both go to handleResultIntent.
            if ((requestCode == 2 && result == Activity.RESULT_OK) ||
                    (requestCode == 3 && result == Activity.RESULT_OK))
            {
                handleResultIntent(data);
            }
        }
    }
}
