/*
 * Two writes on the main thread: the helper learns its own type, then the shared cache maps that
 * type to the helper.
 */
package app.ui;

/**
 * Posted to the main looper after a dialog has been requested: registers the dialog's builder in
 * DialogHelper.cache under dialogType (the key DialogDismissListener removes again on dismiss),
 * so code that checks for an open dialog of that type (MainActivityTask 3 for type 1, the update
 * window) does not open a second one.
 */
public final class ShowDialogRunnable implements Runnable {
    public final DialogHelper helper;
    public final int dialogType;

    public ShowDialogRunnable(DialogHelper helper, int dialogType) {
        this.helper = helper;
        this.dialogType = dialogType;
    }

    @Override
    public final void run() {
        // Setting the type first means any code that finds the helper in the cache already sees
        // the matching dialogType.
        helper.dialogType = dialogType;
        // A second helper of the same type replaces the first in the cache.
        DialogHelper.cache.put(dialogType, helper);
    }
}
