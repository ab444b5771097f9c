package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

/**
 * "GO" button of the Xiaomi dialog about showing pop-up windows while running in the background:
 * closes the dialog and opens MIUI's permission editor for this app (the app details screen where
 * there is none). The result comes back to the activity with request code 4.
 */
public final class GoButtonListener implements View.OnClickListener {
    public final XiaomiPermissionChecker checker;
    public final DialogHelper dialog;
    public final Activity activity;

    public GoButtonListener(XiaomiPermissionChecker checker, DialogHelper dialog, Activity activity) {
        this.checker = checker;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        intent.putExtra("extra_pkgname", activity.getPackageName());
        try {
            activity.startActivityForResult(intent, 4);
        } catch (ActivityNotFoundException e) {
            LogFiles.logMessage("(Xiaomi.openPermissionEditor) ", e);
            Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(details, 4);
        }
    }
}
