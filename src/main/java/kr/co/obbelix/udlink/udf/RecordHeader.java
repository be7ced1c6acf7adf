/*
 * Six-byte header of two flag bytes and two 16-bit offsets, which toBytes writes little-endian in
 * field order. An offsetA of 0x0102 is emitted as 02 01.
 */
package kr.co.obbelix.udlink.udf;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kr.co.obbelix.udlink.udf.base.UdfBase;

public class RecordHeader extends UdfBase {
    public byte flagA;
    public byte flagB;
    public char offsetA;
    public char offsetB;

    public ByteBuffer toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(6);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(flagA);
        buffer.put(flagB);
        buffer.putChar(offsetA);
        buffer.putChar(offsetB);
        ((Buffer) buffer).rewind();
        return buffer;
    }
}
