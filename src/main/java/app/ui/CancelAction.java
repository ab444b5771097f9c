/*
 * Reacts to the cancellation of a dialog by dismissing the fragment's progress display and then
 * unregistering its receivers. These are the same two calls, in the same order, that ClickAction
 * makes for its cancel button.
 */
package app.ui;

import android.content.DialogInterface;

/**
 * Cancel (back key) of the trailer search/connect progress dialog of BtLockFragment: ends the
 * search the same way as its cancel button. type 0 is the only one used.
 */
public final class CancelAction implements DialogInterface.OnCancelListener {
    public final BtLockFragment fragment;
    public final int type;

    public CancelAction(BtLockFragment fragment, int type) {
        this.fragment = fragment;
        this.type = type;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        fragment.dismissProgress();
        fragment.unregisterReceivers();
    }
}
