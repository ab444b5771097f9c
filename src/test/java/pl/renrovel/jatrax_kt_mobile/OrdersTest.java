/*
 * Robolectric tests that follow transport orders from the server into the driver's orders screen
 * and back. They cover the listing and badge counts, the read and stage buttons whose progress
 * statuses reach the server, mandatory stage fields and attached pictures, updates and
 * cancellations made on the server, the details panel, navigation to a maps app, and cleanup of
 * old stored rows. Most tests log in through RunningService and poll the UI with run.await; the
 * cleanup test fills the database directly before opening the main screen. seededOrders gives each
 * test an editable copy of the seed to push with server.change, while progressSent and badge read
 * back what the server recorded and what the drawer shows.
 */
package pl.renrovel.jatrax_kt_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.ui.DatabaseHelper;
import app.ui.DrawerMenuAdapter;
import app.ui.OrderPopupMenu;
import app.ui.OrderViewHolder;
import app.ui.OrdersHelper;
import pl.renrovel.atrax_kt_mobile.R;

/** Transport orders from the stand-in to the driver's stages and back (seed: task-1 Loading, task-2 Unloading). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class OrdersTest extends StandInTest
{
    /** The seeded orders, changed by the caller and handed to the stand-in. */
    private static JsonArray seededOrders() throws Exception
    {
        // The seed is read again on every call, so each test edits a fresh array; a missing seed
        // file makes Files.readAllBytes throw.
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json"))))
                .getAsJsonObject().getAsJsonArray("orders");
    }

    /** Logs jkowalski in and opens the orders screen; returns its list once it holds the orders. */
    private RecyclerView openOrders(int orders) throws Exception
    {
        // The dashboard's status line is awaited before the orders menu is opened, so the orders
        // are already loaded when the list is built.
        run = new RunningService(RunningService.logIn("jkowalski", "tir2024"));
        TextView firstOrder = run.main.findViewById(R.id.ordersV2Status_statusName);
        assertTrue(run.await(() -> firstOrder.getText().toString().startsWith("ZL/2024/001")));
        run.main.showMessage("MENU_ID_ORDERS");
        RecyclerView list = run.await(() -> run.main.findViewById(R.id.ordersList_recycleView));
        // Both the list and the drawer badge must reach the expected count, e.g. 2 with the full
        // seed or 1 once a test has removed task-1 from the server.
        assertTrue(run.await(() -> list.getAdapter().getItemCount() == orders));
        assertTrue(run.await(() -> ordersBadge() == orders));
        return list;
    }

    /** The card at that position, laid out as the screen shows it. */
    private static View card(RecyclerView list, int position)
    {
        // findViewHolderForAdapterPosition returns null for positions that are not laid out, so
        // the list is laid out before every lookup.
        layOut(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tap(RecyclerView list, int position, int id) throws Exception
    {
        card(list, position).findViewById(id).performClick();
        // The idle after each click lets the app handle it before the next tap or assertion reads
        // the card.
        LoggedInDriver.idle(5);
    }

    private static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private int ordersBadge()
    {
        return badge("MENU_ID_ORDERS");
    }

    private int badge(String key)
    {
        // The first drawer item with this key gives the count; a key missing from the adapter
        // fails the test instead of reading as zero.
        for (DrawerMenuAdapter.MenuItem2 item : run.main.cardAdapter.items)
            if (item.key.equals(key))
                return item.badgeCount;
        throw new AssertionError("no item " + key);
    }

    /** The progress statuses the stand-in recorded for the task, in order. */
    private String progressSent(String taskId)
    {
        StringBuilder sent = new StringBuilder();
        // Only changes whose path ends in "/" plus the task id are kept, and their progressStatus
        // values are joined with spaces in arrival order. For example, the four stage taps on
        // task-1 give "DRIVE_TO WAITING START END"; trim drops the trailing space.
        for (JsonObject change : server.received("orderChanges"))
            if (change.get("path").getAsString().endsWith("/" + taskId))
                sent.append(change.getAsJsonObject("body").get("progressStatus").getAsString()).append(' ');
        return sent.toString().trim();
    }

    @Test
    public void ordersWaitingOnTheServerAreListedAndTheDashboardShowsTheFirst() throws Exception
    {
        run = new RunningService(RunningService.logIn("jkowalski", "tir2024"));
        TextView firstOrder = run.main.findViewById(R.id.ordersV2Status_statusName);
        assertTrue(run.await(() -> firstOrder.getText().toString().equals("ZL/2024/001 Loading")));
        assertEquals("Magazyn Centralny, Poznan", ((TextView) run.main.findViewById(R.id.ordersV2Status_address)).getText().toString());
        assertEquals(2, ordersBadge());
        // The attachment of task-2 is downloaded and recorded for its order.
        assertTrue(run.await(() -> {
            // The poll passes only once the task-2 row exists and the file its media_url names is
            // non-empty, which means the download has finished writing.
            try (Cursor files = DatabaseHelper.getInstance().query("ordersFilesV2", null, "order_id=?", new String[]{"task-2"}, null))
            {
                return files.moveToFirst() && new File(files.getString(files.getColumnIndex("media_url"))).length() > 0;
            }
        }));

        run.main.showMessage("MENU_ID_ORDERS");
        RecyclerView list = run.await(() -> run.main.findViewById(R.id.ordersList_recycleView));
        assertTrue(run.await(() -> list.getAdapter().getItemCount() == 2));
        assertEquals("Loading", text(card(list, 0), R.id.orderStageName));
        // Only the first card shows the action buttons; the second card's buttons are GONE until
        // the first stage is done.
        assertEquals(View.VISIBLE, card(list, 0).findViewById(R.id.orderButtonsLayout).getVisibility());
        assertEquals("Unloading", text(card(list, 1), R.id.orderStageName));
        assertEquals(View.GONE, card(list, 1).findViewById(R.id.orderButtonsLayout).getVisibility());
        // Only one delivery: each order came once.
        try (Cursor messages = DatabaseHelper.getInstance().query("chatMsgs", null, "data_type=3", null, null))
        {
            assertEquals(2, messages.getCount());
        }
    }

    @Test
    public void readingAndEachStepOfAStageReachTheServer() throws Exception
    {
        RecyclerView list = openOrders(2);

        // The read button comes first, then the approach, await, begin and finish buttons, so
        // progressSent below expects DRIVE_TO WAITING START END in that order.
        tap(list, 0, R.id.orderReadOrderButton);
        tap(list, 0, R.id.orderApproachButtonLayout);
        tap(list, 0, R.id.orderAwaitButtonLayout);
        tap(list, 0, R.id.orderBeginButtonLayout);
        tap(list, 0, R.id.orderFinishButtonLayout);
        // A stage without fields finishes as soon as it is confirmed.
        ShadowDialog.getLatestDialog().findViewById(R.id.stageAccept).performClick();
        LoggedInDriver.idle(5);

        assertTrue(run.await(() -> progressSent("task-1").equals("DRIVE_TO WAITING START END")));
        // Reading is recorded as a single orderReads request whose path ends in task-1.
        assertTrue(run.await(() -> server.received("orderReads").size() == 1));
        assertTrue(server.received("orderReads").get(0).get("path").getAsString().endsWith("/task-1"));
        // Finishing task-1 drops both the badge and the list to one, with Unloading now in the
        // first position.
        assertEquals(1, ordersBadge());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Unloading", text(card(list, 0), R.id.orderStageName));
        // Once the positive button on the main screen is pressed, card 0 shows the stageFinished
        // text.
        run.main.findViewById(R.id.positive_button).performClick();
        LoggedInDriver.idle(5);
        assertEquals(run.main.getString(R.string.stageFinished), text(card(list, 0), R.id.orderFinishedInformation));
    }

    @Test
    public void mandatoryFieldsBlockTheStageUntilFilledAndTheirValuesAndFilesAreSent() throws Exception
    {
        RecyclerView list = openUnloadingsFinishStage();
        Dialog stage = ShadowDialog.getLatestDialog();

        // Pressing accept with both fields empty keeps the dialog open and sets fieldRequired on
        // the amount and note layouts.
        stage.findViewById(R.id.stageAccept).performClick();
        LoggedInDriver.idle(5);
        assertTrue(stage.isShowing());
        assertEquals(run.main.getString(R.string.fieldRequired), ((TextInputLayout) stage.findViewById(R.id.groups_editTextLayout)).getError().toString());
        assertEquals(run.main.getString(R.string.fieldRequired), ((TextInputLayout) stage.findViewById(R.id.groups_noteTextLayout)).getError().toString());

        attachPicture(stage, "cmr.png", null);
        ((TextView) stage.findViewById(R.id.groups_editText)).setText("12,5");
        ((TextView) stage.findViewById(R.id.groups_noteText)).setText("pallets");
        stage.findViewById(R.id.stageAccept).performClick();
        LoggedInDriver.idle(5);
        assertFalse(stage.isShowing());

        assertTrue(run.await(() -> progressSent("task-2").equals("DRIVE_TO START END")));
        // Only task-2 is on the server here and no read was tapped, so the changes are DRIVE_TO,
        // START and END; index 2 is the END body carrying the unload data and attachments.
        JsonObject end = server.received("orderChanges").get(2).getAsJsonObject("body");
        assertEquals(12.5, end.getAsJsonObject("unload").get("amount").getAsDouble(), 0);
        assertEquals("pallets", end.getAsJsonObject("unload").get("cargoName").getAsString());
        assertEquals("cmr.png", end.getAsJsonArray("attachments").get(0).getAsJsonObject().get("fileName").getAsString());
        JsonObject upload = run.await(() -> server.received("uploads").isEmpty() ? null : server.received("uploads").get(0));
        // The upload's headers link the file to task-2 and carry the same time as the END change's
        // remoteTime.
        assertEquals("task-2", upload.getAsJsonObject("headers").get("Renrovel-orderlink").getAsString());
        assertEquals(end.get("remoteTime").getAsLong(), upload.getAsJsonObject("headers").get("Renrovel-time").getAsLong());

        // The finished stage's menu shows what was entered.
        run.main.findViewById(R.id.positive_button).performClick();
        LoggedInDriver.idle(5);
        card(list, 0).findViewById(R.id.orderMoreButton).performClick();
        // The finished card's popup is kept in the private popupFinished field of OrderViewHolder,
        // which is read by reflection so its enteredDataMenu item can be triggered directly.
        Field popup = OrderViewHolder.class.getDeclaredField("popupFinished");
        popup.setAccessible(true);
        ((OrderPopupMenu) popup.get(list.findViewHolderForAdapterPosition(0))).menu.performIdentifierAction(R.id.enteredDataMenu, 0);
        LoggedInDriver.idle(5);
        LinearLayout entered = ShadowDialog.getLatestDialog().findViewById(R.id.mainView);
        // TextView rows are joined with '|' so the expected "cargoName label: pallets|" has to
        // match the end of a row; the joined text becomes the failure message.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < entered.getChildCount(); i++)
            if (entered.getChildAt(i) instanceof TextView)
                rows.append(((TextView) entered.getChildAt(i)).getText()).append('|');
        assertTrue(rows.toString(), rows.toString().contains(run.main.getString(R.string.cargoName) + ": pallets|"));
    }

    @Test
    public void aLargePictureIsSentReducedOnceTheStageIsAccepted() throws Exception
    {
        openUnloadingsFinishStage();
        Dialog stage = ShadowDialog.getLatestDialog();

        // Above the size the picker sends as it is, so a reduced copy is made for sending.
        byte[] scan = new byte[400 * 1024];
        // A fixed seed of 1 gives the same 409600 random bytes on every run; the upload must then
        // be non-empty and smaller than that length.
        new Random(1).nextBytes(scan);
        attachPicture(stage, "scan.jpg", scan);
        ((TextView) stage.findViewById(R.id.groups_editText)).setText("12,5");
        ((TextView) stage.findViewById(R.id.groups_noteText)).setText("pallets");
        stage.findViewById(R.id.stageAccept).performClick();
        LoggedInDriver.idle(5);

        JsonObject upload = run.await(() -> server.received("uploads").isEmpty() ? null : server.received("uploads").get(0));
        assertTrue(upload.get("size").getAsInt() > 0 && upload.get("size").getAsInt() < scan.length);
    }

    /** With task-2 alone on the stand-in, opens the orders and goes to its finish stage's dialog. */
    private RecyclerView openUnloadingsFinishStage() throws Exception
    {
        JsonArray orders = seededOrders();
        // Dropping index 0 (task-1) before the login leaves task-2 as the only order, so
        // openOrders waits for one card.
        orders.remove(0);
        server.change("orders", orders, false);
        RecyclerView list = openOrders(1);
        // There is no await tap on this path, so task-2's statuses are DRIVE_TO START END.
        tap(list, 0, R.id.orderApproachButtonLayout);
        tap(list, 0, R.id.orderBeginButtonLayout);
        tap(list, 0, R.id.orderFinishButtonLayout);
        return list;
    }

    /**
     * Adds a picture to the stage through the documents picker, as the driver picks it there
     * (content null: a small PNG).
     */
    private void attachPicture(Dialog stage, String name, byte[] content) throws Exception
    {
        stage.findViewById(R.id.groups_addPicture).performClick();
        LoggedInDriver.idle(5);
        pickPicture(name, content);
        // The file strip becomes visible only after the pick has reached the dialog.
        assertEquals(View.VISIBLE, stage.findViewById(R.id.groups_files).getVisibility());
    }

    @Test
    public void orderUpdatedOrCancelledOnTheServerShowsItsDialogAndState() throws Exception
    {
        RecyclerView list = openOrders(2);
        JsonArray orders = seededOrders();
        JsonObject unloading = orders.get(1).getAsJsonObject();
        // Only task-2's status and description change, and the whole edited array replaces the
        // server's orders.
        unloading.addProperty("status", "UPDATED");
        unloading.getAsJsonObject("information").addProperty("description", "Unload 14 pallets");
        server.change("orders", orders, false);
        // Both seeded tasks share the order number ZL/2024/001, which appears in the message
        // followed by a newline.
        assertEquals(String.format(run.main.getString(R.string.stageHasBeenUpdated), "ZL/2024/001\n"), StandIn.dialogMessage());
        StandIn.clickDialogButton(run.main.getString(R.string.btnOK_upperCase));
        assertTrue(text(card(list, 1), R.id.orderDescription).endsWith("Unload 14 pallets"));

        // The same array, still carrying task-2's update, is sent again with task-1 cancelled, so
        // only the cancel is new.
        orders.get(0).getAsJsonObject().addProperty("status", "CANCELED");
        server.change("orders", orders, false);
        assertEquals(String.format(run.main.getString(R.string.stageHasBeenCanceled), "ZL/2024/001\n"), StandIn.dialogMessage());
        // The cancelled task leaves the active list, taking the count from 2 to 1.
        assertTrue(run.await(() -> list.getAdapter().getItemCount() == 1));
        run.main.findViewById(R.id.positive_button).performClick();
        LoggedInDriver.idle(5);
        // After the positive button is pressed, card 0 is task-1 again, now showing the
        // stageCanceled text.
        assertEquals("Loading", text(card(list, 0), R.id.orderStageName));
        assertEquals(run.main.getString(R.string.stageCanceled), text(card(list, 0), R.id.orderFinishedInformation));
    }

    @Test
    public void detailsUnfoldEachActiveCardsOwnOrderAndAFinishedCardShowsNone() throws Exception
    {
        RecyclerView list = openOrders(2);
        // Each batch of the event stream reloads the list, which folds the cards: the seeded chat
        // message's batch comes in first.
        assertTrue(run.await(() -> badge("MENU_ID_MESSAGES") == 1));
        // The start-navigation button is visible on the first card before any detail panel has
        // been opened.
        assertTrue(card(list, 0).findViewById(R.id.orderNavigateStartButton).isShown());
        // Each row holds customer, reference and description for card 0 and card 1; they are
        // checked with endsWith, so only the end of each text view has to match.
        String[][] details = {{"Centrala", "REF-1", "Load 12 pallets"}, {"Hurtownia", "REF-1", "Unload 12 pallets"}};
        for (int i = 0; i < 2; i++)
        {
            assertFalse(card(list, i).findViewById(R.id.orderAdditionalInfoLayout).isShown());
            assertTrue(card(list, i).findViewById(R.id.orderAdditionalInfoButton).isShown());
            // Each card starts folded and unfolds only through its own button, so opening card 0
            // leaves card 1 folded.
            tap(list, i, R.id.orderAdditionalInfoButton);
            assertTrue(card(list, i).findViewById(R.id.orderAdditionalInfoLayout).isShown());
            assertTrue(text(card(list, i), R.id.orderCustomer).endsWith(details[i][0]));
            assertTrue(text(card(list, i), R.id.referenceNo).endsWith(details[i][1]));
            assertTrue(text(card(list, i), R.id.orderDescription).endsWith(details[i][2]));
        }

        JsonArray orders = seededOrders();
        orders.get(0).getAsJsonObject().addProperty("status", "CANCELED");
        // Cancelling task-1 on the server leaves one card, which shows neither the panel nor its
        // button.
        server.change("orders", orders, false);
        assertTrue(run.await(() -> list.getAdapter().getItemCount() == 1));
        run.main.findViewById(R.id.positive_button).performClick();
        LoggedInDriver.idle(5);
        assertEquals(run.main.getString(R.string.stageCanceled), text(card(list, 0), R.id.orderFinishedInformation));
        assertFalse(card(list, 0).findViewById(R.id.orderAdditionalInfoLayout).isShown());
        assertFalse(card(list, 0).findViewById(R.id.orderAdditionalInfoButton).isShown());
    }

    @Test
    public void navigationToTheAddressOpensAMapsAppOnlyWhereOneIsInstalled() throws Exception
    {
        RecyclerView list = openOrders(2);
        // With no maps package installed, the tap shows functionalityNotSupported and starts
        // nothing.
        tap(list, 0, R.id.orderNavigateStartButton);
        assertEquals(run.main.getString(R.string.functionalityNotSupported), StandIn.dialogMessage());
        StandIn.clickDialogButton(run.main.getString(R.string.btnCLOSE_upperCase));

        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        // Registering a package under this name with the shadow package manager is enough for the
        // app to treat a maps app as present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
        tap(list, 0, R.id.orderNavigateStartButton);
        // The YES button confirms the question the tap raised; the started intent targets that
        // package with a destination of "52.41,16.93", latitude first.
        StandIn.clickDialogButton(run.main.getString(R.string.btnYES_upperCase));
        Intent navigation = shadowOf(run.main).getNextStartedActivity();
        assertNotNull(navigation);
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
        assertEquals("52.41,16.93", navigation.getData().getQueryParameter("destination"));
    }

    @Test
    public void finishedStagesBeyondTheFiftyNewestAreCleanedUpWhenTheListOpens() throws Exception
    {
        LoggedInDriver.logIn(LoggedInDriver.ALL);
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
        String ordersDir = new OrdersHelper(RuntimeEnvironment.getApplication()).getOrdersDataPath();
        // The directory is created first, so Files.write does not fail on a missing parent.
        new File(ordersDir).mkdirs();
        for (int i = 1; i <= 52; i++)
        {
            ContentValues row = new ContentValues();
            row.put("order_id", "old-" + i);
            row.put("exe_status", 3);
            // Timestamps run 1000, 2000, … 52000, so old-1 and old-2 hold the oldest of the 52
            // rows with exe_status 3.
            row.put("action_timestamp", i * 1000L);
            db.insert("ordersV2", null, row);
            ContentValues file = new ContentValues();
            file.put("order_id", "old-" + i);
            // Every old order gets one ordersFilesV2 row and one JSON file, so the check can see
            // that all three stores are cleaned together.
            db.insert("ordersFilesV2", null, file);
            Files.write(Paths.get(ordersDir, "old-" + i + ".json"), "{}".getBytes());
        }
        ContentValues open = new ContentValues();
        open.put("order_id", "open");
        open.put("exe_status", 1);
        // The row with exe_status 1 has no timestamp, file row or JSON file and must survive the
        // cleanup.
        db.insert("ordersV2", null, open);

        // Only opening the orders screen triggers the cleanup; nothing before this line touches
        // the rows.
        LoggedInDriver.openMain().showMessage("MENU_ID_ORDERS");

        // 52 rows with exe_status 3 minus the two oldest leaves 50; the 50 file rows are the old-3
        // to old-52 ones, because the open order has none.
        assertTrue(StandIn.await(() -> count(db, "ordersV2", "exe_status=3") == 50));
        assertEquals(0, count(db, "ordersV2", "order_id in ('old-1','old-2')"));
        assertEquals(0, count(db, "ordersFilesV2", "order_id in ('old-1','old-2')"));
        assertFalse(new File(ordersDir, "old-1.json").exists());
        assertTrue(new File(ordersDir, "old-3.json").exists());
        assertEquals(1, count(db, "ordersV2", "order_id='open'"));
        assertEquals(50, count(db, "ordersFilesV2", null));
    }

    private static int count(SQLiteDatabase db, String table, String where)
    {
        // A null where counts every row of the table.
        try (Cursor rows = db.query(table, null, where, null, null, null, null))
        {
            return rows.getCount();
        }
    }
}
