/*
 * Chains the dismiss handling. onDismiss first delegates to a new DialogDismissListener for the
 * same helper, so the cache bookkeeping always runs before the optional task.
 */
package app.ui;

import android.content.DialogInterface;

/**
 * Replaces the dismiss listener of a DialogHelper dialog: keeps its cache bookkeeping and then
 * runs the given task, if any.
 */
public final class DismissListener implements DialogInterface.OnDismissListener {
    public final Runnable onDismissed;
    public final DialogHelper dialogHelper;

    public DismissListener(Runnable onDismissed, DialogHelper dialogHelper) {
        this.onDismissed = onDismissed;
        this.dialogHelper = dialogHelper;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        new DialogDismissListener(dialogHelper).onDismiss(dialogInterface);
        // A null task is allowed; in that case only the bookkeeping runs.
        if (onDismissed != null) {
            onDismissed.run();
        }
    }
}
