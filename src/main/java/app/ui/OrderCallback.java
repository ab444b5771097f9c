package app.ui;

import android.os.Bundle;

import java.util.List;

import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

/**
 * MessageProcessor's receiver of an orders sync: shows a notification per new, updated or
 * cancelled order and sends the counters update (with the order bundle) through the service.
 */
public final class OrderCallback implements OrdersResultHandler {
    public final MessageProcessor processor;

    public OrderCallback(MessageProcessor processor) {
        this.processor = processor;
    }

    @Override
    public void onResult(boolean playSound, boolean notify, List<ChatMessageItem> orders, List<ChatMessageItem> shownOrders,
                         List<ChatMessageItem> deletedOrders, Bundle data, List<MessageEntry> entries) {
        Foreground_Service service = processor.service;
        if (notify) {
            new ServiceNotifications(service).showMessageNotifications(entries, "messageOrder");
        }
        service.sendUpdateBroadcast(playSound, data);
    }
}
