package i.d0;

import kotlin.jvm.internal.Intrinsics;

import okio.Buffer;

public final class a {
    private static final byte[] a = "0123456789abcdef".getBytes(java.nio.charset.StandardCharsets.UTF_8);

    /**
     * Reads the bytes before index {@code newline} as UTF-8, leaving out a CR
     * right before it, and then consumes the line break.
     */
    public static final String a(Buffer readUtf8Line, long newline) throws java.io.EOFException {
        long skipCount;
        String line;
        Intrinsics.checkNotNullParameter(readUtf8Line, "$this$readUtf8Line");
        // The check is only made when the break is not at index 0, so the CR index never goes
        // negative.
        if (newline > 0) {
            long crIndex = newline - 1;
            if (readUtf8Line.getByte(crIndex) == ((byte) 13)) {
                line = readUtf8Line.readUtf8(crIndex);
                // Two bytes are skipped, the CR and the break after it.
                skipCount = 2;
                readUtf8Line.skip(skipCount);
                return line;
            }
        }
        line = readUtf8Line.readUtf8(newline);
        skipCount = 1;
        readUtf8Line.skip(skipCount);
        return line;
    }

    public static final byte[] a() {
        return a;
    }
}
