/*
 * Lets objects take a tint as a color, color state list, or PorterDuff mode.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public interface Tintable {
    void setTint(int tintColor);

    void setTintList(ColorStateList tint);

    void setTintMode(PorterDuff.Mode tintMode);
}
