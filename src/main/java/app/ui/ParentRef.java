package app.ui;

/**
 * Holds the fragment given at construction, which cannot be changed afterwards.
 */
public final class ParentRef {

    public final ResponseTimer fragment;

    public ParentRef(ResponseTimer fragment) {
        this.fragment = fragment;
    }
}
