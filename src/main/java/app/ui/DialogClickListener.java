package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.google.android.material.radiobutton.MaterialRadioButton;

import java.util.Objects;

import pl.renrovel.atrax_kt_mobile.R;

// Obsługa kliknięć w przyciski dialogów; wariant obsługi wybiera pole action
public final class DialogClickListener implements View.OnClickListener {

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
                HostActivity hostActivity = (HostActivity) this.activity;
                AuthDialog.ClickCallback callback = (AuthDialog.ClickCallback) this.payload;
                Objects.requireNonNull(authDialog);
                if (((MaterialRadioButton) helper.view.findViewById(R.id.dialog_radioButton1)).isChecked()) {
                    MessageRecord messageToShow = driverCardController.resumeOnLogin();
                    if (messageToShow != null) {
                        DashboardFragment dashboard = (DashboardFragment) hostActivity.getNavigator().findFragment("MENU_ID_DASHBOARD");
                        if (dashboard != null) {
                            dashboard.showRecord(messageToShow);
                        }
                    }
                }
                helper.refreshDialog();
                if (!authDialog.handleCallback(callback)) {
                    if (callback != null) {
                        callback.onResult();
                    }
                }
                break;
            case 1:
                AuthDialog authDialog2 = (AuthDialog) this.host;
                DialogHelper helper2 = this.presenter;
                DriverCardController driverCardController2 = (DriverCardController) this.flags;
                HostActivity hostActivity2 = (HostActivity) this.activity;
                AuthDialog.ClickCallback callback2 = (AuthDialog.ClickCallback) this.payload;
                Objects.requireNonNull(authDialog2);
                helper2.refreshDialog();
                MessageRecord messageToShow2 = driverCardController2.resumeOnLogin();
                if (messageToShow2 != null) {
                    DashboardFragment dashboard2 = (DashboardFragment) hostActivity2.getNavigator().findFragment("MENU_ID_DASHBOARD");
                    if (dashboard2 != null) {
                        dashboard2.showRecord(messageToShow2);
                    }
                }
                if (!authDialog2.handleCallback(callback2)) {
                    if (callback2 != null) {
                        callback2.onResult();
                    }
                }
                break;
            default:
                SettingsHost settingsHost = (SettingsHost) this.host;
                DialogHelper helper3 = this.presenter;
                boolean[] checkedFlags = (boolean[]) this.flags;
                Activity activity = this.activity;
                Intent intent = (Intent) this.payload;
                Objects.requireNonNull(settingsHost);
                helper3.refreshDialog();
                if (checkedFlags[0] && activity != null) {
                    SharedPreferences.Editor edit = activity.getSharedPreferences("common_cfg", 0).edit();
                    edit.putBoolean("huaweiProtAppList", true);
                    edit.apply();
                }
                activity.startActivity(intent);
                return;
        }
    }
}
