/*
 * Packages one call to a Foreground_Service static handler as a Runnable, so the work can be
 * handed to a thread or executor. Each instance captures the service, a server configuration, a
 * queued message item and an integer selector when it is built. run then passes the captured
 * objects to the handler that the selector picks. Every field is final, so the selection and
 * arguments cannot change after construction.
 */
package app.ui;

import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

public final class ServiceTask2 implements Runnable {
    /**
     * Chooses the handler in run: values 0 through 11 each map to their own handler, and any other
     * value falls through to the default branch.
     */
    public final int taskId;
    public final ServerConfig serverConfig;
    public final MessageQueue.QueueItem queueItem;
    public final Foreground_Service service;

    public ServiceTask2(Foreground_Service foreground_Service, ServerConfig serverConfig, MessageQueue.QueueItem queueItem, int i) {
        this.taskId = i;
        this.service = foreground_Service;
        this.serverConfig = serverConfig;
        this.queueItem = queueItem;
    }

    /**
     * Differs from the other constructor only in the order of serverConfig and queueItem; both
     * store the same fields, so either builds an identical task.
     */
    public ServiceTask2(Foreground_Service foreground_Service, MessageQueue.QueueItem queueItem, ServerConfig serverConfig, int i) {
        this.taskId = i;
        this.service = foreground_Service;
        this.queueItem = queueItem;
        this.serverConfig = serverConfig;
    }

    // Dispatches to the Foreground_Service handler selected by taskId.
    @Override
    public final void run() {
        // Handlers differ in whether they take queueItem or serverConfig first, so each call
        // follows its own handler's parameter order.
        switch (this.taskId) {
            case 0:
                Foreground_Service.broadcastTachoData(this.service, this.serverConfig, this.queueItem);
                return;
            case 1:
                Foreground_Service.runDataCall(this.service, this.queueItem, this.serverConfig);
                return;
            case 2:
                Foreground_Service.runServiceCall(this.service, this.serverConfig, this.queueItem);
                return;
            case 3:
                Foreground_Service.logoutAndCloseApp(this.service, this.queueItem, this.serverConfig);
                return;
            case 4:
                Foreground_Service.executeQueuedItem(this.service, this.serverConfig, this.queueItem);
                return;
            case 5:
                Foreground_Service.dispatchCallback(this.service, this.serverConfig, this.queueItem);
                return;
            case 6:
                Foreground_Service.scheduleTachoUpdate(this.service, this.queueItem, this.serverConfig);
                return;
            case 7:
                Foreground_Service.replyWithRetry(this.service, this.serverConfig, this.queueItem);
                return;
            case 8:
                Foreground_Service.replyOnTimeout(this.service, this.serverConfig, this.queueItem);
                return;
            case 9:
                Foreground_Service.runStateCall(this.service, this.serverConfig, this.queueItem);
                return;
            case 10:
                Foreground_Service.replyOnFailure(this.service, this.serverConfig, this.queueItem);
                return;
            case 11:
                Foreground_Service.handleCallbackCommand(this.service, this.serverConfig, this.queueItem);
                return;
            // Any unlisted id, such as 12 or -1, runs handleReceivedData instead of raising an
            // error.
            default:
                Foreground_Service.handleReceivedData(this.service, this.queueItem, this.serverConfig);
                return;
        }
    }
}
