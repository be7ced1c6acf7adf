/*
 * UnallocatedSpaceDescriptor holds tag identifier 7 and an 8-byte body of two ints, fileCount and
 * flagsValue. The building constructor sets fileCount to 5 and calls save to derive the tag.
 * Parsing recovers the tag identifier and fileCount.
 */
package kr.co.obbelix.udlink.udf;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kr.co.obbelix.udlink.udf.base.UdfBase;

public class UnallocatedSpaceDescriptor extends UdfBase {

    class UnallocatedSpaceDescriptorData {
        public UdfDescriptorTag tag;
        public int fileCount;
        public int flagsValue;
        public UdfExtentAd spaceRecord;
    }

    UnallocatedSpaceDescriptorData data;

    /**
     * spaceRecord is created here but is not part of serialize, so it has no effect on the bytes
     * produced.
     */
    public UnallocatedSpaceDescriptor(int location) {
        data = new UnallocatedSpaceDescriptorData();
        this.location = location;
        data.tag = new UdfDescriptorTag();
        data.tag.tagIdentifier = 0x0007;
        data.spaceRecord = new UdfExtentAd();
        data.fileCount = 5;
        data.flagsValue = 0;
        save();
    }
    
    /**
     * Only the tag identifier and the int at 0x10, the first body field after the tag, are read
     * back.
     */
    public UnallocatedSpaceDescriptor(byte[] arrays) {
        data = new UnallocatedSpaceDescriptorData();

        ByteBuffer buffer = ByteBuffer.allocate(2048);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(arrays);
        ((Buffer) buffer).flip();

        data.tag = new UdfDescriptorTag();
        data.tag.tagIdentifier = buffer.getChar();
        ((Buffer) buffer).position(0x010);
        data.fileCount = buffer.getInt();
    }
    
    public void save() {
        ByteBuffer buffer = serialize();
        // Length 8 matches the two 4-byte ints written by serialize.
        data.tag.update(buffer, (char) 8, location);
        data.tag.updateChecksum();
    }
    
    public ByteBuffer serialize() {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.putInt(data.fileCount);
        buffer.putInt(data.flagsValue);

        ((Buffer) buffer).rewind();
        return buffer;
    }
    
    public ByteBuffer serializeWithTag() {
        // 24 bytes covers 0x10 bytes of tag plus the 8-byte body.
        ByteBuffer buffer = ByteBuffer.allocate(24);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        
        buffer.put(data.tag.toBytes());
        buffer.put(serialize());
        
        ((Buffer) buffer).rewind();
        return buffer;
    }
    
    public int getCount() {
        return data.fileCount;
    }
}
