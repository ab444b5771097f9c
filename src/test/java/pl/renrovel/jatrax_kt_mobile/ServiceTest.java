package pl.renrovel.jatrax_kt_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.location.Location;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;

import app.ui.DatabaseHelper;
import app.ui.LocationTracker;
import app.ui.LogFiles;
import app.ui.MessageQueue;
import app.ui.ServerConfig;
import app.ui.SessionProvider;
import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.activities.Login_Screen_Activity;
import pl.renrovel.jatrax_kt_mobile.services.ActivityRecognitionService;
import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class ServiceTest extends StandInTest
{
    private void startLoggedIn() throws Exception
    {
        // Stores the started app in the inherited run field, which the helpers and the other tests
        // use.
        run = new RunningService(RunningService.logIn("jkowalski", "tir2024"));
    }

    /** Whether the app's database holds one row of the table with this value in the column. */
    private static boolean stored(String table, String column, String value)
    {
        // The value is bound as a query argument, and try-with-resources closes the cursor; a
        // duplicate row gives a count of 2 and so counts as not stored.
        try (Cursor rows = DatabaseHelper.getInstance().query(table, null, column + "=?", new String[]{value}, null))
        {
            // Exactly one row is required, so a duplicated insert also fails the check.
            return rows.getCount() == 1;
        }
    }

    @Test
    public void pingOfALocationFixReachesTheServer() throws Exception
    {
        startLoggedIn();
        Location fix = fix(52.4123456, 16.9312345, System.currentTimeMillis());
        // The fix goes straight into the service tracker's callback, as if the fused provider had
        // delivered it.
        run.service().locationManager.locationCallback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));

        // Moving the clock on by one ping interval makes the next ping due.
        run.advance(Duration.ofMillis(run.service().pingInterval));
        JsonObject ping = run.await(this::pingWithPosition);
        // The position is sent with five decimals: 16.9312345 becomes 16.93123 and 52.4123456
        // becomes 52.41235, compared with a delta of 0.
        assertEquals(16.93123, ping.get("x").getAsDouble(), 0);
        assertEquals(52.41235, ping.get("y").getAsDouble(), 0);
        // 8 is the accuracy that fix() sets on every location.
        assertEquals(8, ping.get("acc").getAsInt());
        // Once the pings have been sent, the bulk queue file for the user must be gone.
        assertTrue(run.await(() -> !new File(LogFiles.internalDir, "usr_data/jkowalski/queueBulk.json").exists()));
    }

    /** The first ping the stand-in holds that carries a position, or null. */
    private JsonObject pingWithPosition()
    {
        // Each received batch holds its pings in a "body" array; a ping counts only when it has an
        // "x" field, which skips pings sent without a position.
        for (JsonObject batch : server.received("pings"))
            for (JsonElement ping : batch.getAsJsonArray("body"))
                if (ping.getAsJsonObject().has("x"))
                    return ping.getAsJsonObject();
        return null;
    }

    @Test
    public void pingIntervalOfTheServerIsAppliedAndKept() throws Exception
    {
        startLoggedIn();
        assertTrue(run.await(() -> run.service().sleeping));

        server.change("device", JsonParser.parseString("{\"pingInterval\":20,\"versionInformation\":{\"when\":\"LATER\",\"update\":false}}"), false);
        // Kept last, after the service and its tracker took the interval.
        assertTrue(run.await(() -> RuntimeEnvironment.getApplication().getSharedPreferences("server_cfg", 0).getLong("pingInterval", 0) == 20000L));
        // Both the service and its location tracker must use the new interval, not only the stored
        // preference.
        assertEquals(20000L, run.service().pingInterval);
        assertEquals(20000L, run.service().locationManager.intervalMillis);
    }

    @Test
    public void pingMadeOfflineGoesOutWhenTheNetworkIsBack() throws Exception
    {
        startLoggedIn();
        assertTrue(run.await(() -> run.service().sleeping));
        ShadowConnectivityManager network = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        TextView status = run.main.findViewById(R.id.connectionStatus);

        // With the default network inactive, the status view has to switch to the offline text
        // before the ping interval is advanced.
        network.setDefaultNetworkActive(false);
        assertTrue(run.await(() -> status.getText().toString().startsWith(run.main.getString(R.string.offline))));
        run.advance(Duration.ofMillis(run.service().pingInterval));
        // While offline, the due ping is written to the user's queueBulk.json instead of being
        // sent.
        assertTrue(run.await(() -> new File(LogFiles.internalDir, "usr_data/jkowalski/queueBulk.json").exists()));
        // The one-second pause gives a wrongly sent ping time to arrive before the empty check.
        Thread.sleep(1000);
        assertTrue(server.received("pings").isEmpty());

        // Turning the network back on must flush the queued ping and restore the online text
        // without a further clock advance.
        network.setDefaultNetworkActive(true);
        assertTrue(run.await(() -> !server.received("pings").isEmpty()));
        assertEquals(run.main.getString(R.string.online), status.getText().toString());
    }

    @Test
    public void orderAddedOnTheServerReachesTheDatabaseThroughItsEvent() throws Exception
    {
        startLoggedIn();
        assertTrue(run.await(() -> run.service().sleeping));

        server.change("orders", JsonParser.parseString("{\"id\":\"task-9\",\"orderId\":\"ord-9\",\"orderNo\":\"ZL/9\",\"driver\":\"jkowalski\","
                + "\"status\":\"PENDING\",\"settings\":{\"name\":\"Unloading\"},\"information\":{\"arrivalTimeFrom\":1718010000},\"address\":{\"name\":\"Gdansk\"}}"), true);
        assertTrue(run.await(() -> stored("ordersV2", "order_id", "task-9")));
        // The seeded order task-1 must still be there, so adding an order from the server does not
        // replace the stored ones.
        assertTrue(stored("ordersV2", "order_id", "task-1"));
    }

    @Test
    public void expiredTokenIsRefreshedAndTheRequestRetried() throws Exception
    {
        startLoggedIn();
        assertTrue(run.await(() -> run.service().sleeping));
        // The login count is recorded first, so a silent new login could be detected afterwards.
        int logins = server.received("logins").size();
        String token = AtraxKT.serverConfig.driver1.accessToken;

        server.expireTokens(false);
        server.change("chat", JsonParser.parseString("{\"type\":\"message\",\"id\":\"msg-7\",\"senderId\":\"acc-21\",\"recipientId\":\"acc-11\","
                + "\"time\":1718000200,\"sender\":\"Piotr Wisniewski\",\"data\":\"Unloading moved to 14:00\"}"), true);
        assertTrue(run.await(() -> stored("chatMsgs", "message_id", "msg-7")));
        // A new access token and an unchanged login count show that the token was refreshed rather
        // than the driver logged in again.
        assertNotEquals(token, AtraxKT.serverConfig.driver1.accessToken);
        assertEquals(logins, server.received("logins").size());
    }

    @Test
    public void uploadTheServerKeepsRefusingIsDroppedAfterSixTries() throws Exception
    {
        startLoggedIn();
        assertTrue(run.await(() -> run.service().sleeping));
        server.change("failUploads", new JsonPrimitive(500), false);
        File card = new File(LogFiles.internalDir, "C_20240610_0800_J_KOWALSKI.ddd");
        Files.write(card.toPath(), new byte[]{1, 2, 3});
        // Queues a three-byte file as a driver card upload under the driver's config with the
        // current time.
        MessageQueue.getInstance().enqueueDddCard(AtraxKT.serverConfig, System.currentTimeMillis(), card.getName(), card.getPath());

        assertTrue(run.await(() -> MessageQueue.getInstance().getPrimaryQueue().isEmpty()));
        // The item leaves the primary queue after exactly six refused attempts, and none of its
        // files remain in the user's queue directory.
        assertEquals(6, server.received("failedUploads").size());
        assertEquals(0, new File(LogFiles.internalDir, "usr_data/jkowalski/queue").list().length);
    }

    @Test
    public void logoutReachesTheServerAndStopsTheService() throws Exception
    {
        startLoggedIn();
        // Once the seeded order's attachment is downloaded; with items queued the logout asks first.
        assertTrue(run.await(() -> stored("ordersFilesV2", "file_id", "doc-1") && MessageQueue.getInstance().secondaryQueue.isEmpty()));
        run.main.showMessage("MENU_ID_SETTINGS");
        View logout = run.await(() -> run.main.findViewById(R.id.sett_btn_logout));
        logout.performClick();
        // The logout asks for confirmation in a dialog, and pressing its positive button goes on
        // with the logout.
        LoggedInDriver.pressInDialog(R.id.dialog_positive_btn);

        // Each poll moves the clock on by 50 ms, so delayed steps of the logout can run until an
        // activity start is recorded.
        Intent next = run.await(() -> {
            run.advance(Duration.ofMillis(50));
            return shadowOf(run.main).getNextStartedActivity();
        });
        assertEquals(Login_Screen_Activity.class.getName(), next.getComponent().getClassName());
        // The logout request must carry the driver's login.
        assertEquals("jkowalski", server.received("logouts").get(0).get("login").getAsString());
        assertTrue(run.await(() -> !run.service().mRunning));
    }

    @Test
    public void serviceStartedWithNoDriverLoggedInStopsItselfAndEnds()
    {
        // As in a new process after every driver logged out.
        AtraxKT.serverConfig = new ServerConfig(SessionProvider.getDefaultLanguage());
        ServiceController<Foreground_Service> service = Robolectric.buildService(Foreground_Service.class).create();
        // The service calls stopSelf during onCreate, so it is checked before destroy is run.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void wakeUpAlarmReArmsItselfUntilTheStopAction() throws Exception
    {
        startLoggedIn();
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        // Firing the scheduled wake-up must leave a newly scheduled alarm behind.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        assertNotNull(run.await(alarms::peekNextScheduledAlarm));

        run.main.stopForegroundService();
        // After the stop action, the alarm must not be scheduled again.
        assertTrue(run.await(() -> alarms.peekNextScheduledAlarm() == null));
    }

    @Test
    public void passwordChangedOnTheServerAsksForANewLoginAndStopsTheService() throws Exception
    {
        Intent mainStart = RunningService.logIn("jkowalski", "tir2024");
        JsonArray drivers = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json"))))
                .getAsJsonObject().getAsJsonArray("drivers");
        drivers.get(0).getAsJsonObject().addProperty("password", "changed");
        server.change("drivers", drivers, false);
        run = new RunningService(mainStart);

        assertEquals(run.main.getString(R.string.reloginRequired), StandIn.dialogMessage());
        assertTrue(run.await(() -> shadowOf(run.service()).isStoppedBySelf()));
        // The service stops itself and clears its running flag after asking for a new login.
        assertFalse(run.service().mRunning);
    }

    @Test
    public void fixWhileTheRecognitionCannotTellTheActivityKeepsTheLastPosition() throws Exception
    {
        // The tracker is used on its own, without the service, and fixes are fed through its inner
        // callback.
        LocationTracker tracker = new LocationTracker(RuntimeEnvironment.getApplication());
        LocationCallback callback = tracker.new LocationResultCallback();
        callback.onLocationResult(LocationResult.create(Collections.singletonList(fix(52.41, 16.93, 1000L))));

        // With the activity UNKNOWN, the fix at 52.50 is dropped and the best location stays at
        // 52.41.
        recognize(DetectedActivity.UNKNOWN);
        callback.onLocationResult(LocationResult.create(Collections.singletonList(fix(52.50, 16.93, 2000L))));
        assertEquals(52.41, tracker.consumeBestLocation().getLatitude(), 0);

        // Once IN_VEHICLE is recognized, the next fix at 52.60 replaces the kept one.
        recognize(DetectedActivity.IN_VEHICLE);
        callback.onLocationResult(LocationResult.create(Collections.singletonList(fix(52.60, 16.93, 3000L))));
        assertEquals(52.60, tracker.consumeBestLocation().getLatitude(), 0);
    }

    private static Location fix(double latitude, double longitude, long time)
    {
        Location fix = new Location("fused");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fixed accuracy of 8 is what the ping test expects back as "acc".
        fix.setAccuracy(8f);
        fix.setTime(time);
        return fix;
    }

    /** Hands ActivityRecognitionService a result as Play services delivers it. */
    private static void recognize(int activity)
    {
        // The result is carried under the extra key from which ActivityRecognitionResult reads it,
        // here with a confidence of 90.
        Intent result = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(activity, 90), System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        // handleIntent runs the service's handler on the calling thread, so the tracker sees the
        // new activity before the next fix.
        Robolectric.buildIntentService(ActivityRecognitionService.class, result).create().handleIntent();
    }
}
