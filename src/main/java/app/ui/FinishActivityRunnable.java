/*
 * Runnable that hands control from the Knox_Activity it holds to the main activity and then ends
 * that activity. Every step goes through the held instance, including its prefs helper for the
 * pause.
 */
package app.ui;

import pl.renrovel.jatrax_kt_mobile.activities.Knox_Activity;

public final class FinishActivityRunnable implements Runnable {
    /**
     * Set once in the constructor and used for all three steps in run().
     */
    public final Knox_Activity activity;

    public FinishActivityRunnable(Knox_Activity knox_Activity) {
        this.activity = knox_Activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Knox_Activity knox_Activity = this.activity;
        String[] strArr = Knox_Activity.allowedPackages;
        knox_Activity.openMainActivity();
        // Opens the main activity, waits 300 ms, then closes this one.
        this.activity.prefs.sleepSafely(300);
        this.activity.finish();
    }
}
