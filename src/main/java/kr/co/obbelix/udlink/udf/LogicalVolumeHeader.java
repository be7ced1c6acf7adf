/*
 * LogicalVolumeHeader builds or parses a descriptor with tag identifier 5 and a 0x1f0-byte body
 * behind a tag. The building constructor fills two ItemHeaders and several counters, deriving
 * volumeIndex from its three arguments, and then calls save to refresh the tag. The byte-array
 * constructor recovers the tag identifier, the sequence number and the two ints at 0x0bc.
 */
package kr.co.obbelix.udlink.udf;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kr.co.obbelix.udlink.udf.base.UdfBase;

public class LogicalVolumeHeader extends UdfBase {

    /**
     * The fields are declared in serialize order. The three byte arrays stay all zero unless
     * changed elsewhere.
     */
    class LogicalVolumeHeaderData {
        private UdfDescriptorTag tag;
        private int sequenceNumber;
        private char charsetFlag;
        private char reserved;
        private ItemHeader volumeIdentifier;
        private byte[] descriptorList = new byte[128];
        private int blockSize;
        private int volumeCount;
        private int volumeIndex;
        private ItemHeader logicalIdentifier;
        private byte[] auxiliaryData = new byte[128];
        private byte[] tailData = new byte[156];
    };

    LogicalVolumeHeaderData data;

    /**
     * For firstLogicalVolumeHeader 0x300, diskSize 0x10 and sessionOffset 0x20, volumeIndex is
     * 0x300 - 0x10 - 2 + 0x20 - 0x101 = 0x20D.
     */
    public LogicalVolumeHeader(int firstLogicalVolumeHeader, int sessionOffset, int diskSize) {
        data = new LogicalVolumeHeaderData();
        location = firstLogicalVolumeHeader;
        data.tag = new UdfDescriptorTag();
        data.tag.tagIdentifier = 0x0005;
        data.volumeIdentifier = new ItemHeader();
        data.logicalIdentifier = new ItemHeader();
        data.sequenceNumber = 0x03;
        data.charsetFlag = 0x01;
        data.reserved = 0;

        data.volumeIdentifier.kind = 0;
        // The payload gets a fixed Latin string, and only the first three tag bytes are cleared.
        writeLatinString(data.volumeIdentifier.payload, "+NSR03");
        data.volumeIdentifier.tag[0] = 0x0;
        data.volumeIdentifier.tag[1] = 0x0;
        data.volumeIdentifier.tag[2] = 0x0;
        data.blockSize = 1;
        data.volumeCount = 0x101;
        data.volumeIndex = firstLogicalVolumeHeader - diskSize - 2 + sessionOffset - 0x101;

        data.logicalIdentifier.kind = 0;
        fillImplementationId(data.logicalIdentifier.payload);
        data.logicalIdentifier.tag[0] = 0;
        data.logicalIdentifier.tag[6] = 0;

        // This must follow every assignment above, because the tag is computed from the serialized
        // body.
        save();
    }

    /**
     * Input longer than 2048 bytes overflows the buffer. Input too short to reach 0x0bc + 8 throws
     * on read.
     */
    public LogicalVolumeHeader(byte[] arrays) {
        data = new LogicalVolumeHeaderData();

        ByteBuffer buffer = ByteBuffer.allocate(2048);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(arrays);
        ((Buffer) buffer).flip();

        data.tag = new UdfDescriptorTag();
        data.tag.tagIdentifier = buffer.getChar();
        ((Buffer) buffer).position(0x010);
        data.sequenceNumber = buffer.getInt();
        ((Buffer) buffer).position(0x0bc);
        data.volumeCount = buffer.getInt();
        data.volumeIndex = buffer.getInt();
    }

    public void save() {
        ByteBuffer buffer = serialize();
        // The length given to the tag equals serialize's 0x1f0 buffer.
        data.tag.update(buffer, (char) 0x1f0, location);
        data.tag.updateChecksum();
    }

    public ByteBuffer serialize() {
        ByteBuffer buffer = ByteBuffer.allocate(0x1f0);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.putInt(data.sequenceNumber);
        buffer.putChar(data.charsetFlag);
        buffer.putChar(data.reserved);
        buffer.put(data.volumeIdentifier.toBytes());
        buffer.put(data.descriptorList, 0, 128);
        buffer.putInt(data.blockSize);
        buffer.putInt(data.volumeCount);
        buffer.putInt(data.volumeIndex);
        buffer.put(data.logicalIdentifier.toBytes());
        buffer.put(data.auxiliaryData, 0, 128);
        buffer.put(data.tailData, 0, 156);

        ((Buffer) buffer).rewind();
        return buffer;
    }

    public ByteBuffer serializeWithTag() {
        ByteBuffer buffer = ByteBuffer.allocate(512);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(data.tag.toBytes());
        buffer.put(serialize());

        ((Buffer) buffer).rewind();
        return buffer;
    }

    public int getIndex() {
        return data.volumeIndex;
    }

    /**
     * This returns volumeCount, which is 0x101 after building or the value read at 0x0bc after
     * parsing.
     */
    public int getBlockSize() {
        return data.volumeCount;
    }

    public int getSequence() {
        return data.sequenceNumber;
    }
}
