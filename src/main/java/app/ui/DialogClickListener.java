/*
 * Handles a dialog button click whose behaviour depends on the action value given at construction;
 * what host, flags and payload mean also depends on that value. Actions 0 and 1 expect an
 * AuthDialog, a DriverCardController, a Main_Activity and a ClickCallback. They dismiss the
 * dialog, may resume the controller's login state and pass its message to the dashboard fragment,
 * then run the callback unless the AuthDialog handles it. Any other action expects a
 * Main_Activity, a boolean array and an Intent; it dismisses the dialog, may store a preference
 * flag, and starts the intent.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.google.android.material.radiobutton.MaterialRadioButton;

import java.util.Objects;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;

// Obsługa kliknięć w przyciski dialogów; wariant obsługi wybiera pole action
public final class DialogClickListener implements View.OnClickListener {

    /**
     * Selects the branch in onClick, and any value other than 0 or 1 takes the default branch. The
     * other fields must hold the types the chosen branch casts to, or a ClassCastException
     * follows.
     */
    public final int action;
    public final Object host;
    public final DialogHelper presenter;
    public final Object flags;
    public final Activity activity;
    public final Object payload;

    public DialogClickListener(Object host, DialogHelper presenter, Object flags, Activity activity, Object payload, int action) {
        this.action = action;
        this.host = host;
        this.presenter = presenter;
        this.flags = flags;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(View listenerView) {
        switch (this.action) {
            case 0:
                AuthDialog authDialog = (AuthDialog) this.host;
                DialogHelper helper = this.presenter;
                DriverCardController driverCardController = (DriverCardController) this.flags;
                Main_Activity hostActivity = (Main_Activity) this.activity;
                AuthDialog.ClickCallback callback = (AuthDialog.ClickCallback) this.payload;
                Objects.requireNonNull(authDialog);
                // Action 0 resumes the login only when the first radio button is checked, and that
                // state is read before the dialog is dismissed.
                if (((MaterialRadioButton) helper.dialogView.findViewById(R.id.dialog_radioButton1)).isChecked()) {
                    MessageRecord messageToShow = driverCardController.resumeOnLogin();
                    if (messageToShow != null) {
                        // The message reaches the dashboard only if a fragment tagged
                        // MENU_ID_DASHBOARD can be found; otherwise it is dropped.
                        DashboardFragment dashboard = (DashboardFragment) hostActivity.getSupportFragmentManager().findFragmentByTag("MENU_ID_DASHBOARD");
                        if (dashboard != null) {
                            dashboard.updateStatusValue(messageToShow);
                        }
                    }
                }
                helper.dismiss();
                // The callback runs here only when handleCallback returns false, so a true result
                // means AuthDialog has dealt with it; a null callback is skipped.
                if (!authDialog.handleCallback(callback)) {
                    if (callback != null) {
                        callback.onAction();
                    }
                }
                break;
            case 1:
                AuthDialog authDialog2 = (AuthDialog) this.host;
                DialogHelper helper2 = this.presenter;
                DriverCardController driverCardController2 = (DriverCardController) this.flags;
                Main_Activity hostActivity2 = (Main_Activity) this.activity;
                AuthDialog.ClickCallback callback2 = (AuthDialog.ClickCallback) this.payload;
                Objects.requireNonNull(authDialog2);
                // Unlike action 0, action 1 always resumes the login, and does so after the dialog
                // is dismissed.
                helper2.dismiss();
                MessageRecord messageToShow2 = driverCardController2.resumeOnLogin();
                if (messageToShow2 != null) {
                    DashboardFragment dashboard2 = (DashboardFragment) hostActivity2.getSupportFragmentManager().findFragmentByTag("MENU_ID_DASHBOARD");
                    if (dashboard2 != null) {
                        dashboard2.updateStatusValue(messageToShow2);
                    }
                }
                if (!authDialog2.handleCallback(callback2)) {
                    if (callback2 != null) {
                        callback2.onAction();
                    }
                }
                break;
            default:
                Main_Activity settingsHost = (Main_Activity) this.host;
                DialogHelper helper3 = this.presenter;
                boolean[] checkedFlags = (boolean[]) this.flags;
                Activity activity = this.activity;
                Intent intent = (Intent) this.payload;
                Objects.requireNonNull(settingsHost);
                helper3.dismiss();
                // Only the first element of the array is read. When it is true, the flag is saved
                // to the private common_cfg preferences with apply(), which writes in the
                // background.
                if (checkedFlags[0] && activity != null) {
                    SharedPreferences.Editor edit = activity.getSharedPreferences("common_cfg", 0).edit();
                    edit.putBoolean("huaweiProtAppList", true);
                    edit.apply();
                }
                // The intent is started whether or not the flag was saved.
                activity.startActivity(intent);
                return;
        }
    }
}
