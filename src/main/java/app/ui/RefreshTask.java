/*
 * Runnable that makes a MessagesFragment translate its visible messages when run, for example when
 * posted to a Handler.
 */
package app.ui;

public final class RefreshTask implements Runnable {
    public final int action;
    public final MessagesFragment messagesFragment;

    @Override
    public final void run() {
        // Both branches make the same call, so every action value, including 0, ends in
        // translateVisibleMessages.
        switch (action) {
            case 0:
                MessagesFragment messagesFragment = this.messagesFragment;
                messagesFragment.translateVisibleMessages();
                return;
            default:
                MessagesFragment messagesFragment1 = this.messagesFragment;
                messagesFragment1.translateVisibleMessages();
        }
    }

    public RefreshTask(MessagesFragment messagesFragment, int action) {
        this.messagesFragment = messagesFragment;
        this.action = action;
    }
}
