/*
 * Sets a PopupWindow's window layout type and overlap-anchor flag on any API level. On API 23 and
 * up the public setters are called directly; below that, reflection reaches the hidden method or
 * field. Each reflective target is looked up at most once, cached in a static field, and marked by
 * a done-flag even when the lookup fails, so a missing member is not searched for again. Lookup or
 * invocation failures are swallowed and leave the popup unchanged.
 */
package app.ui;

import android.os.Build;
import android.widget.PopupWindow;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class PopupWindowCompat {
    /**
     * Null until a lookup succeeds; after a failed lookup it stays null and the reflective call is
     * skipped.
     */
    public static Method setLayoutTypeMethod;

    public static Field overlapAnchorField;

    public static boolean layoutLookupDone;

    public static boolean overlapLookupDone;

    public static void setLayoutType(PopupWindow popupWindow, int layoutType) {
        if (Build.VERSION.SDK_INT >= 23) {
            popupWindow.setWindowLayoutType(layoutType);
            return;
        }
        // Set after the first attempt whether or not it succeeded, which stops the exception-prone
        // lookup from repeating on every call.
        if (!layoutLookupDone) {
            try {
                Method method = PopupWindow.class.getDeclaredMethod("setWindowLayoutType", int.class);
                setLayoutTypeMethod = method;
                method.setAccessible(true);
            } catch (Exception e) {
                // ignore
            }
            layoutLookupDone = true;
        }
        if (setLayoutTypeMethod != null) {
            try {
                setLayoutTypeMethod.invoke(popupWindow, layoutType);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public static void setOverlapAnchor(PopupWindow popupWindow, boolean overlapAnchor) {
        if (Build.VERSION.SDK_INT >= 23) {
            popupWindow.setOverlapAnchor(overlapAnchor);
            return;
        }
        // Below API 21 nothing is done, so the popup keeps its default overlap behaviour.
        if (Build.VERSION.SDK_INT >= 21) {
            if (!overlapLookupDone) {
                try {
                    Field overlapAnchorField = PopupWindow.class.getDeclaredField("mOverlapAnchor");
                    PopupWindowCompat.overlapAnchorField = overlapAnchorField;
                    overlapAnchorField.setAccessible(true);
                } catch (NoSuchFieldException e) {
                    // ignore
                }
                overlapLookupDone = true;
            }
            // Null here means the private field was absent on this platform build.
            if (overlapAnchorField != null) {
                try {
                    overlapAnchorField.set(popupWindow, overlapAnchor);
                } catch (IllegalAccessException e) {
                    // ignore
                }
            }
        }
    }
}
