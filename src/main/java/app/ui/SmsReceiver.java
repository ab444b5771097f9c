/*
 * Handles incoming broadcasts. When the action matches SosSmsSender.smsDeliveredAction and a "pdu"
 * extra is present, the delivery report is parsed into an SmsMessage. Every broadcast, matched or
 * not, ends by aborting further delivery.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

public final class SmsReceiver extends BroadcastReceiver {

  @Override
  public final void onReceive(Context context, Intent intent) {
    intent.toString();

    String intentAction = intent.getAction();

    // Delivered message
    if (SosSmsSender.smsDeliveredAction.equals(intentAction))
    {
      byte[] pdu = intent.getByteArrayExtra("pdu");
      // createFromPdu is only reached with a non-null array; a delivery intent without the extra
      // skips parsing.
      if (pdu != null) {
        SmsMessage message = SmsMessage.createFromPdu(pdu);
        message.getStatus();
      }
    }

    String message = intent.getStringExtra("message");
    String number = intent.getStringExtra("number");

    // Keeps lower-priority receivers from getting the broadcast when it is delivered as an ordered
    // broadcast.
    this.abortBroadcast();
  }

}
