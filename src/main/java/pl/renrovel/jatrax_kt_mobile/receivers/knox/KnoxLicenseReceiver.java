/*
 * Bridges a system-wide Knox licence broadcast into the in-process LocalBroadcastManager, so only
 * receivers registered locally in this app see the result.
 */
package pl.renrovel.jatrax_kt_mobile.receivers.knox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

/**
 * Receives the Knox licence-status broadcast and passes the result on to Knox_Activity as a local
 * ACTION_KNOX_ADMIN_RESPONSE broadcast: BUNDLE_EXTRA 3 when the licence was activated, 4 with the
 * error code in BUNDLE_ACTIVATION_ERROR otherwise.
 */
public class KnoxLicenseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !KnoxEnterpriseLicenseManager.ACTION_LICENSE_STATUS.equals(intent.getAction()))
            return;
        // A missing error code counts as an error.
        int errorCode = intent.getIntExtra(KnoxEnterpriseLicenseManager.EXTRA_LICENSE_ERROR_CODE, -1);
        Intent response = new Intent("ACTION_KNOX_ADMIN_RESPONSE");
        // Only ERROR_NONE counts as success; every other code is forwarded unchanged in the error
        // branch for the local receiver to report.
        if (errorCode == KnoxEnterpriseLicenseManager.ERROR_NONE) {
            response.putExtra("BUNDLE_EXTRA", 3);
        } else {
            response.putExtra("BUNDLE_EXTRA", 4);
            response.putExtra("BUNDLE_ACTIVATION_ERROR", errorCode);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(response);
    }
}
