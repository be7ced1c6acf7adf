/*
 * FileEntry builds or parses a descriptor with tag identifier 9, made of a 0x76-byte body behind a
 * tag. The building constructor fills the body and its nested AllocationDescriptor, then calls
 * save so the tag is refreshed from the serialized body. The byte-array constructor reads back
 * only a few fields at fixed offsets. serializeWithTag joins the tag bytes and the body for
 * output.
 */
package kr.co.obbelix.udlink.udf;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kr.co.obbelix.udlink.udf.base.UdfBase;

public class FileEntry extends UdfBase {

    /**
     * This holds every body field in serialize order, with the tag kept separately.
     * allocationLength is never set by the building constructor, so it serializes as 0.
     */
    class FileEntryData{
        public UdfDescriptorTag tag;
        public DiscSession timestamp;
        public int fileType;
        public UdfExtentAd identifier;
        public byte[] reserved = new byte[0x20];
        public int recordedOffset;
        public int lengthInfo;
        public int allocationLength;
        public int extentCount;
        public AllocationDescriptor icb;
    };

    FileEntryData data;

    /**
     * For fileEntry 0x200 and fileCount 0x141, extentCount is 0x200 - 0x40 + 0x141 - 0x101 =
     * 0x200. The ts object is stored as given, not copied.
     */
    public FileEntry(int fileEntry, DiscSession ts, int fileLength, int fileCount) {
        data = new FileEntryData();
        location = fileEntry;
        data.tag = new UdfDescriptorTag();
        data.tag.tagIdentifier = 0x0009;
        data.identifier = new UdfExtentAd();
        data.timestamp = ts;
        data.fileType = 1;
        data.reserved[0] = 0x12;
        data.recordedOffset = 1;
        data.lengthInfo = 0x2e;
        data.extentCount = fileEntry - 0x40 + fileCount - 0x101;
        data.icb = new AllocationDescriptor();
        data.icb.icbTag.kind = 0;
        fillImplementationId(data.icb.icbTag.payload);
        data.icb.icbTag.tag[0] = 0;
        data.icb.icbTag.tag[6] = 0;
        data.icb.extentLength = fileLength;
        data.icb.extentLocation = 1;
        data.icb.flags = 0x200;
        data.icb.strategy = 0x200;
        data.icb.maxEntries = 0x200;
        // This must run after every field is set, because the tag is computed from the serialized
        // body.
        save();
    }

    /**
     * The buffer holds at most 0x86 bytes, so a longer array throws BufferOverflowException. A
     * shorter one throws when a read passes its limit. Only the tag identifier, the four ints at
     * 0x48 and the two ints at 0x78 are recovered.
     */
    public FileEntry(byte[] arrays) {
        data = new FileEntryData();
        ByteBuffer buffer = ByteBuffer.allocate(0x086);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(arrays);
        ((Buffer) buffer).flip();

        data.tag = new UdfDescriptorTag();
        data.tag.tagIdentifier = buffer.getChar();
        ((Buffer) buffer).position(0x48);
        data.recordedOffset = buffer.getInt();
        data.lengthInfo = buffer.getInt();
        data.allocationLength = buffer.getInt();
        data.extentCount = buffer.getInt();
        ((Buffer) buffer).position(0x78);
        data.icb = new AllocationDescriptor();
        data.icb.extentLength = buffer.getInt();
        data.icb.extentLocation = buffer.getInt();
    }

    /**
     * 'v' is char 0x76, the same length that serialize allocates for the body.
     */
    public void save() {
        ByteBuffer buffer = serialize();
        data.tag.update(buffer, 'v', location);
        data.tag.updateChecksum();
    }

    public ByteBuffer serialize() {
        ByteBuffer buffer = ByteBuffer.allocate(0x076);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(data.timestamp.toBytes());
        buffer.putInt(data.fileType);
        buffer.put(data.identifier.toBytes());
        buffer.put(data.reserved, 0, 0x20);
        buffer.putInt(data.recordedOffset);
        buffer.putInt(data.lengthInfo);
        buffer.putInt(data.allocationLength);
        buffer.putInt(data.extentCount);
        // The nested descriptor contributes all 0x2e bytes of its backing array.
        buffer.put(data.icb.serialize().array());

        ((Buffer) buffer).rewind();
        return buffer;
    }

    public ByteBuffer serializeWithTag() {
        // 0x86 leaves 0x10 bytes for the tag ahead of the 0x76-byte body.
        ByteBuffer buffer = ByteBuffer.allocate(0x086);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(data.tag.toBytes());
        buffer.put(serialize());

        ((Buffer) buffer).rewind();
        return buffer;
    }

    public AllocationDescriptor getAllocation() {
        return data.icb;
    }

    public int getSize() {
        return data.lengthInfo;
    }

    public int getOffset() {
        return data.recordedOffset;
    }

    public int getExtentCount() {
        return data.extentCount;
    }

    public char getTagIdentifier() {
        return data.tag.tagIdentifier;
    }
}
