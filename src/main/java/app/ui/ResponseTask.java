/*
 * Deferred reaction to a lock frame received earlier, choosing one of two actions by mode.
 */
package app.ui;

/**
 * Runs on the main looper for a lock frame, by mode: 0 an E7 12 frame, which the lock sends on
 * its own (it answers no request of ours), so the status is read again while connected and no
 * request waits for its answer; 1 an accepted lock or unlock command (E7 10 with result 0), which
 * clears the code field.
 */
public final class ResponseTask implements Runnable {
    public final ResponseHandler handler;
    public final byte[] response;
    public final int mode;

    public ResponseTask(ResponseHandler handler, byte[] response, int mode) {
        this.handler = handler;
        this.response = response;
        this.mode = mode;
    }

    @Override
    public final void run() {
        if (mode == 0) {
            BtLockFragment fragment = handler.fragment;
            BluetoothDeviceFinder finder = fragment.bluetoothConnection;
            // readLockStatus is skipped, not postponed, when there is no connection object, it is
            // not connected, or a send is still pending.
            if (finder != null && finder.connected
                    && (finder.worker.pendingSend == null || finder.worker.pendingSend.isDone())) {
                fragment.readLockStatus();
            }
        } else {
            // Every mode other than 0 ends up here, not only 1.
            ResponseHandler.clearCodeField(handler);
        }
    }
}
