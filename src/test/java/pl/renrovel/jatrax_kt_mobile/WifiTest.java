/*
 * Tests the app's Wi-Fi manager screen. Each test fills Robolectric's WifiManager shadow with scan
 * results, opens the screen through Main_Activity.showMessage, then reads the RecyclerView's rows
 * and answers the password dialog. openWifiManager needs a logged-in driver and an open
 * Main_Activity. The results are checked in the configured networks the shadow records and in the
 * list's state after a Wi-Fi state broadcast.
 */
package pl.renrovel.jatrax_kt_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.ui.WifiListFragment;
import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;

/** The Wi-Fi manager (MENU_ID_WIFI_MANAGER_S) over Robolectric's WifiManager, which holds the networks a scan finds. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest
{
    private static WifiManager wifi()
    {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    private static ScanResult network(String ssid, String bssid, String capabilities)
    {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        // A fixed signal level; the test networks differ only in SSID, BSSID and capabilities.
        result.level = -50;
        return result;
    }

    /** Opens the Wi-Fi manager with these networks in range; returns its list. */
    private static RecyclerView openWifiManager(Main_Activity main, ScanResult... inRange) throws Exception
    {
        // Wi-Fi is switched on before the screen opens, and the switch test turns it off from this
        // state.
        wifi().setWifiEnabled(true);
        shadowOf(wifi()).setScanResults(Arrays.asList(inRange));
        main.showMessage("MENU_ID_WIFI_MANAGER_S");
        LoggedInDriver.idle(10);
        RecyclerView list = main.findViewById(R.id.wifiList);
        // Without a layout pass the list has no view holders, and findViewHolderForAdapterPosition
        // would give null to every caller.
        StandInTest.layOut(list);
        return list;
    }

    /** Taps the network's row and answers the password dialog with this password. */
    private static void join(RecyclerView list, int row, String password) throws Exception
    {
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        LoggedInDriver.idle(5);
        // The tap on the row opened this dialog, so it is the latest one.
        TextView input = ShadowDialog.getLatestDialog().findViewById(R.id.input);
        input.setText(password);
        LoggedInDriver.pressInDialog(R.id.dialog_positive_btn);
    }

    @Test
    public void scannedNetworkIsListedAndJoinedWithItsPassword() throws Exception
    {
        LoggedInDriver.logIn(LoggedInDriver.ALL);
        Main_Activity main = LoggedInDriver.openMain();
        // Two networks are scanned but only one is expected in the list, so the network with an
        // empty SSID must be left out.
        RecyclerView list = openWifiManager(main, network("Depot", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]"), network("", "00:11:22:33:44:66", "[ESS]"));

        assertEquals(1, list.getAdapter().getItemCount());
        TextView name = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.wifi_networkName);
        TextView status = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.wifi_status);
        assertEquals("Depot", name.getText().toString());
        // The WPA2 capability string gives the protected label; the third test shows that "[ESS]"
        // alone gives the opened one.
        assertEquals(main.getString(R.string.protectedString), status.getText().toString());

        join(list, 0, "yard2024");

        List<WifiConfiguration> configured = wifi().getConfiguredNetworks();
        assertEquals(1, configured.size());
        // WifiConfiguration holds ASCII SSIDs and passwords in double quotes, so the expected
        // values carry them.
        assertEquals("\"Depot\"", configured.get(0).SSID);
        assertEquals("\"yard2024\"", configured.get(0).preSharedKey);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void emptyPasswordIsRefusedAndAJoinedNetworkIsNotAddedAgain() throws Exception
    {
        LoggedInDriver.logIn(LoggedInDriver.ALL);
        Main_Activity main = LoggedInDriver.openMain();
        RecyclerView list = openWifiManager(main, network("Depot", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]"));

        join(list, 0, "");
        // An empty password closes the dialog but adds no configuration.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(wifi().getConfiguredNetworks().isEmpty());

        join(list, 0, "yard2024");
        // A second join of the same network with another password neither adds a network nor
        // replaces the first password, as the next two checks show.
        join(list, 0, "other");
        assertEquals(1, wifi().getConfiguredNetworks().size());
        assertEquals("\"yard2024\"", wifi().getConfiguredNetworks().get(0).preSharedKey);
    }

    @Test
    public void switchTurnsWifiOffAndTheListEmpties() throws Exception
    {
        LoggedInDriver.logIn(LoggedInDriver.ALL);
        Main_Activity main = LoggedInDriver.openMain();
        RecyclerView list = openWifiManager(main, network("Depot", "00:11:22:33:44:55", "[ESS]"));
        assertEquals(main.getString(R.string.opened), ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.wifi_status)).getText().toString());

        main.findViewById(R.id.wifiManager_switch).performClick();
        assertFalse(wifi().isWifiEnabled());
        // The system announces the new state.
        main.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        LoggedInDriver.idle(5);

        assertEquals(0, list.getAdapter().getItemCount());
        // An empty list is also hidden.
        assertEquals(View.GONE, list.getVisibility());
    }
}
