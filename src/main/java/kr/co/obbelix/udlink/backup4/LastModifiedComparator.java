/*
 * Orders objects, cast to File, by last-modified time ascending, so older files sort first; a
 * non-File argument throws ClassCastException.
 */
package kr.co.obbelix.udlink.backup4;

import kotlin.comparisons.ComparisonsKt;

import java.io.File;
import java.util.Comparator;

public final class LastModifiedComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T first, T second) {
        return ComparisonsKt.compareValues(Long.valueOf(((File) first).lastModified()), Long.valueOf(((File) second).lastModified()));
    }
}
