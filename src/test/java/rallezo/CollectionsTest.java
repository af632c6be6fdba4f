/*
 * Checks ArrayMap against the java.util.Map contract and LongSparseArray through its
 * package-visible arrays and fields. The map tests expect put and remove to return the displaced
 * value. They also expect the keySet, entrySet and values views to be cached objects whose
 * iterators and mutators write through to the map. The sparse-array test covers sorted insertion,
 * growth, cloning, toString and compaction of deleted slots.
 */
package rallezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CollectionsTest {
    @Test
    public void arrayMapIsAMapWithViewsBackedByIt() {
        ArrayMap<String, Integer> map = new ArrayMap<>();
        map.put("a", 1);
        map.put("b", 2);
        map.put("c", 3);
        // "b" is already present, so put overwrites it and returns the old value 2 while the size
        // stays 3.
        assertEquals(Integer.valueOf(2), map.put("b", 20));
        assertEquals(Integer.valueOf(20), map.get("b"));
        assertTrue(map.containsKey("c"));
        assertTrue(map.containsValue(3));
        assertEquals(3, map.size());

        ArrayMap<String, Integer> more = new ArrayMap<>();
        for (int i = 0; i < 10; i++) {
            more.put("k" + i, i);
        }
        map.putAll(more);
        // The ten keys k0 to k9 are all new, so 3 + 10 gives 13.
        assertEquals(13, map.size());
        assertEquals(Integer.valueOf(9), map.get("k9"));
        assertEquals(Integer.valueOf(3), map.remove("c"));
        assertNull(map.get("c"));
        assertSame(map.keySet(), map.keySet());
        assertSame(map.entrySet(), map.entrySet());
        assertSame(map.values(), map.values());
        map.clear();
        assertTrue(map.isEmpty());
        assertTrue(map.keySet().isEmpty());
    }

    @Test
    public void removalsAndChangesThroughTheViewsShowInTheMap() {
        ArrayMap<String, Integer> map = new ArrayMap<>();
        map.put("a", 1);
        map.put("b", 2);
        map.put("c", 3);
        Iterator<String> keys = map.keySet().iterator();
        while (keys.hasNext()) {
            if (keys.next().equals("b")) {
                keys.remove();
            }
        }
        // Removing through the iterator must leave the other keys, in the order a then c.
        assertEquals(List.of("a", "c"), List.copyOf(map.keySet()));
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            entry.setValue(entry.getValue() * 10);
        }
        assertEquals(Integer.valueOf(30), map.get("c"));
        Iterator<Map.Entry<String, Integer>> entries = map.entrySet().iterator();
        // After the loop a holds 10 and c holds 30; the first entry is a, so removing it leaves
        // only 30.
        entries.next();
        entries.remove();
        assertEquals(List.of(30), List.copyOf(map.values()));
        assertTrue(map.keySet().remove("c"));
        assertFalse(map.keySet().remove("c"));
        map.put("d", 4);
        // Clearing the values view empties the whole map, including the d just added.
        map.values().clear();
        assertEquals(0, map.size());
    }

    @Test
    public void longSparseArrayKeepsKeysSortedAsItGrows() {
        LongSparseArray<String> array = new LongSparseArray<>();
        assertEquals(14, array.keys.length);
        for (long key = 30; key > 0; key -= 2) {
            array.put(key, "v" + key);
        }
        array.put(5, "five");
        array.put(30, "thirty");
        // The 15 even keys plus 5 make 16 entries, and putting 30 again only overwrites it, while
        // the key array has grown from 14 to 30 slots.
        assertEquals(16, array.size);
        assertEquals(30, array.keys.length);
        for (int i = 1; i < array.size; i++) {
            assertTrue(array.keys[i - 1] < array.keys[i]);
        }
        assertEquals("five", array.get(5, null));
        assertEquals("thirty", array.get(30, null));
        assertNull(array.get(7, null));

        LongSparseArray<String> copy = array.clone();
        copy.put(1, "one");
        assertNull(array.get(1, null));
        assertTrue(array.toString().startsWith("{2=v2, 4=v4, 5=five, 6=v6"));
        // Marking the smallest entry, key 2, as deleted and flagging garbage lets gc compact it
        // away, so 16 becomes 15 and key 4 moves to slot 0.
        array.values[0] = LongSparseArray.DELETED;
        array.garbage = true;
        array.gc();
        assertEquals(15, array.size);
        assertEquals(4, array.keys[0]);
        assertEquals("{}", new LongSparseArray<String>().toString());
    }
}
