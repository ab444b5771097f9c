/*
 * Checks whether an extra app-op permission is granted on one device manufacturer and prompts the
 * user when it is not. ensureBackgroundPopupsAllowed relies on isPopupOpAllowed, which calls
 * isOpAllowed with one op code and falls back to a second. isOpAllowed reads the op mode through
 * reflection. On other manufacturers no dialog is shown and the method returns true.
 */
package app.ui;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import pl.renrovel.atrax_kt_mobile.R;

public final class XiaomiPermissionChecker {
    public final Context context;

    public XiaomiPermissionChecker(Context context) {
        this.context = context;
    }

    public final boolean ensureBackgroundPopupsAllowed(Activity activity) {
        // False means a dialog with go and close buttons was shown; its listeners receive the
        // activity and this checker.
        if (isXiaomiDevice() && !isPopupOpAllowed()) {
            DialogHelper dialogHelper = new DialogHelper();

            dialogHelper.showCustomDialog(this.context, null, this.context.getString(R.string.enableShowPopupWindowsWhileRunningInBackground), 2, false, false, this.context.getString(R.string.btnGO_upperCase), this.context.getString(R.string.btnCLOSE_upperCase), new GoButtonListener(this, dialogHelper, activity), new ActionClickListener(activity, 6), null);
            return false;
        }
        return true;
    }

    public static boolean isXiaomiDevice() {
        // Build.MANUFACTURER is compared case-insensitively, so any capitalisation of the name
        // matches.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    @SuppressWarnings({"JavaReflectionMemberAccess", "ConstantConditions"})
    public final boolean isOpAllowed(int op) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        boolean isGranted = false;
        // On other manufacturers this returns false without any reflection, so it never throws
        // there.
        if (isXiaomiDevice()) {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // checkOp(int, int, String) is not public API, so it is reached through reflection
            Method method = AppOpsManager.class.getDeclaredMethod("checkOp", int.class, int.class, String.class);
            // The mode is checked for the calling uid and this package; any mode other than
            // MODE_ALLOWED, such as ignored or errored, counts as denied.
            isGranted = ((int) method.invoke(appOpsManager, op, Binder.getCallingUid(), context.getPackageName())) == AppOpsManager.MODE_ALLOWED;
        }
        return isGranted;
    }

    // Falls back to op 24 when op 10021 cannot be checked; allows if neither can be checked.
    public final boolean isPopupOpAllowed() {
        boolean isGranted = true;
        try {
            isGranted = isOpAllowed(Integer.parseInt("10021"));
        } catch (Exception e) {
            String logTitle = "(Xiaomi.checkOp) op == 10021";
            // The failure is logged before falling back, so each failed op leaves its own log
            // entry.
            LogFiles.logMessage(logTitle, e);
            try {
                isGranted = isOpAllowed(Integer.parseInt("24"));
            } catch (Exception e2) {
                String logTitle2 = "(Xiaomi.checkOp) op == 24";
                LogFiles.logMessage(logTitle2, e2);
            }
        }
        return isGranted;
    }

}
