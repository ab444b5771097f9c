/*
 * Holds one final reference to a BtLockFragment, set at construction.
 */
package app.ui;

public final class ParentRef {

    public final BtLockFragment fragment;

    public ParentRef(BtLockFragment fragment) {
        this.fragment = fragment;
    }
}
