/*
 * Decodes a volume header from a byte array: version, a 5-byte code and mode at the start, a
 * 32-byte title at 40, and an EntryHeader at 156. A trailer byte sits at a position taken from
 * byte 188.
 */
package kr.co.obbelix.udlink.f.format;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VolumeHeader {

    public byte version;
    public byte[] code = new byte[5];
    public byte mode;

    public byte[] title = new byte[32];
    public EntryHeader entry;
    public byte trailer;

    public VolumeHeader(byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(data.length);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.put(data);
        ((Buffer) b).flip();
        version = b.get();
        b.get(code);
        mode = b.get();

        ((Buffer) b).position(40);
        b.get(title);
        ((Buffer) b).position(188);
        // Read before the entry is parsed, because EntryHeader moves the shared buffer's position.
        int nextSessionFlagOffset = b.get() & 0xFF;
        entry = new EntryHeader(b, 156);
        ((Buffer) b).position(880 + nextSessionFlagOffset);
        trailer = b.get();
    }




}
