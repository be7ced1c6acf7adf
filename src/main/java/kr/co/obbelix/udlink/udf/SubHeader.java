/*
 * Wraps an ItemHeader between a 2-byte reserved field and a 24-byte tail. The array constructor
 * reads reserved from byte 2, the 32-byte item from byte 4 and the tail from byte 40, and keeps
 * nothing from bytes 0, 1 or 36 to 39.
 */
package kr.co.obbelix.udlink.udf;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kr.co.obbelix.udlink.udf.base.UdfBase;

public class SubHeader extends UdfBase {
    byte[] reserved = new byte[2];
    ItemHeader header;
    byte[] tail = new byte[24];

    public SubHeader() {
        header = new ItemHeader();
    }

    /**
     * The buffer accepts at most 64 bytes, and the tail copy needs at least 64, so only a 64-byte
     * array works.
     */
    public SubHeader(byte[] data) {
        ByteBuffer buffer = ByteBuffer.allocate(64);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(data);
        ((Buffer) buffer).flip();
        buffer.get();
        buffer.get();
        System.arraycopy(data, 2, reserved, 0, 2);
        byte[] headerData = new byte[32];
        System.arraycopy(data, 4, headerData, 0, 32);
        header = new ItemHeader(headerData);
        ((Buffer) buffer).position(36);
        buffer.getShort();
        buffer.getShort();
        System.arraycopy(data, 40, tail, 0, tail.length);
    }

}
