/*
 * Always dismisses the dialog first. The callback runs afterwards only in mode 8 and only when one
 * was given, so every other mode acts as a plain close button.
 */
package app.ui;

import android.view.View;

/**
 * Confirming button of a question dialog: closes the dialog and, in mode 8 (the "yes" to closing
 * the app while items still wait in the send queue, asked by ClickListener type 4), runs the
 * action that waited for the answer.
 */
public final class DialogButtonListener implements View.OnClickListener {
    public final DialogHelper dialog;
    public final AuthDialog.ClickCallback callback;
    public final int mode;

    public DialogButtonListener(DialogHelper dialog, AuthDialog.ClickCallback callback, int mode) {
        this.dialog = dialog;
        this.callback = callback;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
        // A null callback in mode 8 makes the button only close the dialog.
        if (mode == 8 && callback != null) {
            callback.onAction();
        }
    }
}
