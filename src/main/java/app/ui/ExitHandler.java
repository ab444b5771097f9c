/*
 * Adapts the main activity's exit routine to AuthDialog's callback interface. onAction only
 * delegates, so the order of finishing tasks and closing the app is decided in
 * finishTasksThenExit.
 */
package app.ui;

import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;

/**
 * The exit action of the close-app confirmation, run by {@link AuthDialog} once the driver has
 * answered its questions: finishes the pending tasks, then closes the app.
 */
public final class ExitHandler implements AuthDialog.ClickCallback {
    public final Main_Activity activity;

    public ExitHandler(Main_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAction() {
        activity.finishTasksThenExit();
    }
}
