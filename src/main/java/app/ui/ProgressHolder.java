/*
 * Collects the SMS parts of one broadcast into one text per sender and passes each text to a fresh
 * ConfigHandler; any other action, or an intent without messages, is ignored.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Receiver of incoming SMS (android.provider.Telephony.SMS_RECEIVED), registered at run time by
 * the login screen and the foreground service. The parts of each message are joined per sender
 * and handed to ConfigHandler, which answers diagnostic report requests.
 */
public final class ProgressHolder extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null || !Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null) {
            return;
        }
        // A long SMS arrives in several parts; they are joined in order per sender.
        Map<String, StringBuilder> texts = new LinkedHashMap<>();
        for (SmsMessage message : messages) {
            // Parts without a sender cannot be grouped and are dropped; a missing body counts as
            // empty text.
            if (message == null || message.getOriginatingAddress() == null) {
                continue;
            }
            StringBuilder text = texts.get(message.getOriginatingAddress());
            if (text == null) {
                text = new StringBuilder();
                texts.put(message.getOriginatingAddress(), text);
            }
            text.append(message.getMessageBody() == null ? "" : message.getMessageBody());
        }
        // The application context outlives this broadcast, so the handler keeps no reference to
        // the receiver's context.
        ConfigHandler handler = new ConfigHandler(context.getApplicationContext());
        // Senders are handled in the order their first part arrived: parts "Hel" and "lo" from A
        // and "x" from B give A "Hello", then B "x".
        for (Map.Entry<String, StringBuilder> entry : texts.entrySet()) {
            handler.onSmsReceived(entry.getKey(), entry.getValue().toString());
        }
    }
}
