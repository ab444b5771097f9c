/*
 * Two callbacks, one per outcome of reading a frame: the data with a length, or a CRC mismatch.
 */
package app.ui;

/**
 * Receiver of the frames BluetoothConnection reads from the trailer lock (ResponseHandler): a frame
 * whose CRC32 matches, or the news that one did not.
 */
public interface SppCallback {

    void onDataReceived(byte[] response, int length);

    void onCrcError();
}
