/*
 * Static helper that decodes one int from a byte array; readValue only delegates to readInt.
 */
package kr.co.obbelix.udlink.f.format;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteReader {
    public static int readValue(byte[] bytes) {
        return readInt(bytes);
    }


    /**
     * Reads the int stored in bytes 4 to 7.
     */
    public static int readInt(byte[] bytes) {
        // A new ByteBuffer is big-endian, so bytes 4 to 7 of 00 00 01 00 decode to 256. Arrays
        // shorter than 8 bytes make put throw.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.put(bytes, 4, 4);
        ((Buffer) buffer).flip();
        return buffer.getInt();
    }
}
