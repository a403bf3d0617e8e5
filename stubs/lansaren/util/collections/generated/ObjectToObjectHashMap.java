// Stand-in for the outside utility library (lansaren.util), which no registry serves.
package lansaren.util.collections.generated;

import java.util.LinkedHashMap;

/** A hash map; null values are kept and count as present. Keys keep their insertion order. */
public class ObjectToObjectHashMap<K, V> {

    private final LinkedHashMap<K, V> map;

    public ObjectToObjectHashMap() {
        map = new LinkedHashMap<>();
    }

    public ObjectToObjectHashMap(int capacity) {
        map = new LinkedHashMap<>(capacity);
    }

    public void put(K key, V value) {
        map.put(key, value);
    }

    /** The value stored for the key, or defaultValue when the key is absent. */
    public V get(K key, V defaultValue) {
        return map.containsKey(key) ? map.get(key) : defaultValue;
    }

    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    public int size() {
        return map.size();
    }

    public K[] keysToArray(K[] array) {
        return map.keySet().toArray(array);
    }

    public V[] valuesToArray(V[] array) {
        return map.values().toArray(array);
    }

    /** Stores the value when the key is absent; returns the value now stored for the key. */
    public V putAndGetIfEmpty(K key, V value) {
        if (!map.containsKey(key)) {
            map.put(key, value);
        }
        return map.get(key);
    }
}
