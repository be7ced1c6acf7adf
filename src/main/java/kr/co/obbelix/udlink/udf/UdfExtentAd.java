package kr.co.obbelix.udlink.udf;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kr.co.obbelix.udlink.udf.base.UdfBase;

/**
 * Eight-byte extent record made of two little-endian ints, location2 first and length second.
 */
public class UdfExtentAd extends UdfBase {

    /**
     * The number of bytes in the reference extent.
     */
    public int length;

    /**
     * This is the disk sector of the extent.
     */
    public int location2;

    /**
     * This method converts this structure into a little-endian byte array.
     *
     * @return This object converted to a little-endian byte array.
     */
    public ByteBuffer toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(location2);
        buffer.putInt(length);
        ((Buffer) buffer).rewind();
        return buffer;
    }
}
