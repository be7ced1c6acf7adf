/*
 * Holds a 32-byte item made of a kind byte, 23 payload bytes and an 8-byte tag. The array
 * constructor copies them from offsets 0, 1 and 24, and toBytes writes them back in that order, so
 * the two round-trip. Input shorter than 32 bytes throws.
 */
package kr.co.obbelix.udlink.udf;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kr.co.obbelix.udlink.udf.base.UdfBase;

public class ItemHeader extends UdfBase {
    public byte kind;
    public byte[] payload = new byte[23];
    public byte[] tag = new byte[8];

    public ItemHeader() {
    }

    public ItemHeader(byte[] data) {
        kind = data[0];
        System.arraycopy(data, 1, payload, 0, payload.length);
        System.arraycopy(data, 24, tag, 0, tag.length);
    }

    public ByteBuffer toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(32);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(kind);
        buffer.put(payload, 0, 23);
        buffer.put(tag, 0, 8);
        ((Buffer) buffer).rewind();
        return buffer;
    }

}
