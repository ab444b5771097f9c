package pl.renrovel.jatrax_kt_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.ui.DatabaseHelper;
import app.ui.LogFiles;
import app.ui.MessageQueue;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public class ServiceTest
{
    private StandInServer server;
    private RunningService run;

    @Before
    public void startServer() throws Exception
    {
        server = StandIn.start();
    }

    @After
    public void stopAll() throws Exception
    {
        if (run != null)
            run.stop();
        server.stop();
    }

    private void startLoggedIn() throws Exception
    {
        run = new RunningService(RunningService.logIn("jkowalski", "tir2024"));
    }

    /** Whether the app's database holds one row of the table with this value in the column. */
    private static boolean stored(String table, String column, String value)
    {
        try (Cursor rows = DatabaseHelper.getInstance().query(table, null, column + "=?", new String[]{value}, null))
        {
            return rows.getCount() == 1;
        }
    }

    @Test
    public void pingOfALocationFixReachesTheServer() throws Exception
    {
        startLoggedIn();
        Location fix = new Location("fused");
        fix.setLatitude(52.4123456);
        fix.setLongitude(16.9312345);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        run.service().locationManager.locationCallback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));

        run.advance(Duration.ofMillis(run.service().pingInterval));
        List<JsonObject> sent = run.await(() -> server.received("pings").isEmpty() ? null : server.received("pings"));
        JsonObject ping = sent.get(0).getAsJsonArray("body").get(0).getAsJsonObject();
        assertEquals(16.93123, ping.get("x").getAsDouble(), 0);
        assertEquals(52.41235, ping.get("y").getAsDouble(), 0);
        assertEquals(8, ping.get("acc").getAsInt());
        assertFalse(new File(LogFiles.internalDir, "usr_data/jkowalski/queueBulk.json").exists());
    }

    @Test
    public void orderAddedOnTheServerReachesTheDatabaseThroughItsEvent() throws Exception
    {
        startLoggedIn();
        assertTrue(run.await(() -> run.service().sleeping));

        server.change("orders", JsonParser.parseString("{\"id\":\"task-9\",\"orderId\":\"ord-9\",\"orderNo\":\"ZL/9\",\"driver\":\"jkowalski\","
                + "\"status\":\"PENDING\",\"settings\":{\"name\":\"Unloading\"},\"information\":{\"arrivalTimeFrom\":1718010000},\"address\":{\"name\":\"Gdansk\"}}"), true);
        assertTrue(run.await(() -> stored("ordersV2", "order_id", "task-9")));
        assertTrue(stored("ordersV2", "order_id", "task-1"));
    }

    @Test
    public void expiredTokenIsRefreshedAndTheRequestRetried() throws Exception
    {
        startLoggedIn();
        assertTrue(run.await(() -> run.service().sleeping));
        int logins = server.received("logins").size();
        String token = AtraxKT.serverConfig.driver1.accessToken;

        server.expireTokens(false);
        server.change("chat", JsonParser.parseString("{\"type\":\"message\",\"id\":\"msg-7\",\"senderId\":\"acc-21\",\"recipientId\":\"acc-11\","
                + "\"time\":1718000200,\"sender\":\"Piotr Wisniewski\",\"data\":\"Unloading moved to 14:00\"}"), true);
        assertTrue(run.await(() -> stored("chatMsgs", "message_id", "msg-7")));
        assertNotEquals(token, AtraxKT.serverConfig.driver1.accessToken);
        assertEquals(logins, server.received("logins").size());
    }

    @Test
    public void uploadTheServerKeepsRefusingIsDroppedAfterSixTries() throws Exception
    {
        startLoggedIn();
        server.change("failUploads", new JsonPrimitive(500), false);
        File card = new File(LogFiles.internalDir, "C_20240610_0800_J_KOWALSKI.ddd");
        Files.write(card.toPath(), new byte[]{1, 2, 3});
        MessageQueue.getInstance().enqueueDddCard(AtraxKT.serverConfig, System.currentTimeMillis(), card.getName(), card.getPath());

        assertTrue(run.await(() -> MessageQueue.getInstance().getPrimaryQueue().isEmpty()));
        assertEquals(6, server.received("failedUploads").size());
        assertEquals(0, new File(LogFiles.internalDir, "usr_data/jkowalski/queue").list().length);
    }
}
