/*
 * TerminatingDescriptor carries tag identifier 8 and a body of 0x1f0 zero bytes. The building
 * constructor calls save to derive the tag from that body. Parsing recovers only the tag
 * identifier.
 */
package kr.co.obbelix.udlink.udf;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kr.co.obbelix.udlink.udf.base.UdfBase;

public class TerminatingDescriptor extends UdfBase {

    class TerminatingDescriptorData {
        public UdfDescriptorTag tag;
        public byte[] payload;

        public TerminatingDescriptorData() {
            // The payload stays all zero, so the body content never varies.
            payload = new byte[0x1f0];
        }
    };

    TerminatingDescriptorData data;

    public TerminatingDescriptor(int location) {
        data = new TerminatingDescriptorData();
        this.location = location;
        data.tag = new UdfDescriptorTag();
        data.tag.tagIdentifier = 0x0008;
        save();
    }
    
    /**
     * Input longer than 2048 bytes throws BufferOverflowException, and only the first two bytes
     * are interpreted.
     */
    public TerminatingDescriptor(byte[] arrays) {
        data = new TerminatingDescriptorData();

        ByteBuffer buffer = ByteBuffer.allocate(2048);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(arrays);
        ((Buffer) buffer).flip();

        data.tag = new UdfDescriptorTag();
        data.tag.tagIdentifier = buffer.getChar();
    }
    
    public void save() {
        ByteBuffer buffer = serialize();
        // The length handed to the tag matches the 0x1f0-byte payload.
        data.tag.update(buffer, (char) 0x1f0, location);
        data.tag.updateChecksum();
    }

    public ByteBuffer serialize() {
        ByteBuffer buffer = ByteBuffer.allocate(0x1f0);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(data.payload);

        ((Buffer) buffer).rewind();
        return buffer;
    }

    public ByteBuffer serializeWithTag() {
        // 512 covers 0x10 bytes of tag plus the payload. The payload is written directly, giving
        // the same bytes that serialize would.
        ByteBuffer buffer = ByteBuffer.allocate(512);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        
        buffer.put(data.tag.toBytes());
        buffer.put(data.payload, 0, 0x1f0);
        
        ((Buffer) buffer).rewind();
        return buffer;
    }
}
