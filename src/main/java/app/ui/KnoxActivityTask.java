/*
 * Wraps Knox_Activity.handleKioskExit for the captured activity so it can be scheduled as a
 * Runnable.
 */
package app.ui;

import pl.renrovel.jatrax_kt_mobile.activities.Knox_Activity;

public final class KnoxActivityTask implements Runnable {
    public final Knox_Activity activity;

    public KnoxActivityTask(Knox_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Knox_Activity.handleKioskExit(this.activity);
    }
}
