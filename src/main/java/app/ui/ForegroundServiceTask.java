/*
 * Provides two shared Runnable instances that differ only by mode: delayedPost waits 100 ms and
 * then posts stopService to the main looper, and stopService asks the foreground service to
 * request overlay permission.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

public final class ForegroundServiceTask
implements Runnable {
    public static final ForegroundServiceTask delayedPost;
    public static final ForegroundServiceTask stopService;
    public final int mode;

    static {
        ForegroundServiceTask foregroundServiceTask;
        ForegroundServiceTask foregroundServiceTask2 = new ForegroundServiceTask(0);
        delayedPost = foregroundServiceTask2;
        stopService = foregroundServiceTask = new ForegroundServiceTask(1);
    }

    public ForegroundServiceTask(int n2) {
        this.mode = n2;
    }

    @Override
    public void run() {
        int n = this.mode;
        Handler handler;
        switch (n) {
            // Any mode other than 0, including the 1 held by stopService, does nothing when no
            // service is registered or AtraxKT.stopping is set.
            default: {
                Foreground_Service service = AtraxKT.foregroundService;
                if (service == null) break;
                boolean bl = AtraxKT.stopping;
                if (bl) break;
                service.requestOverlayPermission();
                break;
            }
            // The sleep blocks whichever thread runs delayedPost; an interrupt is ignored and just
            // ends the wait early.
            case 0: {
                String tag = AtraxKT.tag;
                try {
                    Thread.sleep(100L);
                }
                catch (InterruptedException interruptedException) {}
                // after the delay, run the mode 1 task on the main thread
                handler = new Handler(Looper.getMainLooper());
                Runnable runnable = stopService;
                handler.post(runnable);
                break;
            }
        }
    }

}
