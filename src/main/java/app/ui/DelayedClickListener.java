package app.ui;

import android.view.View;

/**
 * Click listener that runs the wrapped action; every mode runs it the same way.
 */
public final class DelayedClickListener implements View.OnClickListener {
    public final int mode;
    public final Runnable action;

    public DelayedClickListener(Runnable runnable, int i) {
        this.mode = i;
        this.action = runnable;
    }

    @Override
    public final void onClick(View view) {
        // In every mode, including unlisted ones, the action runs synchronously on each click. A
        // null action throws NullPointerException.
        switch (this.mode) {
            case 0:
            case 1:
                this.action.run();
                return;
            default:
                this.action.run();
                return;
        }
    }
}
