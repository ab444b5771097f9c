/*
 * Defers building an overlay until the task runs: the constructor captures a context and three
 * click listeners, and run() passes them with a dialog id to OverlayWidget.buildOverlay.
 */
package app.ui;

import android.content.Context;
import android.view.View;

public final class ClickDispatchTask implements Runnable {
    public final Context context;
    public final int dialogId;
    public final View.OnClickListener confirmListener;
    public final View.OnClickListener cancelListener;
    public final View.OnClickListener neutralListener;

    public ClickDispatchTask(Context context, View.OnClickListener confirmListener, View.OnClickListener cancelListener, View.OnClickListener neutralListener) {
        this.context = context;
        // The id is fixed at 1 for every instance; callers cannot choose it.
        dialogId = 1;
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
        this.neutralListener = neutralListener;
    }

    @Override
    public final void run() {
        // Each call to run() repeats this call with the same captured values.
        OverlayWidget.buildOverlay(context, dialogId, confirmListener, cancelListener, neutralListener);
    }
}
