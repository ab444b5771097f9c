/*
 * Listens on a dialog button; it closes that dialog and then runs the step chosen by the mode
 * fixed at construction.
 */
package app.ui;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;

/**
 * Positive buttons of Main_Activity's dialogs, chosen by mode: 0 confirms closing the app
 * (finishes the pending tasks, then exits); 1 opens the location settings, whose result comes
 * back to onActivityResult under request code 10.
 */
public final class DialogActionListener implements View.OnClickListener {
    public final Main_Activity activity;
    public final DialogHelper dialog;
    public final int mode;

    public DialogActionListener(Main_Activity activity, DialogHelper dialog, int mode) {
        this.activity = activity;
        this.dialog = dialog;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        // The dialog is dismissed before either action, so it is gone before the app starts
        // exiting or the settings screen opens.
        dialog.dismiss();
        switch (mode) {
            case 0:
                activity.finishTasksThenExit();
                break;
            // Every mode other than 0 opens the location settings, not only 1.
            default:
                activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 10);
                break;
        }
    }
}
