package androidx.core.provider;

import androidx.core.util.Consumer;

import java.util.ArrayList;

/**
 * Fires each topic's listener list at most once, because the list is removed from
 * FontRequestWorker.PENDING_REPLIES when the first event arrives.
 */
public final class KeyedListener implements Consumer<FontRequestWorker.TypefaceResult> {
    public final String topic;

    @Override
    public final void accept(FontRequestWorker.TypefaceResult event) {
        ArrayList subscribersCopy;
        int i;
        synchronized (FontRequestWorker.LOCK) {
            ArrayList<Consumer<FontRequestWorker.TypefaceResult>> subscribers = FontRequestWorker.PENDING_REPLIES.getOrDefault(topic, null);
            if (subscribers == null) {
                return;
            }
            subscribersCopy = subscribers;
            // Detaching the list under the lock means later events for this topic return early.
            // The listeners then run outside the lock, so they may take FontRequestWorker.LOCK themselves.
            FontRequestWorker.PENDING_REPLIES.remove(topic);
            i = 0;
        }
        while (i < subscribersCopy.size()) {
            ((Consumer) subscribersCopy.get(i)).accept(event);
            i++;
        }
    }

    public KeyedListener(String str) {
        this.topic = str;
    }
}
