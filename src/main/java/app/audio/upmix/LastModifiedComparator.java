/*
 * Orders File objects newest first by comparing the second argument's lastModified time with the
 * first's.
 */
package app.audio.upmix;

import java.io.File;
import java.util.Comparator;


public final class LastModifiedComparator<T> implements Comparator {
    public int compare(final Object o, final Object o2) {
        return Long.compare(((File)o2).lastModified(), ((File)o).lastModified());
    }
}
