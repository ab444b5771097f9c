package app.ui;

/**
 * Screen updates of the trailer lock screen that ResponseHandler posts to the main looper, by
 * type: 2 the lock is busy, back to the not-connected view; 4 status with bit 0x80 of the work
 * state clear (lock open, only locking offered); 5 that bit set (lock closed, only unlocking
 * offered); 8 a command was answered, the connection is closed and the not-connected view shown.
 */
public final class HandlerTask implements Runnable {
    public final ResponseHandler handler;
    public final int type;

    public HandlerTask(ResponseHandler handler, int type) {
        this.handler = handler;
        this.type = type;
    }

    @Override
    public final void run() {
        BtLockFragment fragment = handler.fragment;
        switch (type) {
            case 2:
                fragment.showNotConnectedView();
                break;
            case 4:
                BtLockFragment.updateStatusView(fragment, 1, fragment.lockState);
                break;
            case 5:
                BtLockFragment.updateStatusView(fragment, 2, fragment.lockState);
                break;
            case 8:
                fragment.unregisterReceivers();
                fragment.showNotConnectedView();
                break;
            default:
                break;
        }
    }
}
