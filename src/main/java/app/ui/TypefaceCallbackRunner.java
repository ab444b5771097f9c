package app.ui;

import android.graphics.Typeface;

import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontsContractCompat;

public final class TypefaceCallbackRunner implements Runnable {

    public final FontsContractCompat.FontRequestCallback callback;

    public final Typeface typeface;

    public TypefaceCallbackRunner(FontsContractCompat.FontRequestCallback fontCallback, Typeface typeface) {
        this.callback = fontCallback;
        this.typeface = typeface;
    }

    /**
     * Does nothing when the adapter has no callback. Fails if the callback is not a
     * TypefaceCompat.ResourcesCallbackAdapter.
     */
    @Override
    public final void run() {
        TypefaceCompat.ResourcesCallbackAdapter fontCallback = (TypefaceCompat.ResourcesCallbackAdapter) this.callback;
        // The adapter passes the typeface on only when it holds a ResourcesCompat.FontCallback.
        fontCallback.onTypefaceRetrieved(this.typeface);
    }
}
