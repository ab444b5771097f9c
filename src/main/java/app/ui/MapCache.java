package app.ui;

import java.util.HashMap;

public final class MapCache<K, V> extends BaseCache<K, V> {
    public HashMap<K, CacheEntry<K, V>> map = new HashMap<>();

    @Override
    public final CacheEntry<K, V> getEntry(K key) {
        return this.map.get(key);
    }

    @Override
    public final V put(K key, V value) {
        // An existing key keeps its old entry. The new value is discarded and the old one
        // returned, unlike Map.put.
        CacheEntry<K, V> entry = this.getEntry(key);
        if (entry != null) {
            return entry.value;
        } else {
            this.map.put(key, this.createEntry(key, value));
            return null;
        }
    }

    /**
     * The superclass removal and the map removal both run, so contains() is false afterwards.
     */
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
