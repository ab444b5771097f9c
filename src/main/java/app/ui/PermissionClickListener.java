/*
 * Click handler for a permission dialog: it closes the DialogHelper, then asks EasyPermissions for
 * every permission in the pending list under request code 1, showing the Android 11 GPS rationale.
 */
package app.ui;

import android.view.View;

import java.util.ArrayList;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.activities.Login_Screen_Activity;
import pub.devrel.easypermissions.EasyPermissions;

public final class PermissionClickListener implements View.OnClickListener {
    public final int step;

    public final Login_Screen_Activity activity;

    /**
     * Raw list whose elements must all be Strings, since toArray into a String[] throws
     * ArrayStoreException otherwise.
     */
    public final ArrayList pendingPermissions;

    public final DialogHelper permissionHelper;

    @Override
    public void onClick(View v) {
        // Both branches do the same thing, so step never changes the result; the answer comes back
        // to the activity tagged with request code 1.
        switch (this.step) {
            case 0: {
                permissionHelper.dismiss();
                EasyPermissions.requestPermissions(activity, activity.getString(R.string.gpsPermissionsRequiredAndroid11), 1,
                        (String[]) pendingPermissions.toArray(new String[pendingPermissions.size()]));
                return;
            }
            default: {
                permissionHelper.dismiss();
                EasyPermissions.requestPermissions(activity, activity.getString(R.string.gpsPermissionsRequiredAndroid11), 1,
                        (String[]) pendingPermissions.toArray(new String[pendingPermissions.size()]));
                return;
            }
        }
    }

    public PermissionClickListener(Login_Screen_Activity activity, DialogHelper dh, ArrayList pp, int i) {
        step = i;

        this.activity = activity;
        permissionHelper = dh;
        pendingPermissions = pp;
    }
}
