/*
 * Broadcast receiver that acts only on the ACTION_WIDGET_BUTTON action and ignores a null or other
 * intent. Each matching broadcast uses a fresh SosSmsSender.
 */
package pl.renrovel.jatrax_kt_mobile.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ui.SosSmsSender;

/**
 * Receiver of the SOS widget (PanicButtonProvider): a tap on the widget button sends the SOS text
 * messages to the dispatcher numbers through SosSmsSender.
 */
public class PanicButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && "ACTION_WIDGET_BUTTON".equals(intent.getAction())) {
            new SosSmsSender().sendSosMessages(context);
        }
    }
}
