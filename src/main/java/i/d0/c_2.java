/*
 * Binary search helpers that find which segment of a SegmentedByteString holds a byte position.
 */
package i.d0;

import kotlin.jvm.internal.Intrinsics;

import okio.SegmentedByteString;

public final class c_2 {
    /**
     * Searches the first segment-count directory entries for pos + 1 and turns a miss into its
     * insertion point; with entries 3 and 7, pos 3 looks for 4, misses at insertion point 1 and
     * returns 1.
     */
    public static final int a(SegmentedByteString segment, int pos) {
        Intrinsics.checkNotNullParameter(segment, "$this$segment");
        pos = a(segment.getDirectory$okio(), pos + 1, 0, segment.getSegments$okio().length);
        return pos < 0 ? ~pos : pos;
    }

    /**
     * Searches fromIndex to toIndex - 1 of a sorted array, returning a match's index or
     * -(insertion point) - 1.
     */
    public static final int a(int[] array, int value, int fromIndex, int toIndex) {
        Intrinsics.checkNotNullParameter(array, "$this$binarySearch");
        toIndex--;
        while (fromIndex <= toIndex) {
            int mid = (fromIndex + toIndex) >>> 1;
            int midValue = array[mid];
            if (midValue < value) {
                fromIndex = mid + 1;
            } else if (midValue <= value) {
                return mid;
            } else {
                toIndex = mid - 1;
            }
        }
        return -fromIndex - 1;
    }
}
