package app.audio.upmix;

import java.io.File;
import java.util.Comparator;

import util.AndroidUtils;

public final class LastModifiedComparator<T> implements Comparator {
    public int compare(final Object o, final Object o2) {
        return AndroidUtils.compareValues(((File)o2).lastModified(), ((File)o).lastModified());
    }
}
