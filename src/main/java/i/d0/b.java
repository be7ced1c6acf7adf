/*
 * Hex and UTF-8 helpers over okio types: a shared lowercase hex digit table, a hex-digit parser, a
 * bulk copy of a ByteString's bytes into a Buffer, and a scanner that walks a UTF-8 byte array one
 * code point at a time. The public a overloads only delegate to the private b overloads. The
 * scanner decodes one-, two-, three- and four-byte sequences itself. It rejects overlong forms,
 * surrogates and code points above U+10FFFF, and it stops early once the caller's code point limit
 * is reached.
 */
package i.d0;

import kotlin.Unit;

import okio.Buffer;
import okio.ByteString;

public final class b {
    /**
     * Lowercase digits indexed by nibble value, so index 10 yields 'a'; the accessor returns this
     * same array, so every caller shares it.
     */
    private static final char[] a = "0123456789abcdef".toCharArray();

    public static final char[] a() {
        return a;
    }

    public static final int a(char c) {
        return b(c);
    }

    public static final int a(byte[] bytes, int codePointLimit) {
        return b(bytes, codePointLimit);
    }

    /**
     * Appends byteCount bytes of the ByteString's backing data, starting at offset, to the end of
     * the buffer.
     */
    public static final void a(ByteString commonWrite, Buffer source, int offset, int byteCount) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(commonWrite, "$this$commonWrite");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(source, "buffer");
        source.write(commonWrite.getData$okio(), offset, byteCount);
    }

    /**
     * Maps one hex digit in either case to its value 0 to 15: '7' gives 55 - 48 = 7, 'c' gives 99
     * - 97 + 10 = 12 and 'C' gives 67 - 65 + 10 = 12; any other char, whitespace included, throws
     * IllegalArgumentException naming the char.
     */
    private static final int b(char digit) {
        int offset;
        int letterValue;
        if ('0' <= digit) {
            if ('9' >= digit) {
                return digit - 48;
            }
        }
        if ('a' <= digit && 'f' >= digit) {
            offset = digit - 97;
            letterValue = 10;
        } else if ('A' > digit || 'F' < digit) {
            StringBuilder stringBuilder = new StringBuilder();
            throw new IllegalArgumentException(stringBuilder.append("Unexpected hex digit: ").append(digit).toString());
        } else {
            offset = digit - 65;
            letterValue = 10;
        }
        return offset + letterValue;
    }

    /**
     * Counts the UTF-16 chars of up to {@code codePointLimit} code points;
     * returns -1 for control characters or malformed input.
     */
    private static final int b(byte[] bytes, int codePointLimit) {
        // index walks the bytes, charCount is the result in UTF-16 units, and codePoints counts
        // the code points accepted so far. The limit is tested before each new code point is
        // counted, so a limit of 0 returns 0 at once for any non-empty array.
        int length = bytes.length;
        int index = 0;
        int charCount = 0;
        int codePoints = 0;
        outer:
        while (index < length) {
            byte first = bytes[index];
            // A non-negative byte is a one-byte ASCII code point; newline and carriage return are
            // accepted, while the other C0 controls and 127 make the result -1.
            if (first >= 0) {
                int nextCodePoints = codePoints + 1;
                // The limit is already reached, so the count so far is returned without judging
                // this code point, and bad bytes past the limit never cause -1; with limit 1 and
                // "ab", 'a' is counted, then 'b' meets this same test in the inner loop and 1 is
                // returned.
                if (codePoints == codePointLimit) {
                    return charCount;
                }
                if (first != 10 && first != 13 && (first >= 0 && 31 >= first || 127 <= first && 159 >= first ? 1 : 0) != 0
                        || first == 65533) {
                    return -1;
                }
                charCount += first < 65536 ? 1 : 2;
                index++;
                // consume the following ASCII bytes in a tight loop
                while (true) {
                    // Commits the code point counted just before; a non-ASCII byte or the end of
                    // the array sends control back to the outer loop with codePoints up to date.
                    codePoints = nextCodePoints;
                    if (index >= length || bytes[index] < 0) {
                        continue outer;
                    }
                    int nextIndex = index + 1;
                    byte ascii = bytes[index];
                    nextCodePoints = codePoints + 1;
                    if (codePoints == codePointLimit) {
                        return charCount;
                    }
                    if (ascii != 10 && ascii != 13 && (ascii >= 0 && 31 >= ascii || 127 <= ascii && 159 >= ascii ? 1 : 0) != 0
                            || ascii == 65533) {
                        return -1;
                    }
                    charCount += ascii < 65536 ? 1 : 2;
                    index = nextIndex;
                }
            }
            int nextCodePoints;
            // Arithmetic shift of the signed byte: lead bytes 0xC0 to 0xDF are -64 to -33, and
            // shifting those right by 5 gives -2, so this selects two-byte sequences.
            if (first >> 5 == -2) {
                int last = index + 1;
                // A sequence cut off by the end of the array is malformed, unless the limit was
                // already reached.
                if (length <= last) {
                    if (codePoints == codePointLimit) {
                        return charCount;
                    }
                    return -1;
                }
                byte b0 = bytes[index];
                byte b1 = bytes[last];
                // A continuation byte must have the bit form 10xxxxxx.
                if (((b1 & 0xc0) == 128 ? 1 : 0) == 0) {
                    if (codePoints == codePointLimit) {
                        return charCount;
                    }
                    return -1;
                }
                // XOR with 0xf80 cancels the sign extension and the 110 and 10 marker bits in one
                // step; for C3 A9, b1 ^ 0xf80 is 0xFFFFF029, b0 << 6 is 0xFFFFF0C0, and their XOR
                // is 0xE9, so the code point is 233.
                int codePoint = b1 ^ 0xf80 ^ b0 << 6;
                // Values below 128 fit in one byte, so this two-byte overlong form is rejected.
                if (codePoint < 128) {
                    if (codePoints == codePointLimit) {
                        return charCount;
                    }
                    return -1;
                }
                nextCodePoints = codePoints + 1;
                if (codePoints == codePointLimit) {
                    return charCount;
                }
                if (codePoint != 10 && codePoint != 13
                        && (codePoint >= 0 && 31 >= codePoint || 127 <= codePoint && 159 >= codePoint ? 1 : 0) != 0
                        || codePoint == 65533) {
                    return -1;
                }
                charCount += codePoint < 65536 ? 1 : 2;
                Unit unit = Unit.INSTANCE;
                index += 2;
            } else if (first >> 4 == -2) {
                int last = index + 2;
                if (length <= last) {
                    if (codePoints == codePointLimit) {
                        return charCount;
                    }
                    return -1;
                }
                byte b0 = bytes[index];
                byte b1 = bytes[index + 1];
                if (((b1 & 0xc0) == 128 ? 1 : 0) == 0) {
                    if (codePoints == codePointLimit) {
                        return charCount;
                    }
                    return -1;
                }
                byte b2 = bytes[last];
                if (((b2 & 0xc0) == 128 ? 1 : 0) == 0) {
                    if (codePoints == codePointLimit) {
                        return charCount;
                    }
                    return -1;
                }
                int codePoint = b2 ^ 0xfffe1f80 ^ b1 << 6 ^ b0 << 12;
                // Below 0x800 the value fits in two bytes, so this three-byte form is overlong.
                if (codePoint < 2048) {
                    if (codePoints == codePointLimit) {
                        return charCount;
                    }
                    return -1;
                }
                // UTF-16 surrogate values U+D800 to U+DFFF are not valid UTF-8 code points.
                if (55296 <= codePoint && 57343 >= codePoint) {
                    if (codePoints == codePointLimit) {
                        return charCount;
                    }
                    return -1;
                }
                nextCodePoints = codePoints + 1;
                if (codePoints == codePointLimit) {
                    return charCount;
                }
                if (codePoint != 10 && codePoint != 13
                        && (codePoint >= 0 && 31 >= codePoint || 127 <= codePoint && 159 >= codePoint ? 1 : 0) != 0
                        || codePoint == 65533) {
                    return -1;
                }
                charCount += codePoint < 65536 ? 1 : 2;
                Unit unit = Unit.INSTANCE;
                index += 3;
            } else {
                // Only lead bytes 0xF0 to 0xF7 pass; a continuation byte 0x80 to 0xBF or a byte
                // 0xF8 to 0xFF in lead position is malformed.
                if (first >> 3 != -2) {
                    if (codePoints == codePointLimit) {
                        return charCount;
                    }
                    return -1;
                }
                int last = index + 3;
                if (length <= last) {
                    if (codePoints == codePointLimit) {
                        return charCount;
                    }
                    return -1;
                }
                byte b0 = bytes[index];
                byte b1 = bytes[index + 1];
                if (((b1 & 0xc0) == 128 ? 1 : 0) == 0) {
                    if (codePoints == codePointLimit) {
                        return charCount;
                    }
                    return -1;
                }
                byte b2 = bytes[index + 2];
                if (((b2 & 0xc0) == 128 ? 1 : 0) == 0) {
                    if (codePoints == codePointLimit) {
                        return charCount;
                    }
                    return -1;
                }
                byte b3 = bytes[last];
                if (((b3 & 0xc0) == 128 ? 1 : 0) == 0) {
                    if (codePoints == codePointLimit) {
                        return charCount;
                    }
                    return -1;
                }
                // Same folding as the shorter forms; the constant 0x381f80 cancels the marker bits
                // of all four bytes together with the sign extension.
                int codePoint = b3 ^ 0x381f80 ^ b2 << 6 ^ b1 << 12 ^ b0 << 18;
                // Values above U+10FFFF are outside Unicode.
                if (codePoint > 1114111) {
                    if (codePoints == codePointLimit) {
                        return charCount;
                    }
                    return -1;
                }
                if (55296 <= codePoint && 57343 >= codePoint) {
                    if (codePoints == codePointLimit) {
                        return charCount;
                    }
                    return -1;
                }
                // A four-byte form of a value below 0x10000 is overlong.
                if (codePoint < 65536) {
                    if (codePoints == codePointLimit) {
                        return charCount;
                    }
                    return -1;
                }
                nextCodePoints = codePoints + 1;
                if (codePoints == codePointLimit) {
                    return charCount;
                }
                if (codePoint != 10 && codePoint != 13
                        && (codePoint >= 0 && 31 >= codePoint || 127 <= codePoint && 159 >= codePoint ? 1 : 0) != 0
                        || codePoint == 65533) {
                    return -1;
                }
                // Every code point that reaches this point is at least 0x10000, so it adds a
                // surrogate pair of 2 chars.
                charCount += codePoint < 65536 ? 1 : 2;
                Unit unit = Unit.INSTANCE;
                index += 4;
            }
            // Commits the multi-byte code point before the next lead byte is decoded.
            codePoints = nextCodePoints;
        }
        // The whole array was scanned within the limit; an empty array gives 0.
        return charCount;
    }
}
