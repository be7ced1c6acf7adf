/*
 * LogicalVolumeDescriptor builds or parses a descriptor with tag identifier 1 and a 0x1f0-byte
 * body behind a tag. The building constructor writes the label with its length in the last byte,
 * fixed domain bytes and two recording strings, then calls save to derive the tag from the body.
 * The byte-array constructor recovers only the tag identifier, the sequence number and the raw
 * volume identifier. getIdentifier decodes that identifier through readDStringFromLastByte.
 */
package kr.co.obbelix.udlink.udf;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kr.co.obbelix.udlink.udf.base.UdfBase;

public class LogicalVolumeDescriptor extends UdfBase {

    /**
     * The fields are declared in the order serialize writes them. Array sizes here must match the
     * lengths passed to put in serialize, or serialization throws.
     */
    class LogicalVolumeDescriptorData {
        public UdfDescriptorTag tag;
        public int sequenceNumber;
        public int volumeNumber;
        public byte[] volumeIdentifier;
        public char charsetFlag;
        public char blockSize;
        public char volumeCount;
        public char volumeIndex;
        public int fileSetNumber;
        public int fileSetCount;
        public byte[] domainIdentifier;
        public DString recordingTime;
        public DString recordingTimeBackup;
        public UdfExtentAd implementationId;
        public UdfExtentAd implementationUse;
        public ItemHeader predecessorIcb;
        public DiscSession fileSetIcb;
        public ItemHeader descriptorIcb;
        public int mapTableLength;
        public char partitionMaps;
        public byte[] tailBytes;
        public byte[] padding;

        public LogicalVolumeDescriptorData() {
            volumeIdentifier = new byte[32];
            domainIdentifier = new byte[128];
            tailBytes = new byte[64];
            padding = new byte[22];
        }
    };

    LogicalVolumeDescriptorData data;

    /**
     * The fileSetIcb object is stored as given, not copied. volumeNumber, mapTableLength,
     * partitionMaps, tailBytes and padding keep their default zeros.
     */
    public LogicalVolumeDescriptor(int location, DiscSession fileSetIcb, String label) {
        data = new LogicalVolumeDescriptorData();

        this.location = location;
        data.tag = new UdfDescriptorTag();
        data.tag.tagIdentifier = 0x0001;
        // The label's encoded length goes in byte 31, the last byte of the 32-byte field, which is
        // where getIdentifier expects it.
        writeUnicodeString(data.volumeIdentifier, label);
        data.volumeIdentifier[31] = getDstringLength(label);
        data.recordingTime = new DString();
        data.recordingTimeBackup = new DString();
        data.predecessorIcb = new ItemHeader();
        data.descriptorIcb = new ItemHeader();
        data.implementationId = new UdfExtentAd();
        data.implementationUse = new UdfExtentAd();
        data.fileSetIcb = fileSetIcb;
        data.sequenceNumber = 1;
        data.charsetFlag = 0x01;
        data.blockSize = 0x01;
        data.volumeCount = 2;
        data.volumeIndex = 2;
        data.fileSetNumber = 1;
        data.fileSetCount = 1;
        // Only these leading bytes and index 127 are set, and every other byte of the 128-byte
        // field stays zero.
        data.domainIdentifier[0] = 0x08;
        data.domainIdentifier[1] = 0x30;
        data.domainIdentifier[2] = 0x43;
        data.domainIdentifier[3] = 0x46;
        data.domainIdentifier[4] = 0x45;
        data.domainIdentifier[5] = 0x39;
        data.domainIdentifier[6] = 0x30;
        data.domainIdentifier[7] = 0x43;
        data.domainIdentifier[8] = 0x42;
        data.domainIdentifier[127] = 0x09;
        data.recordingTime.version = 0;
        data.recordingTimeBackup.version = 0;
        // Both recording strings get version 0 and the same Latin text, so they serialize
        // identically.
        writeLatinString(data.recordingTime.identifier, "OSTA Compressed Unicode");
        writeLatinString(data.recordingTimeBackup.identifier, "OSTA Compressed Unicode");
        data.descriptorIcb.kind = 0;
        fillImplementationId(data.descriptorIcb.payload);
        data.descriptorIcb.tag[0] = 0;
        data.descriptorIcb.tag[6] = 0;

        // This runs last so the tag reflects every field set above.
        save();
    }
    
    /**
     * The buffer caps input at 2048 bytes. System.arraycopy reads straight from the array and
     * needs at least 0x38 bytes.
     */
    public LogicalVolumeDescriptor(byte[] arrays) {
        data = new LogicalVolumeDescriptorData();

        ByteBuffer buffer = ByteBuffer.allocate(2048);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(arrays);
        ((Buffer) buffer).flip();

        data.tag = new UdfDescriptorTag();
        data.tag.tagIdentifier = buffer.getChar();
        ((Buffer) buffer).position(0x010);
        data.sequenceNumber = buffer.getInt();
        // Offset 0x18 is 0x10 plus the two 4-byte ints that come before volumeIdentifier in
        // serialize.
        System.arraycopy(arrays, 0x018, data.volumeIdentifier, 0, 32);
    }
    
    public void save() {
        ByteBuffer buffer = serialize();
        // The length passed to the tag matches the 0x1f0-byte buffer that serialize allocates.
        data.tag.update(buffer, (char) 0x1f0, location);
        data.tag.updateChecksum();
    }
    
    public ByteBuffer serialize() {
        // Anything the fields do not fill stays zero. If the nested toBytes results grow past the
        // space left, put throws BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocate(0x1f0);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        
        buffer.putInt(data.sequenceNumber);
        buffer.putInt(data.volumeNumber);
        buffer.put(data.volumeIdentifier, 0, 32);
        buffer.putChar(data.charsetFlag);
        buffer.putChar(data.blockSize);
        buffer.putChar(data.volumeCount);
        buffer.putChar(data.volumeIndex);
        buffer.putInt(data.fileSetNumber);
        buffer.putInt(data.fileSetCount);
        buffer.put(data.domainIdentifier, 0, 128);
        buffer.put(data.recordingTime.serialize());
        buffer.put(data.recordingTimeBackup.serialize());
        buffer.put(data.implementationId.toBytes());
        buffer.put(data.implementationUse.toBytes());
        buffer.put(data.predecessorIcb.toBytes());
        buffer.put(data.fileSetIcb.toBytes());
        buffer.put(data.descriptorIcb.toBytes());
        buffer.put(data.tailBytes, 0, 64);
        buffer.putInt(data.mapTableLength);
        buffer.putChar(data.partitionMaps);
        buffer.put(data.padding, 0, 22);
        
        ((Buffer) buffer).rewind();
        return buffer;
    }
    
    public ByteBuffer serializeWithTag() {
        // 512 is 0x10 bytes of tag plus the 0x1f0-byte body.
        ByteBuffer buffer = ByteBuffer.allocate(512);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        
        buffer.put(data.tag.toBytes());
        buffer.put(serialize());
        
        ((Buffer) buffer).rewind();
        return buffer;
    }
    
    public int getSequenceNumber() {
        return data.sequenceNumber;
    }
    
    public String getIdentifier() {
        return readDStringFromLastByte(data.volumeIdentifier);
    }
}
