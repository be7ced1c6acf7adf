package kr.co.obbelix.udlink.udf;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 16-byte descriptor tag that opens every UDF descriptor (ECMA-167 3/7.2): identifier,
 * version, checksum, serial number, CRC and CRC length of the body, and the tag's own location.
 */
public class UdfDescriptorTag {
    public char tagIdentifier;
    public char descriptorVersion = 3;
    public byte tagChecksum;
    public char tagSerialNumber;
    public char descriptorCrc;
    public char descriptorCrcLength;
    public int tagLocation;

    /**
     * Takes the CRC (CRC-ITU, x^16 + x^12 + x^5 + 1, initial 0) of the first length bytes of body,
     * and records length and location. The body's position is left as it was.
     */
    public void write(ByteBuffer body, char length, int location) {
        int crc = 0;
        int count = Math.min(length, body.limit());
        for (int i = 0; i < count; i++) {
            crc ^= (body.get(i) & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        descriptorCrc = (char) (crc & 0xffff);
        descriptorCrcLength = length;
        tagLocation = location;
    }

    public void setContent(ByteBuffer body, char length, int location) {
        write(body, length, location);
    }

    public void update(ByteBuffer body, char length, int location) {
        write(body, length, location);
    }

    /**
     * The tag checksum is the sum, modulo 256, of tag bytes 0-3 and 5-15.
     */
    public void finish() {
        tagChecksum = 0;
        byte[] bytes = toBytes().array();
        int sum = 0;
        for (int i = 0; i < 16; i++) {
            if (i != 4) {
                sum += bytes[i] & 0xff;
            }
        }
        tagChecksum = (byte) sum;
    }

    public void updateChecksum() {
        finish();
    }

    public ByteBuffer toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putChar(tagIdentifier);
        buffer.putChar(descriptorVersion);
        buffer.put(tagChecksum);
        buffer.put((byte) 0);
        buffer.putChar(tagSerialNumber);
        buffer.putChar(descriptorCrc);
        buffer.putChar(descriptorCrcLength);
        buffer.putInt(tagLocation);
        ((Buffer) buffer).rewind();
        return buffer;
    }

    public ByteBuffer serialize() {
        return toBytes();
    }
}
