package app.ui;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Objects;

import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity.ActionReceiver;

public final class ReceiverRunnable implements Runnable {
    public final int what;

    public final ActionReceiver receiver;

    public ReceiverRunnable(ActionReceiver activityBroadcastReceiver, int i) {
        this.what = i;
        this.receiver = activityBroadcastReceiver;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Any value of what other than 0 runs the default branch.
        switch (this.what) {
            case 0:
                ActionReceiver activityBroadcastReceiver = this.receiver;
                Objects.requireNonNull(activityBroadcastReceiver);
                UpdateHelper updateHelper = new UpdateHelper();
                // A cached update is checked first. Only when one is available is a second
                // runnable posted to the main looper.
                if (updateHelper.checkCachedUpdate(activityBroadcastReceiver.this$0, UpdateHelper.getUpdateAppType()).available) {
                    new Handler(Looper.getMainLooper()).post(new ReceiverRunnable(activityBroadcastReceiver, 1));
                    return;
                }
                return;
            default:
                ActionReceiver activityBroadcastReceiver2 = this.receiver;
                Objects.requireNonNull(activityBroadcastReceiver2);
                // The activity is held only through a weak reference before being passed to
                // WeakActivityRunnable.
                WeakReference reference = new WeakReference<>(activityBroadcastReceiver2.this$0);
                new WeakActivityRunnable(reference, 7).run();
                return;
        }
    }
}
