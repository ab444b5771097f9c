package app.ui;

import android.os.Bundle;

import java.util.List;

/**
 * Receives the outcome of an orders sync (OrderSyncHandler.updateOrders): whether to play the
 * sound and show notifications, the orders to report, the orders to show, the deleted ones, the
 * bundle for ACTION_UPDATE_MSG_ORDER_COUNTERS and one entry per handled order.
 */
public interface OrdersResultHandler {
    void onResult(boolean playSound, boolean notify, List<ChatMessageItem> orders, List<ChatMessageItem> shownOrders,
                  List<ChatMessageItem> deletedOrders, Bundle data, List<Message2> entries);
}
