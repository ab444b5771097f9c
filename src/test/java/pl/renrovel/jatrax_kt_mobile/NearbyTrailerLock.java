/*
 * Simulates a paired trailer lock over Bluetooth for Robolectric tests. pairSeeded reads the
 * lock's name and code from the seed file and calls pair, which turns Bluetooth on, bonds one
 * device and keeps it with its TrailerLock in statics. The Adapter and Device shadows read those
 * statics, so pairSeeded must run before the app starts a discovery or opens a socket. Bytes the
 * app writes are posted to the main looper and reach the lock only while reachable is true; the
 * lock answers through the socket's input feeder. Nothing here clears the statics, so they keep
 * the last paired lock until pair runs again.
 */
package pl.renrovel.jatrax_kt_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import standin.trailerlock.TrailerLock;

/**
 * The lock stand-in (stubs/trailer-lock) paired with the terminal and in its range, reached
 * through Robolectric's Bluetooth shadows, which these two extend where the system's Bluetooth
 * stack does more: a discovery (startDiscovery) reports the lock (DISCOVERY_STARTED, FOUND with its
 * name, then DISCOVERY_FINISHED, which cancelDiscovery sends too), and each RFCOMM socket to it on
 * the serial port profile is a new one whose output reaches the lock and whose input the lock
 * answers into. Use both shadows in the test's {@code @Config}.
 */
final class NearbyTrailerLock
{
    /**
     * Only a socket asked for with this UUID on the paired device is wired to the lock.
     */
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static BluetoothDevice device;
    private static TrailerLock lock;
    /** Whether frames the terminal sends reach the lock (false: the radio link lost them). */
    static volatile boolean reachable;

    private NearbyTrailerLock() {}

    /**
     * Pairs the lock seeded for this driver (stubs/server/seed.json, trailerLocks: its name and
     * code), whose bolt takes motionMillis to move; returns its code as the driver enters it.
     */
    static String pairSeeded(String login, long motionMillis) throws IOException
    {
        // The seed path is relative, so it resolves against the test process's working directory.
        // A login with no trailerLocks entry leaves seeded null, and the next line throws.
        JsonObject seeded = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json"))))
                .getAsJsonObject().getAsJsonObject("trailerLocks").getAsJsonObject(login);
        int code = seeded.get("code").getAsInt();
        pair(seeded.get("name").getAsString(), new TrailerLock(code, motionMillis));
        // %04d pads the code to four digits; for example, a code of 42 is returned as "0042".
        return String.format("%04d", code);
    }

    /** Turns Bluetooth on and puts the lock with this name in range, paired (bonded). */
    private static void pair(String name, TrailerLock trailerLock)
    {
        Context app = RuntimeEnvironment.getApplication();
        // The system feature and the enabled adapter are set first, so the app's Bluetooth checks
        // pass.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("00:80:25:F7:00:01");
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadow.setUuids(new ParcelUuid[]{new ParcelUuid(SERIAL_PORT)});
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        // The bonded set holds only this device, so the app can find the lock among paired devices
        // without a discovery.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        lock = trailerLock;
        // Each pairing makes the lock reachable again, even if a test set reachable to false
        // before.
        reachable = true;
    }

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter
    {
        /**
         * Counts started discoveries, so a finish posted for an older discovery does nothing once
         * a newer one has started.
         */
        private int discovery;

        @Implementation
        @Override
        protected boolean startDiscovery()
        {
            super.startDiscovery();
            // Example: start 1 posts its end; if start 2 happens before that post runs, discovery
            // is 2, the check fails for current 1, and only start 2's post ends the inquiry.
            int current = ++discovery;
            Context app = RuntimeEnvironment.getApplication();
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            // Before any pairing device is null, so only STARTED and then FINISHED are sent.
            if (device != null)
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_NAME, device.getName())
                        .putExtra(BluetoothDevice.EXTRA_CLASS, new BluetoothClass(BluetoothClass.Device.Major.UNCATEGORIZED))
                        .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
            // The inquiry ends after what it found is reported, unless it was cancelled before.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (current == discovery && isDiscovering())
                    cancelDiscovery();
            });
            return true;
        }

        @Implementation
        @Override
        protected boolean cancelDiscovery()
        {
            // FINISHED is broadcast only when a discovery was running, so a repeated cancel, or
            // the posted end after a cancel, sends nothing.
            if (isDiscovering())
            {
                super.cancelDiscovery();
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
            return true;
        }
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice
    {
        @RealObject
        private BluetoothDevice real;

        /** A new socket each time; to the lock on the serial port profile, else one nobody answers. */
        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException
        {
            // Every call builds a fresh socket, so a reconnect never gets the streams of an
            // earlier, closed one.
            BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
                    ReflectionHelpers.ClassParameter.from(BluetoothDevice.class, real));
            // Sockets for any other device or UUID keep the shadow's default streams, and the lock
            // never sees their bytes.
            if (real.equals(device) && SERIAL_PORT.equals(uuid))
            {
                ShadowBluetoothSocket shadow = Shadow.extract(socket);
                // The lock is handed the feeder of this socket's input stream, where its answers
                // appear for the app to read.
                TrailerLock.Link link = lock.connect(shadow.getInputStreamFeeder());
                shadow.setOutputStream(new PipedOutputStream()
                {
                    @Override
                    public void write(int b)
                    {
                        // Single bytes go through the array write, so both write paths are copied,
                        // posted and filtered the same way.
                        write(new byte[]{(byte) b}, 0, 1);
                    }

                    /**
                     * The lock gets the bytes once the main looper has run what the app posted
                     * before it wrote them (its progress dialog, which the answer closes): on a
                     * device the round trip over the air takes far longer than that.
                     */
                    @Override
                    public void write(byte[] data, int offset, int length)
                    {
                        // The bytes are copied because the app may reuse its buffer before the
                        // posted task runs.
                        byte[] sent = Arrays.copyOfRange(data, offset, offset + length);
                        new Handler(Looper.getMainLooper()).post(() -> {
                            // reachable is read when the task runs, not when the bytes were
                            // written, so setting it to false also drops writes already posted.
                            if (reachable)
                                link.receive(sent, 0, sent.length);
                        });
                    }

                    @Override
                    public void flush() {}

                    @Override
                    public void close()
                    {
                        // Closing the socket's output closes the lock's link as well.
                        link.close();
                    }
                });
            }
            return socket;
        }
    }
}
