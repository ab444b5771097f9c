/*
 * Runs one of two actions for a Main_Activity, chosen by the what code given at construction. Code
 * 0 checks a cached update and, only when it reports a newer version, schedules a second instance
 * with code 1. Every other code runs a UiTask with code 7 directly on the calling thread.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Objects;

import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;

public final class ReceiverRunnable implements Runnable {
    public final int what;

    public final Main_Activity receiver;

    public ReceiverRunnable(Main_Activity activityBroadcastReceiver, int i) {
        this.what = i;
        this.receiver = activityBroadcastReceiver;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.what) {
            case 0:
                Main_Activity activityBroadcastReceiver = this.receiver;
                Objects.requireNonNull(activityBroadcastReceiver);
                LoginRequestBuilder updateHelper = new LoginRequestBuilder();
                if (updateHelper.checkCachedUpdate(activityBroadcastReceiver, LoginRequestBuilder.getUpdateAppType()).isNewer) {
                    // Posting to the main looper moves the follow-up step onto the UI thread,
                    // whichever thread ran this case.
                    new Handler(Looper.getMainLooper()).post(new ReceiverRunnable(activityBroadcastReceiver, 1));
                    return;
                }
                return;
            default:
                Main_Activity activityBroadcastReceiver2 = this.receiver;
                Objects.requireNonNull(activityBroadcastReceiver2);
                // The activity is held only through a weak reference before being passed to
                // UiTask case 7.
                WeakReference reference = new WeakReference<>(activityBroadcastReceiver2);
                new UiTask(reference, 7).run();
                return;
        }
    }
}
