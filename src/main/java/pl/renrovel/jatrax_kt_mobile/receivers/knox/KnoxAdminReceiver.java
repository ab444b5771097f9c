package pl.renrovel.jatrax_kt_mobile.receivers.knox;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device-admin component of the app (declared in the manifest with xml/device_admin). Knox_Activity
 * asks the user to activate it before the Knox licence is activated.
 */
public class KnoxAdminReceiver extends DeviceAdminReceiver {
}
