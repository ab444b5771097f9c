/*
 * Passes a button tap to one of two static service methods. Both the service and the dialog are
 * passed, so the called method can act on the dialog itself.
 */
package app.ui;

import android.view.View;

import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

/**
 * Buttons of the service's "automatic date and time disabled" dialog: action 0 opens the date
 * settings, any other action only closes the warning.
 */
public final class DateSettingsDialogListener implements View.OnClickListener {
    public final Foreground_Service service;
    public final DialogHelper dialog;
    public final int action;

    public DateSettingsDialogListener(Foreground_Service service, DialogHelper dialog, int action) {
        this.service = service;
        this.dialog = dialog;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        // Only 0 opens the settings; every other value, not just 1, is treated as closing the
        // warning.
        if (action == 0) {
            Foreground_Service.openDateSettings(service, dialog);
        } else {
            Foreground_Service.markWarningShown(service, dialog);
        }
    }
}
