package app.ui;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;

import pl.renrovel.atrax_kt_mobile.R;

public final class BluetoothConnection {

    /**
     * The socket.
     */
    public BluetoothSocket socket;
    /**
     * The output stream.
     */
    public OutputStream outputStream;
    /**
     * The input stream.
     */
    public InputStream inputStream;
    /**
     * The read thread.
     */
    public ReadThread readThread;
    /**
     * The executor.
     */
    public ExecutorService executor;
    /**
     * The pending send.
     */
    public Future<?> pendingSend;
    /**
     * The closed.
     */
    public final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * The listener.
     */
    public SppCallback listener;

    /**
     * Attempts to send data.
     * @param data Data to send
     * @return Returns a result value.
     */
    public final boolean send(byte[] data) {
        // Only one send may be outstanding: while the previous task is not done, the call returns
        // false without writing.
        if (this.pendingSend != null && !this.pendingSend.isDone()) {
            return false;
        }
        if (this.outputStream == null || this.socket == null || !this.socket.isConnected() || data.length == 0) {
            return false;
        }
        try {
            // The single-thread executor is created on first use and again whenever it has been
            // shut down.
            if (this.executor == null || this.executor.isShutdown()) {
                this.executor = Executors.newFixedThreadPool(1);
            }
            // The bytes are written on the calling thread before the task is submitted; the
            // submitted task (UiTask 9) waits for the answer and reports a timeout after 5 s, so
            // pendingSend stays outstanding until an answer or the timeout.
            // closed is reset before the bytes go out: a flag left set by an earlier frame cannot
            // end the wait at once, and this frame's answer cannot come before the reset.
            this.closed.set(false);
            this.outputStream.write(data, 0, data.length);
            Future<?> sendTask = this.executor.submit(new UiTask(this, 9));
            this.pendingSend = sendTask;
            return true;
        } catch (IOException e) {
            e.toString();
            SppCallback currentListener = this.listener;
            if (currentListener != null) {
                // The listener must be a ResponseHandler, or this cast throws
                // ClassCastException.
                BtLockFragment owner = ((ResponseHandler) currentListener).fragment;
                owner.dismissProgress();
                LogFiles.logMessage("(BT onTX_Exception): ", e);
            }
            return false;
        }
    }

    /**
     * Checks the big-endian CRC32 stored in the last four bytes of the frame.
     */
    private boolean checkCRC(byte[] data, int length) {
        // The frame needs at least the four CRC bytes. The CRC covers only the bytes before them.
        if (length > data.length || length < 4) {
            return false;
        }
        CRC32 crc = new CRC32();
        try {
            crc.update(data, 0, length - 4);
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
        long value = crc.getValue();
        // The stored CRC is read from the end of the array, not from length, so callers pass the
        // full array length. For a 10-byte frame, the CRC of bytes 0-5 must equal bytes 6-9, most
        // significant byte first.
        return data[data.length - 4] == (byte) (value >>> 24 & 0xFFL)
                && data[data.length - 3] == (byte) (value >>> 16 & 0xFFL)
                && data[data.length - 2] == (byte) (value >>> 8 & 0xFFL)
                && data[data.length - 1] == (byte) (value & 0xFFL);
    }

    public final class ReadThread extends Thread {
        /**
         * The socket.
         */
        public final BluetoothSocket socket;
        /**
         * The input stream.
         */
        public final InputStream inputStream;
        /**
         * The buffer.
         */
        public final byte[] buffer = new byte[1024];

        public ReadThread(BluetoothSocket socket, InputStream inputStream) {
            this.socket = socket;
            this.inputStream = inputStream;
        }

        @Override
        public final void run() {
            // Each read is handled as one whole frame. Reads of two bytes or fewer, including end
            // of stream, are ignored.
            while (!isInterrupted() && this.inputStream != null && this.socket != null && this.socket.isConnected()) {
                try {
                    int bytesRead = this.inputStream.read(this.buffer);
                    // Frames start with 0xE7 followed by a type byte of 16, 17 or 18
                    if (bytesRead <= 2
                            || this.buffer[0] != -25
                            || (this.buffer[1] != 16 && this.buffer[1] != 17 && this.buffer[1] != 18)) {
                    } else {
                        // Type 16 and type 17 frames set closed; type 18 leaves it unchanged.
                        if (this.buffer[1] != 18) {
                            closed.set(true);
                        }
                        if (BluetoothConnection.this.listener != null) {
                            // The response is copied so that the next read into the shared buffer
                            // cannot change it.
                            byte[] rawResponse = Arrays.copyOfRange(this.buffer, 0, bytesRead);
                            int responseLength = bytesRead;
                            if (BluetoothConnection.this.checkCRC(rawResponse, rawResponse.length)) {
                                BluetoothConnection.this.listener
                                        .onDataReceived(rawResponse, responseLength);
                            } else {
                                BluetoothConnection.this.listener
                                        .onCrcError();
                            }
                        }
                    }
                } catch (IOException e) {
                    e.toString();
                    // The listener is read once so this whole error path uses the same callback.
                    SppCallback currentListener = BluetoothConnection.this.listener;
                    if (currentListener != null) {
                        ResponseHandler callback = (ResponseHandler) currentListener;
                        BtLockFragment owner = callback.fragment;
                        owner.dismissProgress();
                        LogFiles.logMessage("(BT onRX_Exception): ", e);
                        callback.fragment.unregisterReceivers();
                        // The not-connected view is shown on the main thread.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            callback.fragment.showNotConnectedView();
                        });
                        new Handler(Looper.getMainLooper()).post(() -> {
                            Context context = callback.fragment.getContext();
                            if (context != null) {
                                new DialogHelper().showCustomDialog(context, null,
                                        context.getString(R.string.bluetoothCommunicationInterrupted), 3, true, false, null,
                                        context.getString(R.string.btnCLOSE_upperCase), null, null, null);
                            }
                        });
                    }
                    break;
                }
            }
            try {
                InputStream inputStream = this.inputStream;
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                LogFiles.logMessage("(btInputStream.close()): ", e);
            }
            // closed is set whenever the loop ends, whatever the reason.
            BluetoothConnection.this.closed.set(true);
        }
    }
}
