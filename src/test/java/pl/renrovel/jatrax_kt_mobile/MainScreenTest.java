/*
 * Robolectric tests of the main screen after a login set up by LoggedInDriver, with no server
 * running. Each test calls LoggedInDriver.logIn, plus logInSecondDriver when two drivers are
 * needed, before openMain, because the screen reads that stored state when it starts. The tests
 * then click through the drawer, bottom bar, settings and dialogs, use LoggedInDriver.idle to let
 * work run, and check visible fragments, texts, started screens, the queued logout packet and
 * AtraxKT.serverConfig. logOut is shared by the two logout tests: it opens settings, confirms the
 * logout and polls for the next screen.
 */
package pl.renrovel.jatrax_kt_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import android.telephony.SmsManager;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.StatusStore;
import app.ui.ConfigStore;
import app.ui.DrawerMenuAdapter;
import app.ui.JsonHelper;
import app.ui.LogFiles;
import app.ui.MessageQueue;
import app.ui.OrderSyncHandler;
import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.activities.File_Explorer_Activity;
import pl.renrovel.jatrax_kt_mobile.activities.Login_Screen_Activity;
import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
    @Test
    public void showsTheDashboardAfterLogin() throws Exception
    {
        LoggedInDriver.logIn(LoggedInDriver.ALL);
        // A running status (as the status page starts one), a fetched order (as the service
        // stores it) and the SOS numbers (as the login stores them).
        new StatusStore().saveStatus(true, "statusesV2Events", "load", 1700000000000L, "Loading", 1700000000000L, null, null, 1, null, null, null);
        // The listener ignores every callback; only the stored order matters. The dashboard later
        // shows it as order number plus settings name, "ZL/1 Unload".
        new OrderSyncHandler().updateOrders(RuntimeEnvironment.getApplication(), JsonHelper.InstanceHolder.instance, "jan", true,
                "[{\"id\":\"t1\",\"orderId\":\"o1\",\"orderNo\":\"ZL/1\",\"status\":\"PENDING\",\"settings\":{\"name\":\"Unload\"},"
                        + "\"information\":{\"arrivalTimeFrom\":1700000000},\"address\":{\"name\":\"Gdansk\"}}]",
                (sound, notify, orders, shown, deleted, data, entries) -> { });
        // The SOS list goes into the driver's usr_data folder, which signIn created, and must
        // exist before openMain reads it.
        ConfigStore.InstanceHolder.INSTANCE.saveFile_arrayList(LogFiles.internalDir + "/usr_data/jan/sosList.lst",
                new ArrayList<>(Arrays.asList("+48600100200")));
        Main_Activity main = LoggedInDriver.openMain();

        assertTrue(main.getSupportFragmentManager().findFragmentByTag("MENU_ID_DASHBOARD").isVisible());
        assertEquals("Jan Nowak", text(main, R.id.driverName));
        assertEquals("0", text(main, R.id.ordersV2MessagesCard_text));
        assertEquals("ZL/1 Unload", text(main, R.id.ordersV2Status_statusName));
        RecyclerView statuses = main.findViewById(R.id.ordersV2Status_recycler);
        assertEquals(1, statuses.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottomNavigationBar).getVisibility());

        main.findViewById(R.id.sosButton).performClick();
        LoggedInDriver.idle(5);
        // The SOS button sends a text message to the stored number, read back through the
        // SmsManager shadow.
        assertEquals("+48600100200", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }

    private static String text(Main_Activity main, int id)
    {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void everyDrawerAndBottomBarItemOpensItsScreen() throws Exception
    {
        LoggedInDriver.logIn(LoggedInDriver.ALL);
        Main_Activity main = LoggedInDriver.openMain();
        ListView drawer = main.findViewById(R.id.listDrawer);

        // Position i in the drawer ListView matches cardAdapter.items.get(i), so the key tells
        // what the click at i should open.
        for (int i = 0; i < main.cardAdapter.items.size(); i++)
        {
            String key = main.cardAdapter.items.get(i).key;
            // The dialog count is taken before the click, so items that open a dialog can be
            // checked by the count growing by exactly one.
            int dialogs = ShadowDialog.getShownDialogs().size();
            drawer.performItemClick(null, i, i);
            LoggedInDriver.idle(10);
            // There are three kinds of result: documents starts File_Explorer_Activity, navigation
            // and e-toll ID each show one dialog, and every other key shows a fragment tagged with
            // that key whose view exists.
            if (key.equals("MENU_ID_DOCUMENTS"))
                assertEquals(File_Explorer_Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            else if (key.equals("MENU_ID_NAVI") || key.equals("MENU_ID_SHOW_ETOLL_SENT_ID_S"))
                assertEquals(key, dialogs + 1, ShadowDialog.getShownDialogs().size());
            else
                assertNotNull(key, main.getSupportFragmentManager().findFragmentByTag(key).getView());
        }
        // The buttons and keys arrays are paired by index; each button must make its key's
        // fragment visible.
        int[] buttons = {R.id.navigationBar_statusBtn, R.id.navigationBar_ordersBtn, R.id.navigationBar_dashboardBtn};
        String[] keys = {"MENU_ID_STATUS_V2", "MENU_ID_ORDERS", "MENU_ID_DASHBOARD"};
        for (int i = 0; i < buttons.length; i++)
        {
            main.findViewById(buttons[i]).performClick();
            LoggedInDriver.idle(10);
            assertTrue(keys[i], main.getSupportFragmentManager().findFragmentByTag(keys[i]).isVisible());
        }
    }

    @Test
    public void itemsWhoamiTurnsOffAreLeftOut() throws Exception
    {
        // Only messages and status are enabled, so the orders and DDD items, the orders button and
        // the SOS button must be missing.
        LoggedInDriver.logIn("KT4MENUMESSAGES", "KT4MENUSTATUS");
        Main_Activity main = LoggedInDriver.openMain();

        List<String> keys = new ArrayList<>();
        for (DrawerMenuAdapter.MenuItem2 item : main.cardAdapter.items)
            keys.add(item.key);
        assertTrue(keys.contains("MENU_ID_MESSAGES"));
        assertFalse(keys.contains("MENU_ID_ORDERS"));
        assertFalse(keys.contains("MENU_ID_DDD_FILES"));
        assertEquals(View.GONE, main.findViewById(R.id.navigationBar_ordersBtn).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.sosButton).getVisibility());
    }

    @Test
    public void logoutQueuesThePacketAndReturnsToLogin() throws Exception
    {
        LoggedInDriver.logIn(LoggedInDriver.ALL);
        Main_Activity main = LoggedInDriver.openMain();

        Intent next = logOut(main);

        assertEquals(Login_Screen_Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // logIn emptied the queues, so the first item of the secondary queue can only be what the
        // logout queued.
        MessageQueue.QueueItem logout = MessageQueue.InstanceHolder.instance.secondaryQueue.get(0);
        assertEquals(8, logout.type);
        assertEquals("jan", logout.userLogin);
        assertEquals(0, AtraxKT.serverConfig.driversLoggedIn);
    }

    @Test
    public void logoutOfOneOfTwoDriversHandsOverToTheOther() throws Exception
    {
        LoggedInDriver.logIn(LoggedInDriver.ALL);
        LoggedInDriver.logInSecondDriver();
        Main_Activity main = LoggedInDriver.openMain();

        Intent next = logOut(main);
        List<String> remembered = new ArrayList<>();
        // After one of two drivers logs out, the stored list keeps only the driver still logged
        // in.
        JsonHelper.InstanceHolder.instance.loadLoggedDrivers(main, "loggedDrivers", remembered);
        assertEquals(Arrays.asList("ewa"), remembered);
        // The new screen is made while the old one is still finishing.
        Main_Activity now = Robolectric.buildActivity(Main_Activity.class, next).setup().get();

        assertEquals(1, AtraxKT.serverConfig.driversLoggedIn);
        assertEquals("Ewa Nowak", text(now, R.id.driverName));
    }

    @Test
    public void aScreenStartedByTheReadersAttachIntentFinishes() throws Exception
    {
        // Only create is run; the test checks the screen finishes when started by the USB attach
        // action, with no login state set up at all.
        Main_Activity main = Robolectric.buildActivity(Main_Activity.class, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).create().get();
        assertTrue(main.isFinishing());
    }

    /** Logs out from the settings screen and returns the screen started afterwards. */
    private static Intent logOut(Main_Activity main) throws Exception
    {
        // Opens the settings fragment by its menu key, since the logout button lives there.
        main.showMessage("MENU_ID_SETTINGS");
        LoggedInDriver.idle(10);
        main.findViewById(R.id.sett_btn_logout).performClick();
        LoggedInDriver.pressInDialog(R.id.dialog_positive_btn);
        Intent next = null;
        // Up to 100 rounds each move the looper clock 100 ms and sleep 10 ms, about ten seconds of
        // looper time, before the assertion gives up.
        for (int i = 0; i < 100 && next == null; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(main).getNextStartedActivity();
            Thread.sleep(10);
        }
        assertNotNull(next);
        return next;
    }

    @Test
    public void closingTheAppAsksFirst() throws Exception
    {
        LoggedInDriver.logIn(LoggedInDriver.ALL);
        Main_Activity main = LoggedInDriver.openMain();

        main.findViewById(R.id.btnDrawerLogout).performClick();
        // The negative button comes first and must leave the app open; only the second try, with
        // the positive button, closes it.
        LoggedInDriver.pressInDialog(R.id.dialog_negative_btn);
        assertFalse(main.isFinishing());
        main.findViewById(R.id.btnDrawerLogout).performClick();
        LoggedInDriver.pressInDialog(R.id.dialog_positive_btn);
        // idleFor moves the looper clock six seconds, so work the close posted with a delay of up
        // to that long runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertTrue(main.isFinishing());
        assertEquals(0, AtraxKT.serverConfig.driversLoggedIn);
        assertEquals(8, MessageQueue.InstanceHolder.instance.secondaryQueue.get(0).type);
    }

    @Test
    public void twoDriversSwap() throws Exception
    {
        LoggedInDriver.logIn(LoggedInDriver.ALL);
        LoggedInDriver.logInSecondDriver();
        Main_Activity main = LoggedInDriver.openMain();

        ((AppCompatSpinner) main.findViewById(R.id.driverSwapSpinner)).setSelection(1);
        LoggedInDriver.idle(5);
        // Choosing the other driver in the spinner opens a confirmation dialog, which is accepted
        // here.
        LoggedInDriver.pressInDialog(R.id.dialog_positive_btn);
        // The swap stops the service on a worker thread, then the screen is made anew.
        for (int i = 0; i < 300 && AtraxKT.activities.get(Main_Activity.class.toString()) == main; i++)
            LoggedInDriver.idle(1);

        // After the swap the config's standby driver is the one chosen in the spinner, and the
        // rebuilt screen shows that driver's name.
        assertEquals("ewa", AtraxKT.serverConfig.getStandbyDriver().login);
        Main_Activity now = (Main_Activity) AtraxKT.activities.get(Main_Activity.class.toString());
        assertEquals("Ewa Nowak", ((TextView) now.findViewById(R.id.driverName)).getText().toString());
    }
}
