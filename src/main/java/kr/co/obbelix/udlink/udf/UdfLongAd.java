package kr.co.obbelix.udlink.udf;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kr.co.obbelix.udlink.udf.base.UdfBase;

/**
 * Fixed 20-byte record. The byte-array constructor and toBytes use the same field order, so a
 * round trip keeps every field.
 */
public class UdfLongAd extends UdfBase {

    public UdfLongAd() {
        shortAd = new UdfShortAd();
    }

    /**
     * This method constructs an UdfLongAd from a little-endian byte array.
     *
     * @param data This is the byte array representing an UdfLongAd structure.
     */
    public UdfLongAd(byte[] data) {
        // Data longer than 20 bytes throws BufferOverflowException. Shorter data makes later reads
        // throw BufferUnderflowException, because flip limits reading to what was put.
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(data);
        ((Buffer) buffer).flip();
        length = buffer.getInt();
        // The char reads give unsigned 16-bit values, 0 to 65535.
        partitionRef = buffer.getChar();
        blockNumber = buffer.getChar();
        sequence = buffer.getChar();
        flags = buffer.get();
        reserved = buffer.get();
        shortAd = new UdfShortAd();
        shortAd.extentLength = buffer.getInt();
        shortAd.extentPosition = buffer.getChar();
        uniqueId = buffer.getChar();
    }

    /**
     * This method converts this structure into a little-endian byte array.
     *
     * @return This object converted to a little-endian byte array.
     */
    public ByteBuffer toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(length);
        buffer.putChar(partitionRef);
        buffer.putChar(blockNumber);
        buffer.putChar(sequence);
        buffer.put(flags);
        buffer.put(reserved);
        // The short descriptor always takes six bytes, at offsets 12 to 17, with uniqueId at 18
        // and 19.
        buffer.put(shortAd.toBytes());
        buffer.putChar(uniqueId);
        ((Buffer) buffer).rewind();
        return buffer;
    }

    /**
     * This is the length of the extent.
     */
    public int length;

    public char blockNumber;

    /**
     * This is the partition reference.
     */
    public char partitionRef;

    public char sequence;

    public byte flags;

    public byte reserved;

    public UdfShortAd shortAd;

    public char uniqueId;
}
