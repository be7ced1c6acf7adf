/*
 * Builds or parses a 512-byte descriptor: tag bytes followed by a 496-byte body of two extent
 * entries and 480 bytes of filler. The int constructor fills both extents from a data offset and
 * calls writeHeader, which encodes the body and stores it into the tag with its checksum. The
 * byte-array constructor only reads back the tag identifier and the two extents. encodeAll joins
 * the tag bytes and the body for output.
 */
package kr.co.obbelix.udlink.udf;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kr.co.obbelix.udlink.udf.base.UdfBase;

public class DiscHeader extends UdfBase {
    DiscData data;

    public DiscHeader(int dataOffset) {
        data = new DiscData();
        location = dataOffset;
        data.header = new UdfDescriptorTag();
        data.header.tagIdentifier = 2;
        data.tableA = new UdfExtentAd();
        data.tableB = new UdfExtentAd();
        // tableA.length becomes dataOffset + 32 and tableB.length becomes dataOffset + 48, both
        // with location2 32768; an offset of 256 gives 288 and 304.
        data.tableA.length = 32 + dataOffset;
        data.tableA.location2 = 32768;
        data.tableB.length = 48 + dataOffset;
        data.tableB.location2 = 32768;
        writeHeader();
    }

    public DiscHeader(byte[] data) {
        this.data = new DiscData();
        // Input longer than 512 bytes makes put throw.
        ByteBuffer buffer = ByteBuffer.allocate(512);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(data);
        ((Buffer) buffer).flip();
        this.data.header = new UdfDescriptorTag();
        // The first little-endian char is the tag identifier, which getFlags returns.
        this.data.header.tagIdentifier = buffer.getChar();

        this.data.tableA = new UdfExtentAd();
        ((Buffer) buffer).position(16);
        this.data.tableA.location2 = buffer.getInt();
        this.data.tableA.length = buffer.getInt();

        this.data.tableB = new UdfExtentAd();
        this.data.tableB.location2 = buffer.getInt();
        this.data.tableB.length = buffer.getInt();

    }


    public void writeHeader() {
        ByteBuffer buffer = encodeBody();
        // The tag covers the 496 body bytes and is given location + 256.
        data.header.setContent(buffer, (char) 496, location + 256);
        data.header.updateChecksum();
    }

    public ByteBuffer encodeBody() {
        ByteBuffer buffer = ByteBuffer.allocate(496);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(data.tableA.toBytes());
        buffer.put(data.tableB.toBytes());
        // body is always 480 bytes, so the 496-byte buffer overflows unless the two extents encode
        // to 16 bytes together.
        buffer.put(data.body, 0, 480);
        ((Buffer) buffer).rewind();
        return buffer;
    }

    public ByteBuffer encodeAll() {
        ByteBuffer buffer = ByteBuffer.allocate(512);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(data.header.toBytes());
        buffer.put(encodeBody());
        ((Buffer) buffer).rewind();
        return buffer;
    }

    public UdfExtentAd getFirstTable() {
        return data.tableA;
    }

    public UdfExtentAd getSecondTable() {
        return data.tableB;
    }

    public char getFlags() {
        return data.header.tagIdentifier;
    }

    class DiscData {
        private UdfDescriptorTag header;
        private UdfExtentAd tableA;
        private UdfExtentAd tableB;
        private byte[] body = new byte[480];
    }

}
