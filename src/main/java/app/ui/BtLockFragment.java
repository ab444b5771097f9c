/*
 * Drives the trailer lock screen over Bluetooth: it checks hardware, GPS and permission
 * preconditions, discovers and bonds with a trailer, opens an RFCOMM socket and sends CRC-checked
 * request frames over it. onViewCreated creates the BluetoothDeviceFinder and clicks the connect
 * button, which leads into startConnection. Flags on the finder keep each broadcast receiver
 * registered at most once and let the unregister methods run in any state. connectToDevice returns
 * a numeric status and reads the lock state after a successful connection, while updateStatusView
 * and showNotConnectedView swap the connected and unconnected layouts. The dialog field holds the
 * one progress dialog, which showProgress replaces and dismissProgress clears.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.style.ReplacementSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

import pl.renrovel.atrax_kt_mobile.R;

/**
 * Fragment representing the functionality for locking or unlocking the trailer lock.
 */
public class BtLockFragment extends NightModeFragment {

    public static final int DEFAULT_STATE = 0;

    /**
     * Current progress dialog or null; showProgress and startConnection create it, and
     * dismissProgress closes it and sets it back to null.
     */
    public DialogHelper dialog;
    public View view;
    /**
     * Created in onViewCreated; startConnection, sendLockCommand, connectToDevice and every
     * unregister method read it, so they depend on that call having run first.
     */
    public BluetoothDeviceFinder bluetoothConnection;
    public final DataCodec bondReceiver = new DataCodec(3);
    /**
     * Shared JsonHelper instance; in this class it is only used to hide the on-screen keyboard
     * when the connected layout is shown.
     */
    public final JsonHelper stateReceiver = JsonHelper.InstanceHolder.instance;
    /**
     * Display name computed by updateTrailerName from rawTrailerName or defaultTrailerName,
     * already without the hardware prefix; it can be null when neither is set.
     */
    public String trailerName;
    public int lockState;
    /**
     * Trailer name before the hardware prefix is stripped.
     */
    public String rawTrailerName = "";
    /**
     * Default trailer name used when no trailer name is known.
     */
    public String defaultTrailerName;
    /**
     * Trailer selected in Bluetooth discovery mode.
     */
    public BluetoothDevice selectedDevice;
    /**
     * Set containing discovered Bluetooth devices.
     */
    public Set<BluetoothDevice> discoveredDevices;

    /**
     * The listener receiving callback information when connecting with a trailer.
     */
    public final ParentRef connectionListener = new ParentRef(this);

    /**
     * The listener receiving callback information on incoming messages.
     */
    public final ResponseHandler bondListener = new ResponseHandler(this);

    /**
     * Shows a type 3 dialog with only a close button and no listeners, attached to the fragment's
     * activity; the two helpers below differ only in their message.
     */
    public static void showNoTrailersFound(BtLockFragment fragment) {
        new DialogHelper().showCustomDialog(fragment.getActivity(), null,
                fragment.getString(R.string.noTrailersFound), 3, true, false, null,
                fragment.getString(R.string.btnCLOSE_upperCase), null, null, null);
    }

    /**
     * Same dialog shape as showNoTrailersFound, with the blocked-connection message.
     */
    public static void showConnectionBlocked(BtLockFragment fragment) {
        new DialogHelper().showCustomDialog(fragment.getActivity(), null,
                fragment.getString(R.string.btConnectionBlockedError), 3, true, false, null,
                fragment.getString(R.string.btnCLOSE_upperCase), null, null, null);
    }

    /**
     * Same dialog shape again, with the message also used when sendLockCommand finds no
     * connection.
     */
    public static void showConnectionFailed(BtLockFragment fragment) {
        new DialogHelper().showCustomDialog(fragment.getActivity(), null,
                fragment.getString(R.string.noConnectionToTrailer), 3, true, false, null,
                fragment.getString(R.string.btnCLOSE_upperCase), null, null, null);
    }

    /**
     * Bonds with the device and opens the RFCOMM connection to it.
     * @return 0 - connected, 1 - already connected, 2 - connection error, 4 - bonding failed,
     * 5 - Bluetooth disabled, 6 - no device
     */
    public static int connectToDevice(BtLockFragment fragment, BluetoothDevice device) {
        // Each branch assigns result exactly once, and only codes 0 and 1 go on to read the lock
        // state.
        int result;
        // Code 6 is decided before bluetoothConnection is touched, so a null device gives 6 even
        // when there is no adapter at all.
        if (device == null) {
            result = 6;
        } else {
            // Read through the fragment's finder, so this static method needs onViewCreated to
            // have created bluetoothConnection.
            BluetoothAdapter adapter = fragment.bluetoothConnection.bluetoothAdapter;
            boolean bondFailed;
            if (adapter != null) {
                // A bond is requested only when the device is not already in the adapter's bonded
                // set with a bonding or bonded state; otherwise the existing bond is reused.
                // bondFailed is true only when createBond() returns false.
                bondFailed = adapter.getBondedDevices().contains(device)
                        && (device.getBondState() == BluetoothDevice.BOND_BONDING
                        || device.getBondState() == BluetoothDevice.BOND_BONDED) ? false : !device.createBond();
            } else {
                // Without an adapter the result is 4 (bonding failed), not 5, because this check
                // runs before the enabled check.
                bondFailed = true;
            }
            if (bondFailed) {
                result = 4;
            } else if (!fragment.bluetoothConnection.isEnabled()) {
                result = 5;
            } else {
                BluetoothDeviceFinder connection = fragment.bluetoothConnection;
                // The finder's socket is shared state and may still hold a socket to an earlier
                // device at this point.
                BluetoothSocket socket = connection.socket;
                // The socket is reused only when it points at the same device and is still
                // connected. In that case the result is 1 and no new socket or reader thread is
                // created.
                if (socket != null && socket.getRemoteDevice().equals(device) && connection.socket.isConnected()) {
                    // Reusing the live socket skips createRfcommSocketToServiceRecord, connect and
                    // the reader restart entirely.
                    result = 1;
                } else {
                    try {
                        // Serial Port Profile
                        connection.socket = device.createRfcommSocketToServiceRecord(
                                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                        // connect() blocks until the link is up or an IOException is thrown, so
                        // this method holds the calling thread for the whole attempt.
                        connection.socket.connect();
                        connection.inputStream = connection.socket.getInputStream();
                        // The output stream is stored on the finder and kept in a local, so the
                        // worker receives exactly the same stream object.
                        OutputStream stream = connection.outputStream = connection.socket.getOutputStream();
                        BluetoothConnection worker = connection.worker;
                        // The worker is given the same socket and streams as the finder, so both
                        // refer to the one open connection.
                        worker.socket = connection.socket;
                        worker.inputStream = connection.inputStream;
                        worker.outputStream = stream;
                        Thread readThread = worker.readThread;
                        // The old reader is interrupted before it is replaced, so it does not keep
                        // running next to the reader for the new socket.
                        if (readThread != null) {
                            readThread.interrupt();
                        }
                        // ReadThread is an inner class of BluetoothConnection, hence worker.new;
                        // it is built from the new socket and its input stream.
                        worker.readThread = worker.new ReadThread(worker.socket, worker.inputStream);
                        worker.readThread.start();
                        // connected is set only after the reader has started, and sendLockCommand
                        // refuses to build a frame while this flag is false.
                        connection.connected = true;
                        result = 0;
                    } catch (IOException e) {
                        // Any IOException from connect or the stream getters clears the partly
                        // built connection state before reporting 2.
                        connection.disconnect();
                        result = 2;
                    }
                }
                // The status is read both after a new connection and when an existing one is
                // reused, so the layout always reflects the trailer's current state.
                if (result == 0 || result == 1) {
                    // Reading the status shows a progress dialog and sends the request frame, or
                    // on a failed send reverts the layout and tears the connection down.
                    fragment.readLockStatus();
                }
            }
        }
        return result;
    }

    /**
     * Returns the interface of the fragment for the controlling the Lock function on a selected trailer. <br>
     * The interface consists of two types of layouts: <i>connected</i> and <i>unconnected</i>. <br>
     * The mechanism of <i>button feedback, initiates Bluetooth connection </i> procedures.
     * @param inflater  layoutInflater
     * @param container inflater container
     * @param savedInstanceState instance state data
     * @return View (layout)
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base call comes first; its return value is ignored because this fragment inflates
        // its own layout below.
        super.onCreateView(inflater, container, savedInstanceState);
        // Kept in the field because every other method looks widgets up through view rather than
        // through getView().
        view = inflater.inflate(R.layout.fragment_bt_lock, container, false);
        // The unconnected layout is shown first, until a status update switches to the connected
        // one.
        showNotConnectedView();
        // Setting field parameters
        AppCompatEditText lockCodeEditText = view.findViewById(R.id.btLockCodeEditText);
        // The cap of 4 matches the exact length that sendLockCommand requires.
        lockCodeEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        // Spacing between characters for integer-only codes
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            // On these versions the watcher, given the fragment, takes the place of
            // setLetterSpacing for spreading the digits.
            lockCodeEditText.addTextChangedListener(new PrefixTextWatcher(this));
        } else {
            // Letter spacing is in ems, so 0.5 adds half the text size between characters.
            lockCodeEditText.setLetterSpacing(0.5f);
        }
        // Setting the button actions
        view.findViewById(R.id.btLockBtn).setOnClickListener(new ClickAction(this, 0));
        view.findViewById(R.id.btUnlockBtn).setOnClickListener(new ClickAction(this, 1));
        view.findViewById(R.id.btConnectBtn).setOnClickListener(new ClickAction(this, 2));
        return view;
    }

    /**
     * Called immediately after onCreateView<br>
     * has returned, but before any saved state<br>
     * has been restored in to the view.
     * @param view The View returned by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     * @param savedInstance If non-null, this fragment is being re-constructed<br>
     *                      from a previous saved state as given here.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstance) {
        // After the base call, the finder has to be created before the connect button is clicked,
        // because the click path reads bluetoothConnection.
        super.onViewCreated(view, savedInstance);
        // Bluetooth features
        bluetoothConnection = new BluetoothDeviceFinder(getContext());
        // Simulating the connection button being pressed
        this.view.<AppCompatButton>findViewById(R.id.btConnectBtn).performClick();
    }

    /**
     * Called before the fragment is killed.
     */
    @Override
    public final void onDestroy() {
        // Any progress dialog is closed before the connection is torn down, so none is left
        // attached to a destroyed fragment.
        dismissProgress();
        // Depends on bluetoothConnection from onViewCreated, since every step of the teardown goes
        // through the finder.
        unregisterReceivers();
        super.onDestroy();
    }

    /**
     * Called when connection process is already made that requires <br>
     * unregistering the connecting components (receivers).
     */
    public final void unregisterReceivers() {
        // Teardown order: discovery receiver (which also stops discovery), then the adapter state
        // receiver, then the bond receiver, and finally the socket is disconnected.
        unregisterDiscoveryReceiver();
        // Without Bluetooth hardware the state receiver step is skipped; the bond receiver step
        // has the same guard, and only disconnect then runs unconditionally.
        if (bluetoothConnection.isAvailable()) {
            bluetoothConnection.stopDiscovery();
            // Unregistering the adapter listener
            BluetoothDeviceFinder connection = bluetoothConnection;
            if (connection.stateReceiverRegistered) {
                try {
                    connection.context.unregisterReceiver(connection.adapterStateReceiver);
                } catch (Exception e) {
                    // The receiver may already be unregistered
                }
                // The flag is cleared even when unregistering threw, so the next startConnection
                // registers the receiver again.
                connection.stateReceiverRegistered = false;
            }
        }
        // Unregister the device listener
        unregisterBondReceiver();
        // Disconnecting from the device and closing the connection if it was made
        bluetoothConnection.disconnect();
    }

    /**
     * Trailer connection process.
     */
    public final void startConnection() {
        // Checking the system preconditions
        if (!bluetoothConnection.isAvailable()) {
            // Bluetooth is missing device
            final DialogHelper helper = new DialogHelper();
            // The one listener, with code 3, is passed for all three callback slots, so every way
            // of leaving this dialog triggers the same action.
            final SignatureClickListener clickListener = new SignatureClickListener(this, helper, 3);
            helper.showCustomDialog(getContext(), null, getString(R.string.btMissing),
                    3, false, false, null, getString(R.string.btnCLOSE_upperCase),
                    clickListener, clickListener, clickListener);
            return;
        } else if (!LocationTracker.hasGpsFeature(getContext())) {
            // There is no GPS module in the device
            DialogHelper helper = new DialogHelper();
            // Each failed precondition shows one dialog and returns, so only the first failure is
            // reported: Bluetooth hardware, GPS hardware, location permission, GPS on, then
            // Bluetooth on.
            helper.showCustomDialog(getContext(), null, getString(R.string.gpsNotExistsBT),
                    3, true, false, null, getString(R.string.btnCLOSE_upperCase),
                    null, null, null);
            return;
        } else if (LocationTracker.lacksLocationPermission(getContext())) {
            DialogHelper helper = new DialogHelper();
            helper.showCustomDialog(getContext(), null, getString(R.string.gpsDataExchangeRequireGPS),
                    3, true, false, null, getString(R.string.btnCLOSE_upperCase),
                    null, null, null);
            return;
        } else if (!LocationTracker.isGpsEnabled(getContext())) {
            // The GPS module of the device is off
            DialogHelper helper = new DialogHelper();
            helper.showCustomDialog(getContext(), null, getString(R.string.gpsPairingRequireGPS),
                    3, true, false, null, getString(R.string.btnCLOSE_upperCase),
                    null, null, null);
            return;
        } else if (!bluetoothConnection.isEnabled()) {
            // Triggering the system of enabling Bluetooth
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
            // The answer to the enable request comes back in onActivityResult with request code 1,
            // which runs this method again from the start.
            return;
        }
        BluetoothDeviceFinder connection = bluetoothConnection;
        // The listeners are attached before discovery starts, so callbacks raised by discovery or
        // bonding have a target.
        connection.worker.listener = bondListener;
        // Registering the Bluetooth adapter listener if it hasn't been registered yet
        if (!connection.stateReceiverRegistered) {
            // Guarded by the finder's flags, so calling startConnection repeatedly never registers
            // a receiver twice; the unregister methods clear the flags again.
            connection.context.registerReceiver(connection.adapterStateReceiver,
                    new IntentFilter(new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)));
            connection.stateReceiverRegistered = true;
        }
        // Registering the bond state listener if it hasn't been registered yet
        if (!connection.bondReceiverRegistered) {
            connection.context.registerReceiver(connection.bondStateReceiver,
                    new IntentFilter(new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)));
            connection.bondReceiverRegistered = true;
        }
        // Set after the state receivers and before discovery; the search dialog below is only
        // shown while this listener is non-null.
        connection.listener = connectionListener;
        // Registering the discovery receiver
        if (!connection.discoveryReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_UUID);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            connection.context.registerReceiver(connection.discoveryReceiver, new IntentFilter(filter));
            connection.discoveryReceiverRegistered = true;
        }
        // Setting local variables
        discoveredDevices = new HashSet<>();
        // Every run starts from an empty device set and no selection, so devices from an earlier
        // scan are never reused.
        selectedDevice = null;
        // Discovery starts only when all three permissions are granted and Bluetooth is still
        // enabled.
        boolean permissionsGranted = true;
        // Checking if we are allowed to use Bluetooth
        int accessFineLocation = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        int bluetoothAdmin = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_ADMIN);
        int bluetoothAdmin2 = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH);
        // Each check returns either PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1). The sum is
        // therefore 0 only when all three are granted; one denial gives -1, three give -3.
        if (accessFineLocation + bluetoothAdmin + bluetoothAdmin2 != PackageManager.PERMISSION_GRANTED) {
            permissionsGranted = false;
            // The same three permissions that were checked are requested, with request code 1.
            String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH};
            // When permissions are missing, discovery is not started during this call.
            requestPermissions(permissions, 1);
        }
        // Enabling discovery
        if (permissionsGranted && bluetoothConnection.isEnabled()) {
            BluetoothDeviceFinder finder = bluetoothConnection;
            // The connection listener registered above belongs to this fragment
            if (finder.listener != null) {
                // A non-empty rawTrailerName picks the connecting text with trailerName; otherwise
                // the generic search text is shown.
                String info = rawTrailerName != null && !rawTrailerName.isEmpty()
                        ? getString(R.string.connectingWithTrailer) + " " + trailerName
                        : getString(R.string.lookingForTrailers);
                // dismissProgress leaves the field null, so the check that follows always creates
                // a new helper at this point.
                dismissProgress();
                if (dialog == null) {
                    dialog = new DialogHelper();
                }
                // The trailer name is recomputed before the dialog is shown.
                updateTrailerName();
                // Unlike showProgress, this dialog is attached to the activity and carries a
                // cancel button bound to ClickAction 3 plus a CancelAction.
                dialog.showCancelableDialog(getActivity(), info, true, getString(R.string.btnCANCEL_upperCase),
                        new ClickAction(this, 3), new CancelAction(this, 0));
            }
            BluetoothAdapter adapter = finder.bluetoothAdapter;
            // With no adapter nothing can be scanned, so the search dialog that was just shown is
            // closed again.
            if (adapter == null) {
                if (finder.listener != null) {
                    dismissProgress();
                }
            } else {
                // Any running scan is cancelled first, so startDiscovery always begins a fresh
                // one.
                if (adapter.isDiscovering()) {
                    finder.bluetoothAdapter.cancelDiscovery();
                }
                // startDiscovery returns at once; found devices and the start and end of the scan
                // arrive as broadcasts at the discovery receiver registered above.
                finder.bluetoothAdapter.startDiscovery();
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 here is the Bluetooth enable request; this method does not act on any
        // other code.
        super.onActivityResult(requestCode, resultCode, data);
        // Bluetooth enabling request
        if (requestCode == 1) {
            // Request code 1 matches the enable request in startConnection. On RESULT_OK the whole
            // precondition chain runs again.
            if (resultCode == Activity.RESULT_OK) {
                // The user turned Bluetooth on, so the chain restarts and now passes the enabled
                // check.
                startConnection();
            } else {
                // Finishing the connection process
                dismissProgress();
            }
        }
    }

    /**
     * Reads the lock status on the trailer.
     */
    public final void readLockStatus() {
        // Starting animation
        showProgress(getString(R.string.statusReading));
        // The frame is handed to the worker that connectToDevice bound to the current socket and
        // streams.
        BluetoothConnection worker = bluetoothConnection.worker;
        // Status request frame followed by the CRC32 of its first four bytes
        byte[] frame = new byte[8];
        // sent stays false if the labelled block is left early, which sends control into the
        // failure handling below.
        boolean sent = false;
        // Frame layout: bytes 0-1 are the header, bytes 2-3 stay zero, and bytes 4-7 hold the
        // CRC32 of bytes 0-3.
        frame[0] = -9;
        // Byte 1 is 17 for this status request, while the command frame in sendLockCommand uses
        // 16.
        frame[1] = 17;
        CRC32 crc = new CRC32();
        // The labelled block lets the catch skip the send and still reach the shared failure path
        // after it.
        build: {
            try {
                crc.update(frame, 0, 4);
            } catch (ArrayIndexOutOfBoundsException e) {
                break build;
            }
            long value = crc.getValue();
            // The CRC is written big-endian, so a value of 0x12345678 becomes the bytes 12 34 56
            // 78.
            frame[4] = (byte) (value >>> 24 & 0xffL);
            frame[5] = (byte) (value >>> 16 & 0xffL);
            frame[6] = (byte) (value >>> 8 & 0xffL);
            frame[7] = (byte) (value & 0xffL);
            // On a true result the progress dialog is left open to await the reply; only the
            // failure path below closes it.
            sent = worker.send(frame);
        }
        if (!sent) {
            // A failed status read closes the progress dialog, posts the layout reset to the main
            // thread, drops all receivers and the socket, logs and shows the error.
            dismissProgress();
            // Communication error, reverting to default user interface
            new Handler(Looper.getMainLooper()).post(new UiTask(this, 4));
            // Unregistering the receivers
            unregisterReceivers();
            // Notification about invalid response
            LogFiles.logMessage("(BT status read) error", null);
            // Displaying the error feedback
            final DialogHelper helper = new DialogHelper();
            helper.showCustomDialog(getContext(), null, getString(R.string.communicationErrorRepeat)
                            + "\n" + getString(R.string.repeatAction), 3,
                    true, false, null, getString(R.string.btnCLOSE_upperCase), null, null, null);
        }
    }

    /**
     * Sends the command to the trailer.
     */
    public final void sendLockCommand(int command) {
        // connected is set by connectToDevice; when it is false or Bluetooth is off, the else
        // branch resets the screen instead of sending.
        if (bluetoothConnection.isEnabled() && bluetoothConnection.connected) {
            // Checking the code
            final AppCompatEditText lockCodeEditText = view.findViewById(R.id.btLockCodeEditText);
            // length() counts the characters currently in the field, the same text that is parsed
            // below.
            final int enteredLength = lockCodeEditText.length();
            // The input filter caps entry at 4 characters, and this check rejects shorter codes
            // such as "123", so only exactly 4 characters are ever parsed.
            if (enteredLength != 4) {
                DialogHelper helper = new DialogHelper();
                // Returns before any progress dialog is shown, so nothing has to be dismissed on
                // this path.
                helper.showCustomDialog(getContext(), null, getString(R.string.invalidCodeLength),
                        3, true, false, null, getString(R.string.btnCLOSE_upperCase),
                        null, null, null);
                return;
            }
            // Starting animation
            showProgress(getString(command == 100
                    ? R.string.closingLockRequest : R.string.openingLockRequest));
            // Sending the code
            final int lockCode = Integer.parseInt(lockCodeEditText.getText().toString());
            // Uses the same worker as readLockStatus, so the command goes out over the socket
            // opened in connectToDevice.
            BluetoothConnection worker = bluetoothConnection.worker;
            // Command frame with the code, followed by the CRC32 of its first seven bytes
            byte[] frame = new byte[11];
            // As in readLockStatus, sent stays false unless the send inside the labelled block
            // runs and succeeds.
            boolean sent = false;
            // Frame layout: bytes 0-1 are the header, bytes 2-3 stay zero, byte 4 is the command,
            // bytes 5-6 are the code, and bytes 7-10 hold the big-endian CRC32 of bytes 0-6.
            frame[0] = -9;
            // The header differs from the status request only in byte 1.
            frame[1] = 16;
            // Only the low 8 bits of the command are sent. A command of 100 shows the closing text
            // and any other value shows the opening text.
            frame[4] = (byte) command;
            // The code is sent as a big-endian 16-bit value. Four digits fit, since 9999 = 0x270F,
            // which gives byte 5 = 0x27 and byte 6 = 0x0F.
            frame[5] = (byte) (lockCode >>> 8);
            // Example: the code 0042 parses to 42, so byte 5 is 0x00 and byte 6 is 0x2A; leading
            // zeros are not sent.
            frame[6] = (byte) (lockCode & 0xff);
            CRC32 crc = new CRC32();
            build: {
                try {
                    // The CRC covers command and code as well as the header and is appended in the
                    // same big-endian order as in readLockStatus.
                    crc.update(frame, 0, 7);
                } catch (ArrayIndexOutOfBoundsException e) {
                    break build;
                }
                long value = crc.getValue();
                frame[7] = (byte) (value >>> 24 & 0xffL);
                frame[8] = (byte) (value >>> 16 & 0xffL);
                frame[9] = (byte) (value >>> 8 & 0xffL);
                frame[10] = (byte) (value & 0xffL);
                // On success the progress dialog stays open until something else dismisses it.
                sent = worker.send(frame);
            }
            if (!sent) {
                // Unlike a failed status read, a failed command keeps the connected layout, the
                // receivers and the socket, so the user can try again.
                dismissProgress();
                LogFiles.logMessage("(BT lockUnlockCode): ", null);
                final DialogHelper helper = new DialogHelper();
                helper.showCustomDialog(getContext(), null, getString(R.string.communicationErrorRepeat)
                                + "\n" + getString(R.string.repeatAction), 3,
                        true, false, null, getString(R.string.btnCLOSE_upperCase), null, null, null);
            }
        } else {
            // Missing Bluetooth communication, revert to default (unconnected) state of the application window
            DialogHelper helper = new DialogHelper();
            // The same no-connection message that showConnectionFailed uses, here shown with the
            // fragment's context.
            helper.showCustomDialog(getContext(), null, getString(R.string.noConnectionToTrailer),
                    3, true, false, null, getString(R.string.btnCLOSE_upperCase),
                    null, null, null);
            // The layout falls back to unconnected before the receivers and socket are released.
            showNotConnectedView();
            // Runs after the layout switch, so the unconnected screen is already visible when the
            // socket closes.
            unregisterReceivers();
        }
    }

    /**
     * Displays information about the connection process.
     */
    public final void showProgress(String info) {
        // Only one progress dialog exists at a time; any previous one is dismissed before a new
        // one is shown.
        dismissProgress();
        // The dismiss above nulls the field, so this always builds a new helper.
        if (dialog == null) {
            dialog = new DialogHelper();
        }
        // No button text and no listeners are passed, so unlike the search dialog this one offers
        // no cancel button of its own.
        dialog.showCancelableDialog(getContext(), info, false, null, null,
                null);
    }

    /**
     * Changes the GUI to the fully connected layout.
     */
    public static void updateStatusView(final BtLockFragment fragment, int availableActions, int monitoredStatus) {
        // Updating the trailer name on every occasion
        fragment.updateTrailerName();
        // Updating the trailer name
        ((AppCompatTextView) fragment.view.findViewById(R.id.btTrailerName)).setText(fragment.stripTrailerPrefix(fragment.trailerName));
        // Clearing the input field
        ((AppCompatEditText) fragment.view.findViewById(R.id.btLockCodeEditText)).setText("");
        // Closing on-screen keyboard
        fragment.stateReceiver.hideKeyboardFor(fragment.getActivity());
        // Setting the adequate view elements
        fragment.view.findViewById(R.id.btLockView).setVisibility(View.VISIBLE);
        // Shows the connected lock view and hides the unconnected layout, the reverse of
        // showNotConnectedView.
        fragment.view.findViewById(R.id.brNotConnectedLayout).setVisibility(View.GONE);
        // Both buttons are looked up once and then driven by the bits of availableActions.
        final View lockBtn = fragment.view.findViewById(R.id.btLockBtn);
        final View unlockBtn = fragment.view.findViewById(R.id.btUnlockBtn);
        // Both buttons are hidden first, so a button whose bit is clear stays hidden.
        lockBtn.setVisibility(View.GONE);
        unlockBtn.setVisibility(View.GONE);
        // Bit 0 enables the lock button and bit 1 the unlock button. For example, 3 shows both, 2
        // shows only unlock, and 0 shows neither.
        if ((availableActions & 1) == 1) {
            lockBtn.setVisibility(View.VISIBLE);
        }
        if ((availableActions & 2) == 2) {
            unlockBtn.setVisibility(View.VISIBLE);
        }
        // Updating the monitored status
        AppCompatTextView statusText = fragment.view.findViewById(R.id.btLockArmStatus);
        // Only 0 counts as unmonitored; any other value shows the monitored text.
        if (monitoredStatus == 0) {
            // Unmonitored is shown in green4 and monitored in color3.
            statusText.setText(fragment.getString(R.string.transportationUnmonitored));
            statusText.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.green4));
        } else {
            statusText.setText(fragment.getString(R.string.monitoredTransport));
            statusText.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.color3));
        }
    }

    /**
     * Selects the default application state view.
     */
    public final void showNotConnectedView() {
        // Recomputes trailerName first, so the label shows the latest raw or default name.
        updateTrailerName();
        AppCompatTextView nameTextView = view.findViewById(R.id.btTrailerNameNC);
        // The name row is hidden when no name is known, whether the name is null or empty.
        if (trailerName != null && !trailerName.isEmpty()) {
            // The name row is visible only while a non-empty name exists.
            nameTextView.setVisibility(View.VISIBLE);
            nameTextView.setText(trailerName);
        } else {
            nameTextView.setVisibility(View.GONE);
        }
        // Changing the layouts
        this.view.findViewById(R.id.btLockView).setVisibility(View.GONE);
        this.view.findViewById(R.id.brNotConnectedLayout).setVisibility(View.VISIBLE);
    }

    /**
     * Removes the bond state receiver registered in startConnection; nothing happens when
     * Bluetooth is unavailable or the receiver was never registered.
     */
    public final void unregisterBondReceiver() {
        if (bluetoothConnection.isAvailable()) {
            BluetoothDeviceFinder connection = bluetoothConnection;
            // Unregistering the device is possible only when the receiver was first assigned
            if (connection.bondReceiverRegistered) {
                try {
                    connection.context.unregisterReceiver(connection.bondStateReceiver);
                } catch (Exception e) {
                    // The receiver may already be unregistered
                }
                // Cleared even if unregistering threw, so the next startConnection registers the
                // receiver again.
                connection.bondReceiverRegistered = false;
            }
        }
    }

    /**
     * Stops any running scan before removing the discovery receiver, so it runs first in
     * unregisterReceivers.
     */
    public final void unregisterDiscoveryReceiver() {
        if (bluetoothConnection.isAvailable()) {
            bluetoothConnection.stopDiscovery();
            // Unregistering the receivers for the discovery phase
            BluetoothDeviceFinder connection = bluetoothConnection;
            // As with the bond receiver, the flag keeps repeated teardown calls from unregistering
            // twice.
            if (connection.discoveryReceiverRegistered) {
                try {
                    connection.context.unregisterReceiver(connection.discoveryReceiver);
                } catch (Exception e) {
                    // The receiver may already be unregistered
                }
                connection.discoveryReceiverRegistered = false;
            }
        }
    }

    /**
     * Every path that shows a progress or search dialog calls this first, so at most one stays
     * open.
     */
    public final void dismissProgress() {
        if (dialog != null) {
            dialog.dismiss();
            // The reference is cleared, so repeated calls are no-ops and the next show creates a
            // fresh helper.
            dialog = null;
        }
    }

    /**
     * Also applied in updateStatusView to a name that updateTrailerName has already stripped; that
     * second pass removes only a further occurrence of the prefix.
     */
    public final String stripTrailerPrefix(String trailerName) {
        if (trailerName != null && !trailerName.isEmpty()) {
            // replaceFirst treats its argument as a regex, but this pattern holds no special
            // characters, so it matches literally. Only the first occurrence is removed, wherever
            // it appears, so "AX-F7_1234" becomes "1234".
            return trailerName.replaceFirst("AX-F7_", "");
        }
        // A null or empty name is returned unchanged.
        return trailerName;
    }

    /**
     * Example: raw "AX-F7_1234" gives "1234"; an empty raw name with a default of "T1" gives "T1";
     * with no raw name and a null default, trailerName becomes null.
     */
    public final void updateTrailerName() {
        // Getting the trailer name with prefix
        trailerName = (rawTrailerName != null && !rawTrailerName.isEmpty()) ? rawTrailerName : defaultTrailerName;
        trailerName = stripTrailerPrefix(trailerName);
    }

    /**
     * Span drawing characters separated by a fixed spacing.
     */
    public static final class SpacedTextSpan extends ReplacementSpan {
        /**
         * Extra pixels placed between neighbouring characters; getSize and draw both use it.
         */
        private final int spacing;
        public SpacedTextSpan(final int spacing) {
            this.spacing = spacing;
        }

        /**
         * The result is truncated to int and fp is left unchanged, so the line height still comes
         * from the paint.
         */
        @Override
        public final int getSize(final Paint paint, final CharSequence text, final int start, final int end, Paint.FontMetricsInt fp) {
            // n characters have n-1 gaps. Four characters measuring 40 px in total with a spacing
            // of 10 give 40 + 3 * 10 = 70.
            return (int)(paint.measureText(text, start, end) + (end - start - 1) * spacing);
        }

        @Override
        public final void draw(final Canvas canvas, final CharSequence text, final int start, final int end, float x, int top, int y, int bottom, final Paint paint) {
            // Characters are drawn on baseline y; top and bottom are not used.
            for (int i = start; i < end; i++) {
                // Each character is drawn on its own, and x advances by that character's width
                // plus the spacing. The advance after the last character draws nothing, which
                // matches the n-1 gaps in getSize.
                canvas.drawText(text, i, i+1, x, y, paint);
                x += (paint.measureText(text, i, i+1) + spacing);
            }
        }

    }

}
