/*
 * Keeps keys and values in one growing array. Lookups are linear scans, and removal shifts later
 * pairs down, so entries stay in insertion order. Keys and values are compared with
 * Objects.equals, so null works as a key or a value.
 */
package rallezo;

import java.util.Arrays;
import java.util.Objects;

/**
 * The storage of ArrayMap: keys and values interleaved in one array, key i at 2i and its value at
 * 2i+1, the first size entries in use.
 */
public class SimpleArrayMap<K, V> {
    /**
     * Starts empty; put grows it on the first insert.
     */
    public Object[] array = new Object[0];
    public int size;

    /** Grows the array so that it holds at least minimumCapacity entries. */
    public void ensureCapacity(int minimumCapacity) {
        // Capacity counts entries, not slots; the shift doubles it, so 4 entries need 8 slots.
        if (this.array.length < minimumCapacity << 1) {
            this.array = Arrays.copyOf(this.array, minimumCapacity << 1);
        }
    }

    /** The entry index of the key, or -1. */
    public int indexOf(Object key) {
        for (int i = 0; i < this.size; i++) {
            // Only the first size pairs are searched; the slots past them hold null.
            if (Objects.equals(this.array[i << 1], key)) {
                return i;
            }
        }
        return -1;
    }

    /** The entry index of the first entry with this value, or -1. */
    public int indexOfValue(Object value) {
        for (int i = 0; i < this.size; i++) {
            if (Objects.equals(this.array[(i << 1) + 1], value)) {
                return i;
            }
        }
        return -1;
    }

    public boolean containsKey(Object key) {
        return indexOf(key) >= 0;
    }

    public boolean containsValue(Object value) {
        return indexOfValue(value) >= 0;
    }

    @SuppressWarnings("unchecked")
    public V get(Object key) {
        int index = indexOf(key);
        // A missing key and a key stored with null both answer null; containsKey tells them apart.
        return index >= 0 ? (V) this.array[(index << 1) + 1] : null;
    }

    /** Stores the value under the key; answers the value it replaced, or null. */
    @SuppressWarnings("unchecked")
    public V put(K key, V value) {
        int index = indexOf(key);
        if (index >= 0) {
            V old = (V) this.array[(index << 1) + 1];
            this.array[(index << 1) + 1] = value;
            return old;
        }
        // Grows only when full. From an empty array, size 0 and length 0 match, and capacity 4
        // gives 8 slots. At size 4 those 8 slots are full, and capacity 8 gives 16, so the array
        // doubles.
        if (this.size << 1 == this.array.length) {
            ensureCapacity(Math.max(4, this.size << 1));
        }
        this.array[this.size << 1] = key;
        this.array[(this.size << 1) + 1] = value;
        this.size++;
        return null;
    }

    public V remove(Object key) {
        int index = indexOf(key);
        return index >= 0 ? removeAt(index) : null;
    }

    /** Removes entry index, moving the later entries down; answers its value. */
    @SuppressWarnings("unchecked")
    public V removeAt(int index) {
        V old = (V) this.array[(index << 1) + 1];
        // Moves the pairs after index down one pair. With size 3 and index 1, slots 4 and 5 go to
        // 2 and 3, which is 2 slots in all.
        System.arraycopy(this.array, (index + 1) << 1, this.array, index << 1, (this.size - index - 1) << 1);
        this.size--;
        // The freed last pair is set to null so the array keeps no old references.
        this.array[this.size << 1] = null;
        this.array[(this.size << 1) + 1] = null;
        return old;
    }

    public boolean isEmpty() {
        return this.size == 0;
    }

    public int size() {
        return this.size;
    }

    public void clear() {
        // Keeps the array's length and clears only its contents.
        Arrays.fill(this.array, null);
        this.size = 0;
    }
}
