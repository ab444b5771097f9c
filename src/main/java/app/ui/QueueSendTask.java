/*
 * Callable that sends one queued item to the server through the foreground service's API client
 * and returns that client's result unchanged. It picks one of three endpoints from the item, and
 * passes a label naming the operation as the last argument.
 */
package app.ui;

import java.util.concurrent.Callable;

import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

public final class QueueSendTask implements Callable {
    /**
     * Handed unchanged to sendRequest with each request.
     */
    public final ServerConfig callback;
    public final MessageQueue.QueueItem order;
    public final Foreground_Service service;

    public QueueSendTask(Foreground_Service foreground_Service, MessageQueue.QueueItem queueItem, ServerConfig sessionState) {
        this.service = foreground_Service;
        this.order = queueItem;
        this.callback = sessionState;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        // Type 9 is checked first, so such an item always goes to the task endpoint keyed by its
        // fileId, whatever its callbackCmd.
        if (this.order.type == 9) {
            return this.service.apiClient.sendRequest(this.service.serviceContext, this.order, this.callback, "transport-order/task/".concat(this.order.fileId), "queueSendOrder_PUT");
        } else if ("clbCmd_statusV2SendStop".equals(this.order.callbackCmd) && (this.order.dataForCallback != null)) {
            return this.service.apiClient.sendRequest(this.service.serviceContext, this.order, this.callback, "transport/status/" + this.order.dataForCallback, "queueSendStatus_PUT");
        } else {
            // Every other item is posted to the status endpoint without an id.
            return this.service.apiClient.sendRequest(this.service.serviceContext, this.order, this.callback, "transport/status", "queueSendStatus_POST");
        }
    }
}
