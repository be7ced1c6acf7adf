/*
 * Decodes a session header from a byte array. It reads the version at byte 0, a 32-byte key at 40
 * and a 32-byte iv at 88, then parses an EntryHeader at offset 156 of the same little-endian
 * buffer.
 */
package kr.co.obbelix.udlink.f.format;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SessionHeader {

    public byte version;
    public byte[] key = new byte[32];
    public byte[] iv = new byte[32];

    public EntryHeader entry;

    public SessionHeader(byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(data.length);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.put(data);
        ((Buffer) b).flip();
        version = b.get();
        ((Buffer) b).position(40);
        b.get(key);
        ((Buffer) b).position(88);
        b.get(iv);
        entry = new EntryHeader(b, 156);
    }
}
