package app.ui;

import android.graphics.Typeface;

public final class TypefaceCallbackRunner implements Runnable {

    public final FontCallback callback;

    public final Typeface typeface;

    public TypefaceCallbackRunner(FontCallback fontCallback, Typeface typeface) {
        this.callback = fontCallback;
        this.typeface = typeface;
    }

    /**
     * Does nothing when the task has no callback. Fails if the callback is not a FontLoader.Task.
     */
    @Override
    public final void run() {
        FontResources.Callback fontCallback = ((FontLoader.Task) this.callback).callback;
        if (fontCallback != null) {
            fontCallback.onFontRetrieved(this.typeface);
        }
    }
}
