/*
 * Captures a TextView, typeface and style when built and applies them together in run, so the
 * change can be handed on as a Runnable.
 */
package app.ui;

import android.graphics.Typeface;
import android.widget.TextView;

public final class TypefaceApplier implements Runnable {
    public final TextView textView;
    public final Typeface typeface;
    /**
     * Passed unchanged as the style argument of setTypeface.
     */
    public final int style;

    public TypefaceApplier(TextView textView, Typeface typeface, int style) {
        this.textView = textView;
        this.typeface = typeface;
        this.style = style;
    }

    @Override public final void run() {
        this.textView.setTypeface(this.typeface, this.style);
    }
}
