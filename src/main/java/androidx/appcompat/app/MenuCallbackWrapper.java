package androidx.appcompat.app;

import android.graphics.Rect;

import androidx.appcompat.widget.FitWindowsViewGroup;

/**
 * Stores the delegate it is given; on a fit of system windows it moves the top inset through the
 * delegate's status guard.
 */
public final class MenuCallbackWrapper implements FitWindowsViewGroup.OnFitSystemWindowsListener {
    public final AppCompatDelegateImpl callback;
    public MenuCallbackWrapper(AppCompatDelegateImpl actionModeCallback) {
        callback=actionModeCallback;
    }

    @Override
    public void onFitSystemWindows(Rect insets) {
        insets.top = callback.updateStatusGuard(null, insets);
    }
}
