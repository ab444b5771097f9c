/*
 * Sets a view's bounds through the platform's setLeftTopRightBottom method; once that call throws
 * NoSuchMethodError, the static flag below makes this method a no-op for every later call.
 */
package androidx.transition;

import android.annotation.SuppressLint;
import android.view.View;

public class ViewLayoutCompat extends ViewUtilsApi21
{
    // Cleared once the hidden View method turns out to be unavailable
    public static boolean layoutSupported = true;
    
    @SuppressLint({ "NewApi" })
    @Override
    public void setLeftTopRightBottom(final View v, final int left, final int top, final int right, final int bottom) {
        if (ViewLayoutCompat.layoutSupported) {
            try {
                v.setLeftTopRightBottom(left, top, right, bottom);
            }
            catch (NoSuchMethodError ex) {
                // The flag is static, so a single failure disables the call for all instances, and
                // the bounds passed on that call are not applied.
                ViewLayoutCompat.layoutSupported = false;
            }
        }
    }
}
