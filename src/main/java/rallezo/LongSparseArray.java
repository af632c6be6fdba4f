/*
 * Maps long keys to values using two parallel arrays kept sorted by key, searched by binary search
 * over the first size slots. A slot holding DELETED counts as absent, and garbage marks that such
 * slots may exist. gc closes those gaps in place. put reuses a DELETED slot when it sits at the
 * insertion point, compacts before growing, and grows to sizes taken from (2^n - 12) / 8.
 */
package rallezo;

import java.util.Arrays;

public final class LongSparseArray<E> implements Cloneable {
    /**
     * A unique sentinel, compared by identity, marks an emptied slot without shifting the arrays.
     */
    public static final Object DELETED = new Object();
    public boolean garbage;
    public long[] keys;
    public int size;
    public Object[] values;

    public LongSparseArray() {
        this.garbage = false;
        // Rounds the default 80 bytes (10 entries) up to an ideal allocation size.
        int i = 4;
        int i2;
        while (true) {
            i2 = 80;
            if (i >= 32) {
                break;
            }
            i2 = (1 << i) - 12;
            if (80 <= i2) {
                break;
            }
            i++;
        }
        // The loop stops at 2^7 - 12 = 116 bytes, so 116 / 8 = 14 slots are allocated.
        int i5 = i2 / 8;
        this.keys = new long[i5];
        this.values = new Object[i5];
    }

    @Override
    public final LongSparseArray<E> clone() {
        try {
            LongSparseArray<E> longSparseArray = (LongSparseArray) super.clone();
            // The arrays are copied so puts on the clone do not touch this instance; the stored
            // values themselves are shared.
            longSparseArray.keys = (long[]) this.keys.clone();
            longSparseArray.values = (Object[]) this.values.clone();
            return longSparseArray;
        } catch (CloneNotSupportedException e) {
            // Cannot occur, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    public final Object get(long j, Long l) {
        // Only slots below size are searched; keys there must stay in ascending order.
        int index = Arrays.binarySearch(this.keys, 0, this.size, j);
        if (index >= 0) {
            Object obj = this.values[index];
            // A DELETED slot returns the caller's default, just like a missing key.
            return obj != DELETED ? obj : l;
        }
        return l;
    }

    /**
     * Moves live entries forward while keeping their order, and nulls vacated value slots so they
     * can be collected; stale keys beyond the new size are ignored.
     */
    public final void gc() {
        int i = this.size;
        long[] jArr = this.keys;
        Object[] objArr = this.values;
        int i2 = 0;
        for (int i3 = 0; i3 < i; i3++) {
            Object obj = objArr[i3];
            if (obj != DELETED) {
                if (i3 != i2) {
                    jArr[i2] = jArr[i3];
                    objArr[i2] = obj;
                    objArr[i3] = null;
                }
                i2++;
            }
        }
        this.garbage = false;
        this.size = i2;
    }

    public final void put(long j, E e) {
        int index = Arrays.binarySearch(this.keys, 0, this.size, j);
        if (index >= 0) {
            this.values[index] = e;
            return;
        }
        // A negative search result encodes the insertion point as ~index.
        int i2 = ~index;
        int i3 = this.size;
        if (i2 < i3) {
            Object[] objArr = this.values;
            // The slot at the insertion point lies between a smaller and a larger key, so writing
            // j there keeps the keys sorted without shifting anything.
            if (objArr[i2] == DELETED) {
                this.keys[i2] = j;
                objArr[i2] = e;
                return;
            }
        }
        // Compacting may free enough room to avoid growing; slots move, so the insertion point is
        // searched again.
        if (this.garbage && i3 >= this.keys.length) {
            gc();
            i2 = ~Arrays.binarySearch(this.keys, 0, this.size, j);
        }
        int i4 = this.size;
        if (i4 >= this.keys.length) {
            // Growing from a full 14 slots: 15 * 8 = 120 bytes, the first 2^n - 12 at or above it
            // is 244, and 244 / 8 = 30 slots.
            int i5 = i4 + 1;
            int i6 = i5 * 8;
            for (int i7 = 4; i7 < 32; i7++) {
                int i8 = (1 << i7) - 12;
                if (i6 <= i8) {
                    i6 = i8;
                    break;
                }
            }
            int i9 = i6 / 8;
            long[] jArr = new long[i9];
            Object[] objArr2 = new Object[i9];
            long[] jArr2 = this.keys;
            System.arraycopy(jArr2, 0, jArr, 0, jArr2.length);
            Object[] objArr3 = this.values;
            System.arraycopy(objArr3, 0, objArr2, 0, objArr3.length);
            this.keys = jArr;
            this.values = objArr2;
        }
        int i10 = this.size;
        int i11 = i10 - i2;
        // Shifts the tail right by one to open the slot at the insertion point.
        if (i11 != 0) {
            long[] jArr3 = this.keys;
            int i12 = i2 + 1;
            System.arraycopy(jArr3, i2, jArr3, i12, i11);
            Object[] objArr4 = this.values;
            System.arraycopy(objArr4, i2, objArr4, i12, this.size - i2);
        }
        this.keys[i2] = j;
        this.values[i2] = e;
        this.size++;
    }

    @Override
    public final String toString() {
        // Compacting first keeps DELETED slots out of the text and makes size the live count.
        if (this.garbage) {
            gc();
        }
        int i = this.size;
        if (i <= 0) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder(i * 28);
        sb.append('{');
        for (int i2 = 0; i2 < this.size; i2++) {
            if (i2 > 0) {
                sb.append(", ");
            }
            if (this.garbage) {
                gc();
            }
            sb.append(this.keys[i2]);
            sb.append('=');
            if (this.garbage) {
                gc();
            }
            Object obj = this.values[i2];
            if (obj != this) {
                sb.append(obj);
            } else {
                // Prevents endless recursion when the array holds itself as a value.
                sb.append("(this Map)");
            }
        }
        sb.append('}');
        return sb.toString();
    }
}
