/*
 * Lets the generic views in AbstractMapCollections work on an ArrayMap. Lookups, puts, removals
 * and clear are forwarded to the map, and entries are read straight from its array, which holds
 * the key of entry i at 2i and its value at 2i + 1.
 */
package rallezo;

import java.util.Map;

public final class MapCollections extends AbstractMapCollections<Object, Object> {
    public final ArrayMap map;

    public MapCollections(ArrayMap arrayMap) {
        this.map = arrayMap;
    }

    @Override
    public final void clear() {
        this.map.clear();
    }

    // Keys and values are stored interleaved in the map's array.
    @Override
    public final Object getEntry(int i, int i2) {
        // i2 is 0 for the key and 1 for the value, so the value of entry 3 is at index 7.
        return this.map.array[(i << 1) + i2];
    }

    @Override
    public final Map<Object, Object> getMap() {
        return this.map;
    }

    @Override
    public final int indexOfKey(Object obj) {
        return this.map.indexOf(obj);
    }

    @Override
    public final int indexOfValue(Object obj) {
        return this.map.indexOfValue(obj);
    }

    @Override
    public final void put(Object k, Object v) {
        this.map.put(k, v);
    }

    @Override
    public final void removeAt(int i) {
        this.map.removeAt(i);
    }

    @Override
    public final int size() {
        // Reads the map's size field directly, so views see its current size.
        return this.map.size;
    }

    @Override
    public final Object setValue(int i, Object v) {
        // Only the value slot is overwritten and the old value returned; the key stays put, so the
        // map's ordering is not disturbed.
        int i2 = (i << 1) + 1;
        Object[] objArr = this.map.array;
        Object v2 = objArr[i2];
        objArr[i2] = v;
        return v2;
    }
}
