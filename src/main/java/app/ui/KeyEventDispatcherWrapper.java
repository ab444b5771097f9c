package app.ui;

import androidx.appcompat.widget.ContentFrameLayout;

/**
 * Keeps the callback it was constructed with; never reassigned afterwards.
 */
public final class KeyEventDispatcherWrapper implements ContentFrameLayout.n8JlC6Wx6sAtTwKnq13LHAhoSSY2yaOAUNun1XR8WGco1azNFu {
    public final ActionModeCallback delegate;

    public KeyEventDispatcherWrapper(ActionModeCallback delegate) {
        this.delegate = delegate;
    }


}
