/*
 * AllocationDescriptor packs an ItemHeader followed by five fixed fields into one little-endian
 * 0x2e-byte record. FileEntry embeds it by copying the whole backing array of serialize(), so the
 * buffer's capacity sets the record length.
 */
package kr.co.obbelix.udlink.udf;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kr.co.obbelix.udlink.udf.base.UdfBase;

public class AllocationDescriptor extends UdfBase {

    public ItemHeader icbTag;

    public int extentLength;
    public int extentLocation;
    public char flags;
    public char strategy;
    public char maxEntries;

    public AllocationDescriptor() {
        icbTag = new ItemHeader();
    }

    /**
     * The header bytes come first, then 14 bytes of fields: two 4-byte ints and three 2-byte
     * chars. Any capacity left after the written bytes stays zero. Rewinding returns the position
     * to 0 and keeps the limit at the full 0x2e.
     */
    public ByteBuffer serialize() {
        ByteBuffer buffer = ByteBuffer.allocate(0x2e);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(icbTag.toBytes());
        buffer.putInt(extentLength);
        buffer.putInt(extentLocation);
        buffer.putChar(flags);
        buffer.putChar(strategy);
        buffer.putChar(maxEntries);

        ((Buffer) buffer).rewind();
        return buffer;
    }
}
