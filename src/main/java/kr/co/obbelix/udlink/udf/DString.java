/*
 * DString holds a one-byte version followed by a 63-byte identifier, serialized as a single
 * 64-byte little-endian block.
 */
package kr.co.obbelix.udlink.udf;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kr.co.obbelix.udlink.udf.base.UdfBase;

public class DString extends UdfBase {
    public byte version;
    public byte[] identifier;

    public DString() {
        identifier = new byte[63];
    }

    public ByteBuffer serialize() {
        // One version byte plus 63 identifier bytes fill 0x40 exactly. put(identifier, 0, 63)
        // throws if identifier has been replaced by an array shorter than 63.
        ByteBuffer buffer = ByteBuffer.allocate(0x40);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(version);
        buffer.put(identifier, 0, 63);

        ((Buffer) buffer).rewind();
        return buffer;
    }
}
