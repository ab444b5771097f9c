/*
 * Shows nearby Wi-Fi networks in a RecyclerView with status text and signal icons, and can add and
 * join a network by SSID and key. onCreateView builds the list, fetches WifiManager, syncs the
 * switch and starts a scan if Wi-Fi is on. onResume registers wifiStateReceiver and onPause
 * unregisters it; scan-finished broadcasts go to scanResultsReceiver, which is registered only
 * while wifiEnabled is true. Both receivers funnel into updateScanResults, which rebuilds the
 * adapter's items. rootView, adapter and wifiList are set in onCreateView, and every update method
 * dereferences them, so they rely on that call coming first.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public class WifiListFragment extends NightModeFragment {

    public static final int zeroValue;

    static {
        zeroValue = 0;
    }

    /**
     * Toggles the switch and list when Wi-Fi is turned on or off, and refreshes the rows on
     * network-state changes so connected and connecting labels follow the link.
     */
    public BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // 3 and 1 are WifiManager.WIFI_STATE_ENABLED and WIFI_STATE_DISABLED; the default 4 is
            // used when the extra is absent and matches neither branch, so the switch is left
            // alone.
            int intExtra = intent.getIntExtra("wifi_state", 4);
            if (intExtra == 3) {
                WifiListFragment.this.updateWifiState(true);
            } else if (intExtra == 1) {
                WifiListFragment.this.updateWifiState(false);
            }
            // Only network-state broadcasts that carry a NetworkInfo extra rebuild the list.
            if ("android.net.wifi.STATE_CHANGE".equals(intent.getAction()) && ((NetworkInfo) intent.getParcelableExtra("networkInfo")) != null) {
                WifiListFragment wifiListFragment = WifiListFragment.this;
                int i2 = zeroValue;
                wifiListFragment.updateScanResults();
            }
        }
    };
    public WifiManager wifiManager;
    public RecyclerView wifiList;
    public WifiNetworksAdapter adapter;

    public View rootView;
    /**
     * Set to true only in onCreateView, when Wi-Fi is on at that moment; it decides whether
     * startScanning registers scanResultsReceiver and whether onPause unregisters it.
     */
    public boolean wifiEnabled;

    /**
     * Registered by startScanning; it rebuilds the list each time a scan completes.
     */
    public BroadcastReceiver scanResultsReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            WifiListFragment wifiListFragment = WifiListFragment.this;
            int i2 = zeroValue;
            wifiListFragment.updateScanResults();
        }
    };

    /**
     * str is the SSID and str2 the pre-shared key; both are wrapped in double quotes because
     * WifiConfiguration holds text SSIDs and passphrases in quoted form.
     */
    public final void addNetworkIfMissing(String str, String str2) {
        WifiConfiguration wifiConfiguration = null;
        // A network is added and connected only when no configured network has the SSID str
        // (held in double quotes, as it is added below). An existing entry is left as it is and
        // nothing reconnects.
        Iterator<WifiConfiguration> it = wifiManager.getConfiguredNetworks().iterator();
        while (true) {
            if (it.hasNext()) {
                WifiConfiguration wifiConfiguration2 = it.next();
                String str3 = wifiConfiguration2.SSID;
                if (str3 != null && str3.equals(String.format("\"%s\"", str))) {
                    wifiConfiguration = wifiConfiguration2;
                    break;
                }
            } else {
                break;
            }
        }
        if (wifiConfiguration == null) {
            WifiConfiguration wifiConfiguration3 = new WifiConfiguration();
            wifiConfiguration3.SSID = String.format("\"%s\"", str);
            wifiConfiguration3.preSharedKey = String.format("\"%s\"", str2);
            // enableNetwork with true also disables the other configured networks, so after
            // disconnect the reconnect joins the new one; the list is then rebuilt so its row can
            // show the new state.
            int addNetwork = wifiManager.addNetwork(wifiConfiguration3);
            wifiManager.disconnect();
            wifiManager.enableNetwork(addNetwork, true);
            wifiManager.reconnect();
            updateScanResults();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        rootView = layoutInflater.inflate(R.layout.fragment_wifi_manager, viewGroup, false);
        wifiList = (RecyclerView) rootView.findViewById(R.id.wifiList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        wifiList.setLayoutManager(linearLayoutManager);
        DividerItemDecoration decoration = new DividerItemDecoration(wifiList.getContext(), linearLayoutManager.getOrientation());
        if (getActivity() != null) {
            // The custom divider is used only when an activity is attached and the drawable
            // resolves; otherwise DividerItemDecoration keeps its default divider.
            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.divider_recycle_view_padding);
            if (drawable != null) {
                decoration.setDrawable(drawable);
            }
        }
        wifiManager = (WifiManager) AtraxKT.instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiList.addItemDecoration(decoration);
        adapter = new WifiNetworksAdapter(getContext());
        adapter.clickListener = new LoginFlowHandler(this, 4);
        wifiList.setAdapter(adapter);
        // The switch is set before its listener is attached on the next line, so this first
        // setChecked does not reach WifiToggleListener.
        updateWifiState(wifiManager.isWifiEnabled());
        ((SwitchCompat) rootView.findViewById(R.id.wifiManager_switch)).setOnCheckedChangeListener(new WifiToggleListener(this, 0));
        // wifiEnabled must be true before startScanning runs, because that method does nothing
        // while it is false.
        if (wifiManager.isWifiEnabled()) {
            wifiEnabled = true;
            startScanning();
        }
        return rootView;
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (getActivity() != null) {
            // unregisterReceiver throws if the receiver is not registered, for example when
            // onResume had no activity, so the failure is swallowed.
            try {
                getActivity().unregisterReceiver(wifiStateReceiver);
            } catch (Exception unused) {
            }
            // Mirrors startScanning, which registers scanResultsReceiver only while wifiEnabled is
            // true.
            if (wifiEnabled && getActivity() != null) {
                try {
                    getActivity().unregisterReceiver(scanResultsReceiver);
                } catch (Exception unused) {
                }
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (getActivity() != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            getActivity().registerReceiver(wifiStateReceiver, intentFilter);
            startScanning();
        }
    }

    /**
     * Always hides the list; only updateScanResults makes it visible again, once at least one
     * named network is found. 0 and 8 are View.VISIBLE and View.GONE.
     */
    public final void setSearchingVisible(boolean z) {
        View findViewById = rootView.findViewById(R.id.wifiSearchingText);
        if (z) {
            findViewById.setVisibility(0);
        } else {
            findViewById.setVisibility(8);
        }
        wifiList.setVisibility(8);
    }

    public final void startScanning() {
        if (wifiEnabled && getActivity() != null) {
            getActivity().registerReceiver(scanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            wifiManager.startScan();
        }
    }

    /**
     * Turning Wi-Fi off clears the adapter and hides the searching label; turning it on shows the
     * label until scan results arrive.
     */
    public final void updateWifiState(boolean z) {
        ((SwitchCompat) rootView.findViewById(R.id.wifiManager_switch)).setChecked(z);
        if (!z) {
            adapter.items = null;
            adapter.notifyDataSetChanged();
        }
        setSearchingVisible(z);
    }

    /**
     * Each scan result with a non-empty SSID becomes one WifiNetworkInfo with a status text, a
     * signal icon and a flag that is true only for the connected or connecting row; results with
     * hidden, empty SSIDs are skipped.
     */
    public final void updateScanResults() {
        List<ScanResult> scanResults = wifiManager.getScanResults();
        // The current connection's BSSID picks the single row that can show connected or
        // connecting.
        String bssid = wifiManager.getConnectionInfo().getBSSID();
        String string = getString(R.string.protectedString);
        String string2 = getString(R.string.opened);
        SupplicantState supplicantState = wifiManager.getConnectionInfo().getSupplicantState();
        ArrayList<WifiNetworkInfo> arrayList = new ArrayList<>();
        for (ScanResult scanResult : scanResults) {
            if (!scanResult.SSID.isEmpty()) {
                boolean z = false;
                boolean z2 = false;
                // A network counts as secured when it lists any capability other than ESS
                for (String equals : scanResult.capabilities.replace("][", ",").replace("[", "").replace("]", "").split(",")) {
                    // For example "[WPA2-PSK-CCMP][ESS]" becomes "WPA2-PSK-CCMP,ESS", whose first
                    // token is not ESS, so z2 turns true; "[ESS]" alone leaves it false.
                    if (!"ESS".equals(equals)) {
                        z2 = true;
                    }
                }
                String str = "";
                if (scanResult.BSSID.equals(bssid)) {
                    String valueOf = String.valueOf(supplicantState);
                    // COMPLETED reads as connected and the four handshake states as connecting;
                    // any other supplicant state on the current BSSID falls back to the secured or
                    // open label.
                    if (supplicantState == SupplicantState.COMPLETED) {
                        str = getString(R.string.connected);
                        z = true;
                    } else if (supplicantState == SupplicantState.ASSOCIATING || supplicantState == SupplicantState.AUTHENTICATING || supplicantState == SupplicantState.FOUR_WAY_HANDSHAKE || supplicantState == SupplicantState.GROUP_HANDSHAKE) {
                        str = getString(R.string.connecting);
                        z = true;
                    } else {
                        str = z2 ? string : string2;
                    }
                }
                if (!z) {
                    str = z2 ? string : string2;
                }
                // The RSSI is mapped onto levels 0 to 4. For a secured network levels 0 and 1 both
                // give the one-bar lock icon; an open network at level 0 keeps the zero-bar icon
                // preset above.
                int calculateSignalLevel = WifiManager.calculateSignalLevel(scanResult.level, 5);
                int i2 = R.drawable.signal_wifi_0_bar;
                if (z2) {
                    switch (calculateSignalLevel) {
                        case 2:
                            i2 = R.drawable.signal_wifi_2_bar_lock;
                            break;
                        case 3:
                            i2 = R.drawable.signal_wifi_3_bar_lock;
                            break;
                        case 4:
                            i2 = R.drawable.signal_wifi_4_bar_lock;
                            break;
                        default:
                            i2 = R.drawable.signal_wifi_1_bar_lock;
                            break;
                    }
                } else {
                    switch (calculateSignalLevel) {
                        case 0:
                            break;
                        case 1:
                            i2 = R.drawable.signal_wifi_1_bar;
                            break;
                        case 2:
                            i2 = R.drawable.signal_wifi_2_bar;
                            break;
                        case 3:
                            i2 = R.drawable.signal_wifi_3_bar;
                            break;
                        case 4:
                            i2 = R.drawable.signal_wifi_4_bar;
                            break;
                    }
                }
                arrayList.add(new WifiNetworkInfo(scanResult.SSID, scanResult.BSSID, str, i2, z));
            }
        }
        // A scan with no named networks leaves the previous rows and the searching label as they
        // were, so the screen is not blanked.
        if (!arrayList.isEmpty()) {
            setSearchingVisible(false);
            adapter.items = arrayList;
            adapter.notifyDataSetChanged();
            wifiList.setVisibility(0);
        }
    }
}
