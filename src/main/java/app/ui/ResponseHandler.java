/*
 * Turns lock replies into log entries and user dialogs for a BtLockFragment. onDataReceived
 * renders the frame as hex and then classifies it by its first two bytes (-25 is byte 0xE7). 0xE7
 * 0x12 frames go whole to a ResponseTask on the main thread, and 0xE7 0x11 status frames update
 * the fragment's lockState and post HandlerTask actions. 0xE7 0x10 result frames pick a message
 * from their result code. Each branch returns early and leaves its message in a local variable,
 * and the finally block shows it, posting a close action first when the branch asked for one.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.Date;

import pl.renrovel.atrax_kt_mobile.R;

/**
 * Routes frames from the lock by their first two bytes. Every callback first closes the progress
 * dialog; the response timeout itself ends in BluetoothConnection when a 0x10 or 0x11 frame arrives.
 */
public final class ResponseHandler implements SppCallback {

    /**
     * The fragment whose context, bondReceiver, lockState and view the methods here read or
     * change.
     */
    public final BtLockFragment fragment;

    public ResponseHandler(BtLockFragment fragment) {
        this.fragment = fragment;
    }

    // Called when a frame with a bad CRC arrives
    public void onCrcError() {
        fragment.dismissProgress();
        LogFiles.logMessage("(BT onRX_CRCError)", null);

        // Without a context, as when the fragment is not attached, only the log entry is written.
        Context context = fragment.getContext();
        if (context != null) {
            // The two strings are joined by a newline, and the dialog offers only a close button.
            final String message = context.getString(R.string.communicationCRCErrorRepeat) + "\n" +
                    context.getString(R.string.repeatAction);
            DialogHelper dh = new DialogHelper();
            dh.showCustomDialog(context, null, message,
                    3, true, false, null,
                    context.getString(R.string.btnCLOSE_upperCase),
                    null, null, null);
        }
    }

    // Handles a frame received from the lock
    public void onDataReceived(byte[] response, int length) {
        fragment.dismissProgress();
        String strResponse;
        // Message, dialog type and close flag are set by the branches below and consumed by the
        // finally block; a null message shows no dialog.
        String message = null;
        // Type 3 is the default; only a 0x00 result switches it to 4.
        int dialogType = 3;
        boolean doCloseOnDismiss = false;

        try {
            for (int dd = 0; dd < length; dd++) {
                byte d = response[dd];
            }

            // Only the first length bytes are formatted; if formatting throws, the text falls back
            // to N/A and that is logged.
            strResponse = fragment.bondReceiver.toHex(response, 0, length);
            String td = DateFormat.format("yyyy.MM.dd\u00a0HH:mm:ss", new Date(System.currentTimeMillis())).toString();
        } catch (Exception e) {
            strResponse = " N/A";
            LogFiles.logMessage("(BT sppCallback) unknown response: " + strResponse, null);
        }

        try {
            // Length checks use the array size, not length, so each index a branch reads exists; a
            // matching 0xE7 0x12 frame is handed over with mode 0 and shows no dialog.
            if (response.length > 8 && response[0] == -25 && response[1] == 18) {
                new Handler(Looper.getMainLooper()).post(new ResponseTask(this, response, 0));
                return;
            }

            // ------------ Odebrano status blokady --------------
            if (response.length > 22 && response[0] == -25 && response[1] == 17) {
                // Length over 22 guarantees bytes 21 and 22 exist; each is logged unless it holds
                // 15.
                if (response[21] != 15) {
                    String s = "(BT sppCallback) lock status: " + response[21];
                    LogFiles.logMessage(s, null);
                }
                if (response[22] != 15) {
                    String s = "(BT sppCallback) lock last request code: " + response[22];
                    LogFiles.logMessage(s, null);
                }

                // *********************************************************************************************************
                // obsluga 'lockWorkState', jeżeli 'response[20]' to 1, 2 lub 4, to oznacza to, że blokada jest w trakcie pracy
                // *********************************************************************************************************
                if ((response[20] & 0x07) != 0x00) {
                    // Any of the low three bits set means work in progress, as with 0x02 or 0x05.
                    String s = "(BT sppCallback) lock work state: " + response[20];
                    LogFiles.logMessage(s, null);
                    Context context = fragment.getContext();
                    if (context == null) {
                        LogFiles.logMessage("(BT sppCallback) context == null (1)", null);
                        return;
                    }
                    // Set before returning so the finally block shows it as a type 3 dialog after
                    // task 2 is posted and receivers are unregistered.
                    message = context.getString(R.string.lockIsUnderWork);
                    new Handler(Looper.getMainLooper()).post(new HandlerTask(this, 2));
                    fragment.unregisterReceivers();
                    return;
                } else {
                    // Only bit 0x40 is kept, so lockState is 0 or 64, and a later 0x0B result
                    // reads it; a byte of 0x40 gives 64.
                    fragment.lockState = (int) response[20] & 0x40;
                    // Sign extension of the byte keeps bit 0x80, so the test works for negative
                    // bytes; clear selects task 4, set selects task 5.
                    if ((response[20] & 0x80) == 0x00) {
                        new Handler(Looper.getMainLooper()).post(new HandlerTask(this, 4));
                    } else {
                        new Handler(Looper.getMainLooper()).post(new HandlerTask(this, 5));
                        return;
                    }
                }

                // No message is set on this path, so the finally block shows nothing.
                return;
            } else if (response.length > 9 && response[0] == -25 && response[1] == 16) {
                // The result code is byte 5, and length over 9 guarantees bytes 5 and 6 exist;
                // non-zero results are logged with the whole frame in hex.
                if (response[5] != 0) {
                    String s = "(BT sppCallback) response: " + strResponse;
                    LogFiles.logMessage(s, null);
                }
                Context context = fragment.getContext();
                if (context == null) {
                    LogFiles.logMessage("(BT sppCallback) context == null (2)", null);
                    return;
                }

                // Codes 3, 5, 7, 8, 9 and anything above 0x0B reach default, which leaves
                // doCloseOnDismiss false.
                switch (response[5]) {
                    case 0x00:
                        // On a 0x00 result the dialog is type 4, a ResponseTask in mode 1 is
                        // posted, and byte 6 picks the opening text for 0 and the closing text for
                        // any other value.
                        dialogType = 4;
                        new Handler(Looper.getMainLooper()).post(new ResponseTask(this, response, 1));
                        if (response[6] == 0x00) {
                            message = context.getString(R.string.lockOpenngInProgress);
                        } else {
                            message = context.getString(R.string.lockClosingInProgress);
                        }
                        doCloseOnDismiss = true;
                        break;

                    case 0x01:
                        // 1 - brak kalibracji w sterowniku zamka
                        message = context.getString(R.string.missingLockCalibration) + "\n"
                                + context.getString(R.string.operationImpossibleToPerform) + "\n"
                                + context.getString(R.string.contactWithOperator);
                        doCloseOnDismiss = true;
                        break;

                    case 0x02:
                        // 2 - zasuwnica przegubowa w nieokreślonej pozycji
                        message = context.getString(R.string.unknownLockArmPosition) + "\n"
                                + context.getString(R.string.operationImpossibleToPerform) + "\n"
                                + context.getString(R.string.contactWithOperator);
                        doCloseOnDismiss = true;
                        break;

                    case 0x04:
                        // 4 - błędy w sterowniku zamka
                        message = context.getString(R.string.errorsInLockController) + "\n"
                                + context.getString(R.string.contactWithOperator);
                        doCloseOnDismiss = true;
                        break;

                    case 0x06:
                        // 6 - ostatnia pozostawiona w sterowniku zamka
                        message = context.getString(R.string.lastStrikeInLockController) + "\n"
                                + context.getString(R.string.contactWithOperator);
                        doCloseOnDismiss = true;
                        break;

                    case 0x0A:
                        // 10 - brak komunikacji z centralą
                        message = context.getString(R.string.noCommunicationWithCentral) + "\n" +
                                context.getString(R.string.operationImpossibleToPerform) + "\n" +
                                context.getString(R.string.contactWithOperator);
                        doCloseOnDismiss = true;
                        break;

                    case 0x0B:
                        // The text depends on lockState as last stored: 0 gives the wrong-code
                        // text, 64 the monitored-transport text.
                        if (fragment.lockState == 0x00) {
                            message = context.getString(R.string.wrongCode) + "\n" +
                                    context.getString(R.string.operationImpossibleToPerform);
                        } else {
                            message = context.getString(R.string.monitoredTransportConstantCodesDisabled);
                        }
                        doCloseOnDismiss = true;
                        break;

                    default:
                        message = context.getString(R.string.unknownErrorCodeFromLock);
                        break;
                }
                // Returning here still runs the finally block that shows the chosen message.
                return;
            } else {
                // unknown response on code other than 0xE7 0x10 or 0xE7 0x11
                String msg = "(BT sppCallback) unknown response: " + strResponse;
                LogFiles.logMessage(msg, null);
                Context context = fragment.getContext();
                if (context == null) {
                    LogFiles.logMessage("(BT sppCallback) context == null (3)", null);
                    return;
                }
                // Reached by any frame that matches none of the three prefixes, including frames
                // too short for their prefix.
                message = context.getString(R.string.unknownResponseFromLock) + "\n" +
                        context.getString(R.string.repeatAction);
                return;
            }
        } finally {
            // pokaz ewentualny komunikat
            if (message != null) {
                // A null context here suppresses the dialog even when a message was chosen.
                Context context = fragment.getContext();
                if (context != null) {
                    if (doCloseOnDismiss) {
                        // HandlerTask 8 is posted before the dialog, only for the results that set
                        // doCloseOnDismiss.
                        new Handler(Looper.getMainLooper()).post(new HandlerTask(this, 8));
                    }
                    DialogHelper dh = new DialogHelper();
                    dh.showCustomDialog(context, null, message, dialogType, false, false,
                            context.getString(R.string.btnOK_upperCase), null, null, null, null);
                }
            }
        }
    }

    // Clears the lock code input field
    public static void clearCodeField(ResponseHandler h) {
        // Static and takes the handler explicitly; it does nothing when the fragment has no view
        // or the field is not found.
        if (h.fragment.view != null) {
            // AppCompatEditText is a TextView, so setText with an empty string clears the entered
            // code.
            TextView et = (AppCompatEditText) h.fragment.view.findViewById(R.id.btLockCodeEditText);
            if (et != null) et.setText("");
        }
    }
}
