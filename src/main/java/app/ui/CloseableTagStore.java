/*
 * Keeps one tagged value per instance under a fixed key, plus a cleared flag that makes stored
 * closeable values close at once.
 */
package app.ui;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;

public abstract class CloseableTagStore {
    public final HashMap tagMap = new HashMap<>();
    public volatile boolean cleared = false;

    public void onCleared() {
    }

    /**
     * The first stored value wins: later calls get the earlier value back and their newValue is
     * not kept. The lock covers only the check-and-put.
     */
    public final Object setTagIfAbsent(Object newValue)
    {
        String KEY = "androidx.lifecycle.savedstate.vm.tag";
        Object previous;
        synchronized (tagMap) {
            previous = tagMap.get(KEY);
            if (previous == null) {
                tagMap.put(KEY, newValue);
            }
        }
        Object result = previous != null ? previous : newValue;
        // Once cleared, a stored closeable value is closed right away
        if (cleared) {
            if (result instanceof Closeable) {
                try {
                    ((Closeable) result).close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return result;
    }
}
