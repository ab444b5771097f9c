package app.ui;

import java.util.ArrayList;

/**
 * Fires each topic's listener list at most once, because the list is removed from
 * EventBus.listenerMap when the first event arrives.
 */
public final class KeyedListener implements EventListener<EventBus.Event> {
    public final String topic;

    @Override
    public final void onEvent(EventBus.Event event) {
        ArrayList subscribersCopy;
        int i;
        synchronized (EventBus.lock) {
            ArrayList<EventListener<EventBus.Event>> subscribers = EventBus.listenerMap.getOrDefault(topic, null);
            if (subscribers == null) {
                return;
            }
            subscribersCopy = subscribers;
            // Detaching the list under the lock means later events for this topic return early.
            // The listeners then run outside the lock, so they may take EventBus.lock themselves.
            EventBus.listenerMap.remove(topic);
            i = 0;
        }
        while (i < subscribersCopy.size()) {
            ((EventListener) subscribersCopy.get(i)).onEvent(event);
            i++;
        }
    }

    public KeyedListener(String str) {
        this.topic = str;
    }
}
