/*
 * PopupWindow subclass that reads overlapAnchor and the popup background from the styled
 * attributes given to its constructor. On API 21 and above the overlap flag goes to
 * PopupWindowCompat.setOverlapAnchor. Below API 21 it is kept in a field, and the show and update
 * overrides move the vertical offset up by the anchor's height, so the popup covers the anchor.
 */
package app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;
import androidx.appcompat.content.res.AppCompatResources;
import pl.renrovel.atrax_kt_mobile.R;

public final class OverlapPopupWindow extends PopupWindow {
    /**
     * Evaluated once when the class loads.
     */
    public static final boolean isBelowApi21 = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    /**
     * Assigned only below API 21; on newer versions it keeps its default false.
     */
    public boolean overlapAnchor;

    public OverlapPopupWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PopupWindow, defStyleAttr, defStyleRes);
        // If the attribute is absent, the flag is left at false and nothing is passed on.
        if (typedArray.hasValue(R.styleable.PopupWindow_overlapAnchor)) {
            final boolean value = typedArray.getBoolean(R.styleable.PopupWindow_overlapAnchor, false);
            if(isBelowApi21) overlapAnchor = value;
            else PopupWindowCompat.setOverlapAnchor(this, value);
        }
        final Drawable popupBackground;
        if (typedArray.hasValue(R.styleable.PopupWindow_android_popupBackground)) {
            // A non-zero resource id is resolved through AppCompatResources. Zero means the value
            // is not a resource reference, so the drawable is read from the array directly.
            final int resId = typedArray.getResourceId(R.styleable.PopupWindow_android_popupBackground, 0);
            if (resId != 0) {
                popupBackground = AppCompatResources.getDrawable(context, resId);
            }
            else popupBackground = typedArray.getDrawable(R.styleable.PopupWindow_android_popupBackground);
        }
        else popupBackground = typedArray.getDrawable(R.styleable.PopupWindow_android_popupBackground);
        setBackgroundDrawable(popupBackground);
        // Recycle only after the last read, because the array can't be read once it is returned.
        typedArray.recycle();
    }

    @Override
    public final void showAsDropDown(View anchor, int xOff, int yOff) {
        if(isBelowApi21 && overlapAnchor) {//Mimic overlapAnchor behavior on versions below API 21
            // Example: with an anchor 48 px tall and yOff 0, yOff becomes -48, so the popup's top
            // lines up with the anchor's top.
            yOff -= anchor.getHeight();
        }
        super.showAsDropDown(anchor, xOff, yOff);
    }

    @Override
    public final void showAsDropDown(View anchor, int xOff, int yOff, int gravity) {
        if(isBelowApi21 && overlapAnchor) {//Mimic overlapAnchor behavior on versions below API 21
            yOff -= anchor.getHeight();
        }
        super.showAsDropDown(anchor, xOff, yOff, gravity);
    }

    @Override
    public final void update(View anchor, int x, int y, int w, int h) {
        // The same shift as in showAsDropDown keeps an updated position consistent with the one
        // first shown.
        if(isBelowApi21 && overlapAnchor) {//Mimic overlapAnchor behavior on versions below API 21
            y -= anchor.getHeight();
        }
        super.update(anchor, x, y, w, h);
    }

}
