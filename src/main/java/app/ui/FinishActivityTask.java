/*
 * Runnable that opens the main activity through the given Knox_Activity and, if finishAfter is
 * set, then finishes that activity, so the caller's screen is replaced rather than kept on the
 * back stack.
 */
package app.ui;

import pl.renrovel.jatrax_kt_mobile.activities.Knox_Activity;

public final class FinishActivityTask implements Runnable {
    public final boolean finishAfter;
    public final Knox_Activity activity;

    public FinishActivityTask(Knox_Activity activity, boolean finishAfter) {
        this.activity = activity;
        this.finishAfter = finishAfter;
    }

    @Override
    public final void run() {
        Knox_Activity knoxActivity = this.activity;
        String[] allowedPackages = Knox_Activity.allowedPackages;
        knoxActivity.openMainActivity();
        if (this.finishAfter) {
            this.activity.finish();
        }
    }
}
