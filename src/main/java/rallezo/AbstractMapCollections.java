/*
 * Subclasses give index-based access to the map's entries through the abstract members. EntrySet,
 * KeySet and ValuesCollection build their size, contains, remove and clear on those members, and
 * their iterators step through entry indices 0 to size minus 1. Removing through an iterator calls
 * removeAt, which moves later entries down one place. The iterators then step back, so the next
 * entry is not skipped.
 */
package rallezo;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * The entry, key and value views of an array-backed map. Each view reads and changes the map
 * through the abstract members, so a change through a view or its iterator shows in the map.
 */
public abstract class AbstractMapCollections<K, V> {
    public EntrySet entrySet;
    public KeySet keySet;
    public ValuesCollection values;

    /** Entry index's key (offset 0) or value (offset 1). */
    public abstract Object getEntry(int index, int offset);

    public abstract Map<K, V> getMap();

    public abstract int indexOfKey(Object key);

    public abstract int indexOfValue(Object value);

    /**
     * The views change the map only through removeAt and clear; put and setValue are reached from
     * outside or through MapIterator.setValue.
     */
    public abstract void put(K key, V value);

    public abstract void removeAt(int index);

    public abstract int size();

    public abstract V setValue(int index, V value);

    public abstract void clear();

    /** Walks the keys (offset 0) or the values (offset 1). */
    final class ArrayIterator<T> implements Iterator<T> {
        final int offset;
        /**
         * The bound is taken from size() when the iterator is made, and only this iterator's own
         * remove lowers it.
         */
        int size = size();
        int index;
        /**
         * next sets it and remove clears it, so remove works once per next and never before the
         * first next.
         */
        boolean canRemove;

        ArrayIterator(int offset) {
            this.offset = offset;
        }

        @Override
        public boolean hasNext() {
            return this.index < this.size;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            T item = (T) getEntry(this.index, this.offset);
            this.index++;
            this.canRemove = true;
            return item;
        }

        @Override
        public void remove() {
            if (!this.canRemove) {
                throw new IllegalStateException();
            }
            // The entry just returned sits at index - 1. After removeAt moves later entries down,
            // the next entry takes that same index. With size 3 and index 0 just returned: index
            // goes back to 0, the bound drops to 2, and the next call reads what was entry 1.
            this.index--;
            this.size--;
            this.canRemove = false;
            removeAt(this.index);
        }
    }

    /** Walks the entries; the iterator is itself the entry it has just returned. */
    final class MapIterator implements Iterator<Map.Entry<K, V>>, Map.Entry<K, V> {
        /**
         * end is the last valid index, fixed at creation; index names the current entry and starts
         * at -1 before the first next. With 2 entries, next yields indices 0 and 1, then hasNext
         * turns false.
         */
        int end = size() - 1;
        int index = -1;
        boolean entryValid;

        @Override
        public boolean hasNext() {
            return this.index < this.end;
        }

        @Override
        public Map.Entry<K, V> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // next returns this same object, so an entry kept from it changes when the iterator
            // moves on; keep the key and value, not the entry.
            this.index++;
            this.entryValid = true;
            return this;
        }

        @Override
        public void remove() {
            if (!this.entryValid) {
                throw new IllegalStateException();
            }
            // Here removeAt runs before the step back, unlike in ArrayIterator, because index
            // already names the current entry. Stepping back lets the next call land on the entry
            // that moved down.
            removeAt(this.index);
            this.index--;
            this.end--;
            this.entryValid = false;
        }

        @Override
        @SuppressWarnings("unchecked")
        public K getKey() {
            return (K) getEntry(this.index, 0);
        }

        @Override
        @SuppressWarnings("unchecked")
        public V getValue() {
            return (V) getEntry(this.index, 1);
        }

        @Override
        public V setValue(V value) {
            // Writes through to the map at the current index and answers whatever the subclass's
            // setValue returns.
            return AbstractMapCollections.this.setValue(this.index, value);
        }
    }

    /**
     * Only iterator, size and clear are given; contains and remove come from AbstractSet, which
     * walks the iterator.
     */
    public final class EntrySet extends AbstractSet<Map.Entry<K, V>> {
        @Override
        public Iterator<Map.Entry<K, V>> iterator() {
            return new MapIterator();
        }

        @Override
        public int size() {
            return AbstractMapCollections.this.size();
        }

        @Override
        public void clear() {
            AbstractMapCollections.this.clear();
        }
    }

    public final class KeySet extends AbstractSet<K> {
        @Override
        public Iterator<K> iterator() {
            return new ArrayIterator<>(0);
        }

        @Override
        public int size() {
            return AbstractMapCollections.this.size();
        }

        @Override
        public boolean contains(Object key) {
            // Membership is an index lookup, not a walk over the iterator.
            return indexOfKey(key) >= 0;
        }

        @Override
        public boolean remove(Object key) {
            int index = indexOfKey(key);
            if (index < 0) {
                return false;
            }
            // Removes by index, so the map shifts later entries just as an iterator's remove does.
            removeAt(index);
            return true;
        }

        @Override
        public void clear() {
            AbstractMapCollections.this.clear();
        }
    }

    /**
     * Without a remove override, removing a value goes through AbstractCollection's iterator walk
     * and so reaches removeAt.
     */
    public final class ValuesCollection extends AbstractCollection<V> {
        @Override
        public Iterator<V> iterator() {
            return new ArrayIterator<>(1);
        }

        @Override
        public int size() {
            return AbstractMapCollections.this.size();
        }

        @Override
        public boolean contains(Object value) {
            return indexOfValue(value) >= 0;
        }

        @Override
        public void clear() {
            AbstractMapCollections.this.clear();
        }
    }
}
