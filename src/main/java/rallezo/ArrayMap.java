/*
 * Adds the java.util.Map interface to SimpleArrayMap. entrySet, keySet and values create a single
 * MapCollections adapter on first use and cache each view inside it, so repeated calls return the
 * same live views backed by this map. putAll grows storage once before inserting.
 */
package rallezo;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public final class ArrayMap<K, V> extends SimpleArrayMap<K, V> implements Map<K, V> {

    /**
     * Null until a view is first requested; it is then shared by all three views.
     */
    public MapCollections mapCollections;

    @Override
    public final Set<Map.Entry<K, V>> entrySet() {
        if (this.mapCollections == null) {
            this.mapCollections = new MapCollections(this);
        }
        AbstractMapCollections mapCollections = this.mapCollections;
        if (mapCollections.entrySet == null) {
            mapCollections.entrySet = mapCollections.new EntrySet();
        }
        return mapCollections.entrySet;
    }

    @Override
    public final Set<K> keySet() {
        if (this.mapCollections == null) {
            this.mapCollections = new MapCollections(this);
        }
        AbstractMapCollections mapCollections = this.mapCollections;
        if (mapCollections.keySet == null) {
            mapCollections.keySet = mapCollections.new KeySet();
        }
        return mapCollections.keySet;
    }

    @Override
    public final void putAll(Map<? extends K, ? extends V> map) {
        int i = this.size;
        // Reserving room for the current plus incoming size avoids growing repeatedly during the
        // loop; duplicate keys overwrite, so the final size can be smaller.
        ensureCapacity(map.size() + i);
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public final Collection<V> values() {
        if (this.mapCollections == null) {
            this.mapCollections = new MapCollections(this);
        }
        AbstractMapCollections mapCollections = this.mapCollections;
        if (mapCollections.values == null) {
            mapCollections.values = mapCollections.new ValuesCollection();
        }
        return mapCollections.values;
    }
}
