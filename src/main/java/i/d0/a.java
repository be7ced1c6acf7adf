package i.d0;

import g.v.d.i_2;

import i.f_2;

public final class a {
    private static final byte[] a = i.b.a("0123456789abcdef");

    /**
     * Reads the bytes before index {@code newline} as UTF-8, leaving out a CR
     * right before it, and then consumes the line break.
     */
    public static final String a(f_2 readUtf8Line, long newline) {
        long skipCount;
        String line;
        i_2.c(readUtf8Line, "$this$readUtf8Line");
        // The check is only made when the break is not at index 0, so the CR index never goes
        // negative.
        if (newline > 0) {
            long crIndex = newline - 1;
            if (readUtf8Line.d(crIndex) == ((byte) 13)) {
                line = readUtf8Line.e(crIndex);
                // Two bytes are skipped, the CR and the break after it.
                skipCount = 2;
                readUtf8Line.skip(skipCount);
                return line;
            }
        }
        line = readUtf8Line.e(newline);
        skipCount = 1;
        readUtf8Line.skip(skipCount);
        return line;
    }

    public static final byte[] a() {
        return a;
    }
}
