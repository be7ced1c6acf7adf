/*
 * Parses an entry record at a given offset inside a shared buffer into public fields: a type byte,
 * an 8-byte id and an 8-byte date, a flag byte, a 4-byte size and a name whose length comes from a
 * single byte.
 */
package kr.co.obbelix.udlink.f.format;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class EntryHeader {
    public byte type;
    public byte[] idBytes = new byte[8];
    public byte[] dateBytes = new byte[8];
    public byte flagB;
    public byte[] sizeBytes = new byte[4];
    public byte nameLength;
    public byte[] name;


    public EntryHeader(ByteBuffer buffer, int offset) {
        ((Buffer) buffer).position(offset);

        type = buffer.get();
        buffer.get();

        buffer.get(idBytes);
        buffer.get(dateBytes);
        new RecordDate(buffer);

        ((Buffer) buffer).position(offset + 25);
        flagB = buffer.get();
        buffer.get();
        buffer.get();
        buffer.get(sizeBytes);
        nameLength = buffer.get();
        // Masking treats the length as unsigned, so 0xC8 gives a 200-byte name rather than a
        // negative array size.
        name = new byte[nameLength & 0xFF];
        buffer.get(name);
    }
}
