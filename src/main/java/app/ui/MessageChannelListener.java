package app.ui;

import android.content.Intent;

import androidx.lifecycle.Observer;

import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;

/**
 * Observer of {@code AppEvents.CHANNEL_DIALOG_MESSAGES}: hands each Intent once to the activity's
 * ActionReceiver (ActivityActionTask case 2).
 */
public final class MessageChannelListener implements Observer<SingleUseValue> {
    public final Main_Activity activity;

    public MessageChannelListener(Main_Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(SingleUseValue value) {
        if (value != null && value.object instanceof Intent) {
            value.runIfFirst(new ActivityActionTask(activity, value, 2));
        }
    }
}
