/*
 * Robolectric tests of the driver's chat screen against a test server. Each test logs in through
 * RunningService, injects dispatcher messages with server.change, opens the conversation from the
 * drawer, then polls with run.await for list rows, queue items, database rows or requests the
 * server recorded under server.received. logIn must run first because it sets run, which every
 * other helper reads through run.main. ListViews have children only after layOut, so row lookups
 * lay the list out again on every poll.
 */
package pl.renrovel.jatrax_kt_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.ui.DatabaseHelper;
import app.ui.DrawerMenuAdapter;
import app.ui.LogFiles;
import app.ui.MessageQueue;
import app.ui.Recipient;
import pl.renrovel.atrax_kt_mobile.R;

/** Chat with the dispatchers (seed: msg-1 from Piotr Wisniewski to jkowalski; dispatchers acc-21, acc-22). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class ChatTest extends StandInTest
{
    /** Logs jkowalski in and waits for the dashboard's message counter to show the count. */
    private void logIn(String messages) throws Exception
    {
        // Assigns run for the rest of the test; the await then polls until the dashboard counter
        // reads the expected text, "1" for the single seeded message.
        run = new RunningService(RunningService.logIn("jkowalski", "tir2024"));
        TextView counter = run.main.findViewById(R.id.ordersV2MessagesCard_text);
        assertTrue(run.await(() -> counter.getText().toString().equals(messages)));
    }

    /** A message from a dispatcher to jkowalski, handed to the stand-in (which announces it). */
    private void dispatcherWrites(String json)
    {
        // The message goes into the server's "chat" data; the app sees it only once the server
        // announces it, so tests wait on the badge or the list afterwards.
        server.change("chat", JsonParser.parseString(json), true);
    }

    /** Piotr Wisniewski sends jkowalski the file doc-7 (cmr.pdf, message msg-9), which the stand-in's store holds alone. */
    private void dispatcherSendsAFile()
    {
        // Replaces the server's file store with this one entry, so doc-7 is the only file that can
        // be served.
        server.change("files", JsonParser.parseString("{\"doc-7\":\"CMR scan\"}"), false);
        // The "data" field is a JSON string, not an object: the app's download parses that string,
        // takes fileId "doc-7" for the request and "cmr.pdf" as the name to save.
        dispatcherWrites("{\"type\":\"fileInfo\",\"id\":\"msg-9\",\"senderId\":\"acc-21\",\"recipientId\":\"acc-11\",\"time\":1718000400,"
                + "\"sender\":\"Piotr Wisniewski\",\"data\":\"{\\\"fileId\\\":\\\"doc-7\\\",\\\"fileName\\\":\\\"cmr.pdf\\\",\\\"transferName\\\":\\\"Document\\\"}\"}");
    }

    /**
     * Looks the item up by key in the adapter's own list; if none matches, the AssertionError
     * carries the key so the failing test names it.
     */
    private DrawerMenuAdapter.MenuItem2 drawerItem(String key)
    {
        for (DrawerMenuAdapter.MenuItem2 item : run.main.cardAdapter.items)
            if (item.key.equals(key))
                return item;
        throw new AssertionError(key);
    }

    /** Taps the messages item of the drawer, as the driver opens the conversation. */
    private void tapMessagesItem() throws Exception
    {
        ListView drawer = run.main.findViewById(R.id.listDrawer);
        // The click uses the item's index in the adapter list as the ListView position, which
        // holds only while the two keep the same order.
        int position = run.main.cardAdapter.items.indexOf(drawerItem("MENU_ID_MESSAGES"));
        drawer.performItemClick(null, position, position);
        LoggedInDriver.idle(10);
    }

    /** The conversation's list, laid out, once it shows a row with that text. */
    private ListView conversationShowing(String text) throws Exception
    {
        // await returns the list once the conversation view exists; the row check then waits for
        // content loaded after that.
        ListView list = run.await(() -> run.main.findViewById(R.id.msgList));
        assertTrue(text, run.await(() -> rowWith(list, text) != null));
        return list;
    }

    /** The row of the laid-out list holding a text view with that text, or null. */
    private static View rowWith(ListView list, String text)
    {
        // Rows added since the last layout are not children yet, so each lookup lays the list out
        // first.
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (holds(list.getChildAt(i), text))
                return list.getChildAt(i);
        return null;
    }

    private static int queued(int type)
    {
        // Counts items of one type in the secondary queue; type 3 is an outgoing chat packet.
        int count = 0;
        for (MessageQueue.QueueItem item : MessageQueue.getInstance().secondaryQueue)
            if (item.type == type)
                count++;
        return count;
    }

    @Test
    public void messageFromTheServerIsShownWithTheCounterAndItsReadingReachesTheServer() throws Exception
    {
        logIn("1");
        assertEquals(1, drawerItem("MENU_ID_MESSAGES").badgeCount);
        boolean notified = false;
        // Passes if any posted notification carries the new-message text, whatever its order among
        // the others.
        for (Notification notification : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications())
            notified |= run.main.getString(R.string.newMessage).equals(notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(notified);

        tapMessagesItem();
        conversationShowing("Please confirm the loading time.");
        // Returning null keeps await polling until the server has recorded its first read receipt.
        JsonObject read = run.await(() -> server.received("reads").isEmpty() ? null : server.received("reads").get(0));
        assertEquals("msg-1", read.getAsJsonObject("body").get("messageId").getAsString());
        assertTrue(run.await(() -> drawerItem("MENU_ID_MESSAGES").badgeCount == 0));
    }

    @Test
    public void typedMessageReachesTheServerAndShowsAsSentWhileAnEmptyOneSendsNothing() throws Exception
    {
        logIn("1");
        tapMessagesItem();
        ListView list = conversationShowing("Please confirm the loading time.");
        EditText input = run.main.findViewById(R.id.msgBodyWrite);

        // Send with an empty input must queue nothing: after idling, no type 3 item exists.
        run.main.findViewById(R.id.msgSend).performClick();
        LoggedInDriver.idle(5);
        assertEquals(0, queued(3));

        input.setText("Loading at 14:00");
        run.main.findViewById(R.id.msgSend).performClick();
        // The input is cleared at once on send, before the server has answered.
        assertEquals("", input.getText().toString());
        JsonObject sent = run.await(() -> server.received("chat").isEmpty() ? null : server.received("chat").get(0).getAsJsonObject("body"));
        assertEquals("Loading at 14:00", sent.get("data").getAsString());
        // The conversation is with the dispatcher who wrote last.
        assertEquals("acc-21", sent.get("recipientId").getAsString());
        String sending = run.main.getString(R.string.sendingDotDotDot);
        assertTrue(holds(rowWith(list, "Loading at 14:00"), sending));
        // The window is told 1.5 s after the server took it.
        assertTrue(run.await(() -> {
            // Each poll moves the clock 500 ms, so the row drops its sending text after about
            // three polls once the 1.5 s delay has passed.
            run.advance(Duration.ofMillis(500));
            View row = rowWith(list, "Loading at 14:00");
            return row != null && !holds(row, sending);
        }));
    }

    @Test
    public void dispatchersMessageIsShownTranslatedIntoTheDriversLanguage() throws Exception
    {
        logIn("1");
        // jkowalski's language is Polish; the stand-in translates from its en-pl glossary.
        dispatcherWrites("{\"type\":\"message\",\"id\":\"msg-11\",\"senderId\":\"acc-21\",\"recipientId\":\"acc-11\",\"time\":1718000600,"
                + "\"sender\":\"Piotr Wisniewski\",\"data\":\"Unload at ramp 3 tomorrow morning\",\"language\":\"en\"}");
        // Two unread messages: the seeded one plus this one.
        assertTrue(run.await(() -> drawerItem("MENU_ID_MESSAGES").badgeCount == 2));
        tapMessagesItem();
        conversationShowing("Rozladuj na rampie 3 jutro rano");
    }

    @Test
    public void fileFromADispatcherIsDownloadedAndShown() throws Exception
    {
        logIn("1");
        // The store holds only the chat file: the seeded order's attachment fails (404), and its
        // failed download must not hold up this one.
        dispatcherSendsAFile();
        // Polls the chatMsgs table until msg-9 has a media_url, the saved file's path; comparing
        // its bytes with "CMR scan" shows the served file was written.
        String file = run.await(() -> {
            try (Cursor rows = DatabaseHelper.getInstance().query("chatMsgs", null, "message_id=?", new String[]{"msg-9"}, null))
            {
                return rows.moveToFirst() ? rows.getString(rows.getColumnIndex("media_url")) : null;
            }
        });
        assertEquals("CMR scan", new String(Files.readAllBytes(new File(file).toPath())));
        // A confirmation of an order is shown as the order's reminder.
        dispatcherWrites("{\"type\":\"confirmation\",\"id\":\"msg-10\",\"senderId\":\"acc-21\",\"recipientId\":\"acc-11\",\"time\":1718000500,"
                + "\"sender\":\"Piotr Wisniewski\",\"data\":\"{\\\"orderNo\\\":\\\"ZL/2024/002\\\"}\"}");

        tapMessagesItem();
        // Uses the saved file's own name, since an existing cmr.pdf in the folder makes the
        // download save cmr(1).pdf instead.
        ListView list = conversationShowing(new File(file).getName());
        assertTrue(run.await(() -> {
            layOut(list);
            // findViewById returns the first reminder view in the laid-out list; its text must end
            // with the order number.
            TextView reminder = list.findViewById(R.id.msgOrderConfirmBody);
            return reminder != null && reminder.getText().toString().endsWith("ZL/2024/002");
        }));
    }

    /** The chat file download queued for the dispatcher's file, or null. */
    private static MessageQueue.QueueItem chatFileDownload()
    {
        // Streams the shared queue while holding its lock, so other code locking on it cannot
        // change the list during the read.
        synchronized (MessageQueue.getInstance().secondaryQueue)
        {
            return MessageQueue.getInstance().secondaryQueue.stream().filter(item -> "fileInfo".equals(item.fileType)).findFirst().orElse(null);
        }
    }

    @Test
    public void fileThatCannotBeSavedCountsAsATryOfItsDownload() throws Exception
    {
        logIn("1");
        // A plain file stands where the driver's files folder would be made.
        File folder = new File(LogFiles.internalDir, "usr_data/jkowalski/files");
        File[] saved = folder.listFiles();
        for (File file : saved == null ? new File[0] : saved)
            file.delete();
        folder.delete();
        assertTrue(folder.createNewFile());
        dispatcherSendsAFile();
        MessageQueue.QueueItem download = run.await(ChatTest::chatFileDownload);
        // Counted once it failed, and dropped from the queue after its sixth try.
        assertTrue(run.await(() -> download.retryCount > 0 || chatFileDownload() == null));
    }

    @Test
    public void pictureSentThroughThePickerIsUploadedForTheDispatcher() throws Exception
    {
        logIn("1");
        tapMessagesItem();
        conversationShowing("Please confirm the loading time.");
        run.main.findViewById(R.id.msgAttach).performClick();
        pickPicture("ramp.png");

        // The upload's headers carry the picked file's name and the dispatcher who wrote last as
        // recipient.
        JsonObject upload = run.await(() -> server.received("uploads").isEmpty() ? null : server.received("uploads").get(0).getAsJsonObject("headers"));
        assertEquals("ramp.png", upload.get("Renrovel-filename").getAsString());
        assertEquals("acc-21", upload.get("Renrovel-recipient").getAsString());
    }

    /** A second dispatcher writes too; the drawer's messages item then asks whose conversation to open. */
    private void openConversationOf(String dispatcher) throws Exception
    {
        dispatcherWrites("{\"type\":\"message\",\"id\":\"msg-8\",\"senderId\":\"acc-22\",\"recipientId\":\"acc-11\",\"time\":1718000300,"
                + "\"sender\":\"Ewa Lis\",\"data\":\"Gate 4 please\"}");
        // With unread messages from two dispatchers, tapping the drawer item opens a chooser
        // dialog instead of a conversation.
        assertTrue(run.await(() -> drawerItem("MENU_ID_MESSAGES").badgeCount == 2));
        tapMessagesItem();
        ListView contacts = ShadowDialog.getLatestDialog().findViewById(R.id.customList);
        layOut(contacts);
        assertEquals(2, contacts.getChildCount());
        // The dialog's row order is not fixed, so the row holding the name is found first and then
        // checked.
        int chosen = holds(contacts.getChildAt(0), dispatcher) ? 0 : 1;
        assertTrue(holds(contacts.getChildAt(chosen), dispatcher));
        contacts.performItemClick(contacts.getChildAt(chosen), chosen, chosen);
        LoggedInDriver.idle(10);
    }

    @Test
    public void withTwoDispatchersWritingTheDriverChoosesWhoseConversationOpens() throws Exception
    {
        logIn("1");
        openConversationOf("Ewa Lis");

        ListView list = conversationShowing("Gate 4 please");
        assertEquals("Ewa Lis", ((TextView) run.main.findViewById(R.id.msgSpeditorsDropdown)).getText().toString());
        // Only the chosen dispatcher's messages are listed; the other one's seeded message has no
        // row.
        assertEquals(null, rowWith(list, "Please confirm the loading time."));
    }

    @Test
    public void searchFieldNarrowsTheDispatchersAndSwitchesTheConversation() throws Exception
    {
        logIn("1");
        openConversationOf("Piotr Wisniewski");
        ListView list = conversationShowing("Please confirm the loading time.");
        AutoCompleteTextView search = run.main.findViewById(R.id.msgSpeditorsDropdown);

        search.requestFocus();
        // Typing "lis" leaves two adapter entries: the all-dispatchers entry at 0 and the matching
        // dispatcher at 1.
        search.setText("lis");
        LoggedInDriver.idle(10);
        // The entry for all dispatchers always stays.
        assertEquals(2, search.getAdapter().getCount());
        assertEquals("Ewa Lis", ((Recipient) search.getAdapter().getItem(1)).getName());
        search.showDropDown();
        LoggedInDriver.idle(5);
        search.setListSelection(1);
        // Completing with entry 1 switches the open conversation to that dispatcher.
        search.performCompletion();

        assertTrue(run.await(() -> rowWith(list, "Gate 4 please") != null && rowWith(list, "Please confirm the loading time.") == null));
    }

    @Test
    public void deletingRemovesAMessageButNotOneStillWaitingToBeSent() throws Exception
    {
        logIn("1");
        tapMessagesItem();
        ListView list = conversationShowing("Please confirm the loading time.");
        // With the default network inactive, the typed message stays waiting to be sent, which is
        // the state in which deleting it must be refused.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        ((EditText) run.main.findViewById(R.id.msgBodyWrite)).setText("Stuck in traffic");
        run.main.findViewById(R.id.msgSend).performClick();
        run.await(() -> rowWith(list, "Stuck in traffic"));

        delete(list, "Stuck in traffic");
        assertEquals(run.main.getString(R.string.cannot_delete_while_sending), StandIn.dialogMessage());
        StandIn.clickDialogButton(run.main.getString(R.string.btnCLOSE_upperCase));
        assertTrue(rowWith(list, "Stuck in traffic") != null);

        delete(list, "Please confirm the loading time.");
        assertTrue(run.await(() -> rowWith(list, "Please confirm the loading time.") == null));
        // Deleting also removes the message's row from the chatMsgs table, not just from the list.
        try (Cursor rows = DatabaseHelper.getInstance().query("chatMsgs", null, "message_id=?", new String[]{"msg-1"}, null))
        {
            assertFalse(rows.moveToFirst());
        }
    }

    /** Long-presses the message and picks Delete in its menu. */
    private void delete(ListView list, String text) throws Exception
    {
        // The long-press goes to the row's msgLayout view, which opens the menu dialog searched
        // below by the Delete text.
        rowWith(list, text).findViewById(R.id.msgLayout).performLongClick();
        LoggedInDriver.idle(5);
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.customList);
        layOut(menu);
        for (int i = 0; i < menu.getChildCount(); i++)
            if (holds(menu.getChildAt(i), run.main.getString(R.string.delete)))
            {
                menu.performItemClick(menu.getChildAt(i), i, i);
                LoggedInDriver.idle(5);
                return;
            }
        // Fails the test when the menu has no Delete entry.
        throw new AssertionError("no Delete in the menu");
    }
}
