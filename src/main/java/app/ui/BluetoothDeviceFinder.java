/*
 * Holds the Bluetooth adapter, the socket and streams of one connection, and three broadcast
 * receivers that run a discover-then-connect flow for a fragment reached through listener. A
 * discovery start resets the fragment's found set, selection and default name. Each found device
 * is either selected, when its name equals the saved trailer name, or collected for a picker, when
 * no name is saved. When discovery finishes, the fragment either shows a picker of the collected
 * devices or connects to the selected one, optionally after an SDP UUID query. Every receiver
 * ignores broadcasts until listener is set.
 */
package app.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatTextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import pl.renrovel.atrax_kt_mobile.R;

/**
 * Bluetooth device finder.
 */
public final class BluetoothDeviceFinder {

    public final Context context;
    /**
     * Null on hardware without Bluetooth, which is why isEnabled, stopDiscovery and isAvailable
     * check for null before using it.
     */
    public final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * disconnect interrupts this worker's read thread and drops its socket and stream references
     * without closing them; closing goes through this finder's own fields.
     */
    public final BluetoothConnection worker = new BluetoothConnection();
    /**
     * Each receiver reads the fragment through listener.fragment, so listener must be set before
     * any receiver is registered if broadcasts are to be handled.
     */
    public ParentRef listener;
    public boolean available;
    public boolean enabled;
    public boolean bondingInProgress;
    /**
     * Closed by disconnect after both streams, then set to null.
     */
    public BluetoothSocket socket;
    public InputStream inputStream;
    public OutputStream outputStream;
    public final BondStateReceiver bondStateReceiver = new BondStateReceiver();
    public final AdapterStateReceiver adapterStateReceiver = new AdapterStateReceiver();
    public final DiscoveryReceiver discoveryReceiver = new DiscoveryReceiver();
    public boolean connected;
    public boolean stateReceiverRegistered;
    public boolean bondReceiverRegistered;
    public boolean discoveryReceiverRegistered;
    /**
     * Read once in the constructor from the package manager, so it does not change for the life of
     * the finder.
     */
    public final boolean hasBluetoothFeature;

    public BluetoothDeviceFinder(Context activityContext) {
        context = activityContext;
        hasBluetoothFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    /**
     * Needs both the declared system feature and a non-null default adapter; for example, a device
     * that reports the feature but has no adapter yields false.
     */
    public final boolean isAvailable() {
        return hasBluetoothFeature && (bluetoothAdapter != null);
    }

    public final boolean isEnabled() {
        return (bluetoothAdapter != null) && bluetoothAdapter.isEnabled();
    }

    /**
     * Returns false when there is no adapter, otherwise whatever cancelDiscovery reports.
     */
    public final boolean stopDiscovery() {
        if (bluetoothAdapter == null)
            return false;
        else
            return bluetoothAdapter.cancelDiscovery();
    }

    public final boolean disconnect() {
        // Cleared first, so after a disconnect the finder no longer counts as connected, even when
        // a close fails.
        connected = false;
        // Stays false if any close throws, so callers can tell a clean teardown from a partial
        // one.
        boolean status = false;
        if (worker.readThread != null) {
            worker.readThread.interrupt();
        }
        worker.socket = null;
        worker.inputStream = null;
        worker.outputStream = null;
        // Each field is set to null only after its own close succeeds. If inputStream.close
        // throws, that field and the later ones keep their values, so a second call tries to close
        // them again.
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
            // Reached only when every non-null stream and the socket closed without an exception.
            status = true;
        } catch (IOException ignored) {
        }
        return status;
    }

    /**
     * Handles UUID results, found devices, and the start and end of discovery. All four paths act
     * on the fragment's discoveredDevices, selectedDevice and rawTrailerName.
     */
    private final class DiscoveryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are dropped while no listener is set.
            if ((intent.getAction() != null) && (listener != null)) {
                switch (intent.getAction()) {
                    case BluetoothDevice.ACTION_UUID: {
                        BluetoothDevice uuidDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        Parcelable[] uuidExtra = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                        BtLockFragment fragment = listener.fragment;
                        // Both the device and its UUID array must be present, otherwise the result
                        // is ignored and the flow waits for nothing further from this branch.
                        if (uuidDevice != null && uuidExtra != null) {
                            // The first UUID whose text starts with the profile prefix stops
                            // discovery, connects and returns, so any UUIDs after it are not
                            // examined.
                            for (Parcelable uuid : uuidExtra) {
                                // Serial Port Profile UUID
                                if (uuid.toString().startsWith("00001101-")) {
                                    uuidDevice.getName();
                                    uuidDevice.toString();
                                    uuid.toString();
                                    fragment.bluetoothConnection.stopDiscovery();
                                    BtLockFragment.connectToDevice(fragment, uuidDevice);
                                    return;
                                }
                            }
                        }
                        break;
                    }
                    case BluetoothDevice.ACTION_FOUND: {
                        BluetoothDevice newDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        String deviceName = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                        BtLockFragment fragment = listener.fragment;
                        // Only classic devices with a reported name count, and only while the
                        // adapter is still discovering, so reports that arrive after a cancel are
                        // dropped.
                        if (fragment.bluetoothConnection.bluetoothAdapter.isDiscovering()
                                && newDevice != null && newDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC
                                && deviceName != null) {
                            // A device that is already selected skips the name match and falls
                            // through to the collection check below.
                            if (!newDevice.equals(fragment.selectedDevice)) {
                                String savedName = fragment.rawTrailerName;
                                // An exact match with the saved name selects the device and
                                // cancels discovery. Cancelling broadcasts DISCOVERY_FINISHED,
                                // which then takes the connect branch because selectedDevice is
                                // set.
                                if (savedName != null && !savedName.isEmpty() && deviceName.equals(savedName)) {
                                    fragment.selectedDevice = newDevice;
                                    fragment.bluetoothConnection.stopDiscovery();
                                    return;
                                }
                            }
                            String savedName = fragment.rawTrailerName;
                            // Collecting happens only when no trailer name is saved. The name must
                            // carry the literal prefix, and the device is skipped when the
                            // stripped name consists only of digits. The set holds each device
                            // once even if it is reported several times.
                            if ((savedName == null || savedName.isEmpty())
                                    && deviceName.startsWith("AX-F7_")
                                    && !fragment.stripTrailerPrefix(deviceName).matches("\\d+")) {
                                fragment.discoveredDevices.add(newDevice);
                                newDevice.getName();
                            }
                        }
                        break;
                    }
                    case BluetoothAdapter.ACTION_DISCOVERY_STARTED: {
                        BtLockFragment fragment = listener.fragment;
                        // Starts every discovery with an empty set and no selection, so results
                        // from an earlier scan cannot leak into this one.
                        fragment.discoveredDevices = new HashSet<>();
                        fragment.selectedDevice = null;
                        fragment.defaultTrailerName = "";
                        break;
                    }
                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED: {
                        ParentRef parentRef = listener;
                        BtLockFragment fragment = parentRef.fragment;
                        BluetoothDevice selected = fragment.selectedDevice;
                        // No device was selected by name, so the receivers are released and the
                        // user chooses from the collected devices, or is told none were found.
                        if (selected == null) {
                            fragment.dismissProgress();
                            fragment.unregisterBondReceiver();
                            fragment.unregisterDiscoveryReceiver();
                            Set<BluetoothDevice> foundDevices = fragment.discoveredDevices;
                            if (foundDevices != null && foundDevices.size() > 0) {
                                // Each entry keeps the address, the full name, the stripped name
                                // and the device itself, so the click listener can connect without
                                // another lookup.
                                ArrayList<ItemListAdapter.ListItem> list = new ArrayList<>();
                                for (BluetoothDevice device : fragment.discoveredDevices) {
                                    list.add(new ItemListAdapter.ListItem(device.getAddress(),
                                            device.getName(),
                                            fragment.stripTrailerPrefix(device.getName()),
                                            device));
                                }
                                // Cleared once the list is built; the dialog keeps its own list,
                                // and the next discovery start creates a new set.
                                fragment.discoveredDevices = null;
                                ItemListAdapter adapter = new ItemListAdapter(fragment.getContext(), 0, list, null);
                                DialogHelper dialog = new DialogHelper();
                                dialog.showActivityListDialog(fragment.getActivity(),
                                        R.layout.alertdialog_customlist_button, adapter, false,
                                        fragment.getString(R.string.btnCLOSE_upperCase),
                                        new ExplorerItemClickListener(parentRef, dialog, list));
                                // The dialog's frameless positive button is relabelled as cancel
                                // and given its own listener, and the title is set after the
                                // dialog is shown.
                                Button button = (Button) dialog.dialogView.findViewById(R.id.dialog_positive_btn_noFrame);
                                button.setOnClickListener(new DialogButtonListener(dialog, null, 4));
                                button.setText(fragment.getString(R.string.cancel));
                                ((AppCompatTextView) dialog.dialogView.findViewById(R.id.dialogTitle))
                                        .setText(fragment.getString(R.string.selectTrailer));
                            } else {
                                // Also taken when the set is null, for example when a finish
                                // arrives after the set was cleared above.
                                BtLockFragment.showNoTrailersFound(fragment);
                            }
                        } else {
                            // A status of 4 starts an SDP UUID query instead of finishing the
                            // operation. Its answer comes back as ACTION_UUID above, which stops
                            // discovery and connects again only if the device offers the Serial
                            // Port Profile. Statuses 0 and 1 release the bond and discovery receivers
                            // but keep the progress dialog open, and only status 2 shows an error.
                            int status = BtLockFragment.connectToDevice(fragment, selected);
                            if (status == 4) {
                                fragment.selectedDevice.fetchUuidsWithSdp();
                            } else {
                                fragment.unregisterBondReceiver();
                                fragment.unregisterDiscoveryReceiver();
                                if (status != 0 && status != 1) {
                                    fragment.dismissProgress();
                                    if (status == 2) {
                                        BtLockFragment.showConnectionBlocked(fragment);
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Tracks pairing progress for the device being connected and closes the progress dialog once
     * pairing ends either way.
     */
    private final class BondStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener == null)
                return;
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                // The state comes from the device's current bond state, not from the state extra
                // carried in the intent.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BtLockFragment fragment = listener.fragment;
                if (device != null) {
                    // BOND_BONDING is a transient state and is ignored. Both final states close the
                    // progress dialog, and only a completed bond also releases the bond receiver.
                    switch (device.getBondState()) {
                        case BluetoothDevice.BOND_NONE:
                            fragment.dismissProgress();
                            break;
                        case BluetoothDevice.BOND_BONDING:
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            fragment.dismissProgress();
                            fragment.unregisterBondReceiver();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Resets the fragment when the adapter goes down during the flow.
     */
    private final class AdapterStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener == null)
                return;
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing state extra defaults to ERROR, which matches neither off state, so
                // such a broadcast changes nothing.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                BtLockFragment fragment = listener.fragment;
                // TURNING_OFF is handled as well as OFF, so the progress dialog, receivers and
                // view are reset before the adapter has fully stopped.
                if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                    fragment.dismissProgress();
                    fragment.unregisterReceivers();
                    fragment.showNotConnectedView();
                }
            }
        }
    }
}
