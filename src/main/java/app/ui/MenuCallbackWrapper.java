package app.ui;

/**
 * Only stores the callback it is given and declares nothing else.
 */
public final class MenuCallbackWrapper implements androidx.appcompat.widget.puwX6KyhCkCypOAuSNkmqb69wFKgB8aOykF2WTeAApQbR0ToCl.n8JlC6Wx6sAtTwKnq13LHAhoSSY2yaOAUNun1XR8WGco1azNFu {
    public final ActionModeCallback callback;
    public MenuCallbackWrapper(ActionModeCallback actionModeCallback) {
        callback=actionModeCallback;
    }
}
