/*
 * Wraps a PointerIcon as a plain Object; getSystemIcon fetches system type 1002 on API 24 and
 * later, otherwise wrapping null.
 */
package app.ui;

import android.content.Context;
import android.os.Build;
import android.view.PointerIcon;

public final class PointerIconHolder {
    public Object icon;

    public PointerIconHolder(Object icon) {
        this.icon = icon;
    }

    public static PointerIconHolder getSystemIcon(Context context) {
        if (Build.VERSION.SDK_INT >= 24) {
            return new PointerIconHolder(PointerIcon.getSystemIcon(context, 1002));
        }
        return new PointerIconHolder(null);
    }
}
