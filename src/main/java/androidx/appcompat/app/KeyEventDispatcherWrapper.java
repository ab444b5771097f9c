package androidx.appcompat.app;

import androidx.appcompat.widget.ContentFrameLayout;

/**
 * Keeps the delegate it was constructed with; never reassigned afterwards. Detaching the content
 * frame dismisses the delegate's popups.
 */
public final class KeyEventDispatcherWrapper implements ContentFrameLayout.OnAttachListener {
    public final AppCompatDelegateImpl delegate;

    public KeyEventDispatcherWrapper(AppCompatDelegateImpl delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onAttachedFromWindow() {
    }

    @Override
    public void onDetachedFromWindow() {
        delegate.dismissPopups();
    }
}
