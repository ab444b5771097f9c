/*
 * Handles the Knox broadcast that reports the result of enabling kiosk mode. On success it
 * rebuilds the home screen shortcut for each package in a list, then tells local listeners to
 * close the Knox activity. On result -1 it only sends that close broadcast. The constructor's
 * context is used for Knox and local broadcasts, while the toast uses the context passed to
 * onReceive.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class KioskResultReceiver extends BroadcastReceiver {

    // Fallback list used when no shortcut packages were given
    public static final String[] kioskPackages = {"com.example.kiosk_mobile","com.sec.android.app.camera","com.google.android.apps.photos","com.sec.android.gallery3d"};

    public Context context;
    public String[] shortcutPackages;

    public KioskResultReceiver(Context context, String[] shortcutPackages) {
        this.context = context;
        this.shortcutPackages = shortcutPackages;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The toast is shown for every broadcast received, before the action is checked.
        Toast.makeText(context, "KIOSK mode on", Toast.LENGTH_LONG).show();
        // A missing result extra reads as -1 and so falls into the close-only branch.
        int result = intent.getIntExtra("com.samsung.android.knox.intent.extra.KIOSK_RESULT", -1);

        if (!"com.samsung.android.knox.intent.action.ENABLE_KIOSK_MODE_RESULT".equals(action)) {
            return;
        }

        switch (result) {
            case 0 -> {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(this.context);
                ApplicationPolicy app = edm.getApplicationPolicy();

                // A null or empty array selects the fallback list.
                String[] packages = ((shortcutPackages == null) || (shortcutPackages.length <= 0)) ?
                        kioskPackages : shortcutPackages;

                // Recreate the home screen shortcut of each package
                for (String packageName : packages) {
                    // Each package blocks the receiving thread for at least one second, so the
                    // four fallback packages take at least two seconds.
                    try {
                        Thread.sleep(500);
                        app.deleteHomeShortcut(packageName, null);
                        Thread.sleep(500);
                        app.addHomeShortcut(packageName, null);
                    } catch (InterruptedException e) {
                    }
                }

                LocalBroadcastManager.getInstance(this.context).sendBroadcast(
                        new Intent("ACTION_KNOX_CLOSE_KNOX_ACTIVITY"));
            }
            // The arrow switch does not fall through; result codes other than 0 and -1 do nothing.
            case -1 ->
                    LocalBroadcastManager.getInstance(this.context).sendBroadcast(
                            new Intent("ACTION_KNOX_CLOSE_KNOX_ACTIVITY"));
        }
    }
}
