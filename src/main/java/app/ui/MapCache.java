/*
 * Adds a HashMap index from each key to its SafeIterableMap entry for constant-time lookup.
 * putIfAbsent and remove update the index and the map together, so the index must not be edited on
 * its own.
 */
package app.ui;

import androidx.arch.core.internal.SafeIterableMap;

import java.util.HashMap;
import java.util.Map;

public final class MapCache<K, V> extends SafeIterableMap<K, V> {
    public HashMap<K, Map.Entry<K, V>> map = new HashMap<>();

    public final Map.Entry<K, V> getEntry(K key) {
        return this.map.get(key);
    }

    @Override
    public final V putIfAbsent(K key, V value) {
        Map.Entry<K, V> entry = this.getEntry(key);
        if (entry != null) {
            return entry.getValue();
        } else {
            // The inherited put appends the entry and returns it; storing that entry keeps
            // getEntry in step with the map.
            this.map.put(key, this.put(key, value));
            return null;
        }
    }

    @Override
    public final V remove(K key) {
        V oldValue = super.remove(key);
        this.map.remove(key);
        return oldValue;
    }

    public final boolean contains(K key) {
        return this.map.containsKey(key);
    }
}
