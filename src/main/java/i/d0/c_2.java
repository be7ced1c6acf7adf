package i.d0;

import g.v.d.i_2;

import i.y;

public final class c_2 {
    public static final int a(y segment, int pos) {
        i_2.c(segment, "$this$segment");
        pos = a(segment.n(), pos + 1, 0, segment.o().length);
        return pos < 0 ? ~pos : pos;
    }

    public static final int a(int[] array, int value, int fromIndex, int toIndex) {
        i_2.c(array, "$this$binarySearch");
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
        // A miss always gives a negative result, -(insertion point) - 1; insertion point 2 gives
        // -3, and ~(-3) gives back 2.
        return -fromIndex - 1;
    }
}
