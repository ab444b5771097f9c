/*
 * Passes a button tap to the fragment, using the type fixed at construction. The lock and unlock
 * types share sendLockCommand and differ only in the command value they pass.
 */
package app.ui;

import android.view.View;

/**
 * Buttons of the trailer lock screen (BtLockFragment), by type: 0 lock (command 100, closing),
 * 1 unlock (command 0, opening: a lock answer with 0 in byte 6 reports opening), 2 connect,
 * 3 the cancel button of the search/connect progress dialog, which ends the search.
 */
public final class ClickAction implements View.OnClickListener {
    public final BtLockFragment fragment;
    public final int type;

    public ClickAction(BtLockFragment fragment, int type) {
        this.fragment = fragment;
        this.type = type;
    }

    @Override
    public final void onClick(View view) {
        switch (type) {
            case 0:
                fragment.sendLockCommand(100);
                break;
            case 1:
                fragment.sendLockCommand(0);
                break;
            case 2:
                fragment.startConnection();
                break;
            // Any type other than 0, 1 or 2 lands here, so an unexpected type ends the search
            // instead of being ignored. The progress is dismissed before the receivers are
            // unregistered, as in CancelAction.
            default:
                fragment.dismissProgress();
                fragment.unregisterReceivers();
                break;
        }
    }
}
