/*
 * Encodes and decodes a variable-length file identifier record: a descriptor tag prefix, then a
 * body of id, type, name length, a 16-byte allocation block, an offset short and a name. The
 * building constructor derives recordSize from the name and calls write, which encodes the body
 * into the tag with a checksum. encodeWithPrefix then emits tag plus body. The parsing constructor
 * reads the same fields back, and getName decodes the stored name.
 */
package kr.co.obbelix.udlink.udf;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kr.co.obbelix.udlink.udf.base.UdfBase;

public class FileEntryPacket extends UdfBase {
    /**
     * Size of the tag prefix. The parsed body starts here, and getTotalSize adds it to recordSize.
     */
    private char prefixLength = 16;
    /**
     * Body length used for encoding. The value 24 is kept when hasNext is true, which fits the 22
     * fixed bytes plus the two zero bytes written for type 10.
     */
    private char recordSize = 24;
    FileEntryData data;

    public FileEntryPacket(int dataOffset, String name, int entryCount,
                           long dataBlocks, boolean hasOffset, boolean hasNext) {
        data = new FileEntryData();
        location = dataOffset;
        data.header = new UdfDescriptorTag();
        data.header.tagIdentifier = 0x0101;
        data.info = new UdfAllocationBlock();
        data.id = 1;
        // With hasNext the record is type 10, its name bytes are not encoded, and nameLength
        // remains 0.
        if (hasNext) {
            data.type = 10;
            if (name.equals("")) {
                data.nameLength = 0;
            }
        } else {
            data.type = (byte) (hasOffset ? 0 : 2);
            // The length counts the leading 0x10 byte plus two bytes per char, so "ab" gives 5.
            // Beyond 127 characters the byte cast wraps.
            data.nameLength = (byte) (1 + 2 * name.length());
        }
        data.info.allocationType = 2048;
        data.info.shortAd.extentLength = entryCount;
        data.info.shortAd.extentPosition = 0;
        data.info.allocationCount = (int) dataBlocks;
        // The default 210-byte name buffer is replaced when the name plus three spare bytes would
        // not fit; a 105-char name needs 214.
        if (1 + 2 * name.length() + 3 > data.nameBytes.length) {
            data.nameBytes = new byte[1 + 2 * name.length() + 3];
        }
        data.nameBytes[0] = 0x10;
        // name is stored as big-endian UTF-16 after the leading 0x10 byte
        for (int i = 0; i < name.length(); i++) {
            ByteBuffer buffer = ByteBuffer.allocate(2);
            buffer.order(ByteOrder.BIG_ENDIAN);
            buffer.putChar(name.charAt(i));
            ((Buffer) buffer).rewind();
            byte[] nameBytes = buffer.array();
            for (int j = 0; j < 2; j++) {
                data.nameBytes[1 + i * 2 + j] = nameBytes[j];
            }
        }
        if (!hasNext) {
            // record length padded to a multiple of 4
            int length = 38 + (1 + 2 * name.length());
            length += (4 - (length % 4)) % 4;
            recordSize = (char) (length - prefixLength);
        }
        // The tag is filled at construction, so later changes to data need another write.
        this.write();
    }

    /**
     * Reads the layout that encodeRecord writes: id at 16, type at 18, nameLength at 19, the
     * allocation block at 20 to 35, the offset at 36, and the name at 38 plus the offset. Input
     * shorter than 38 bytes throws.
     */
    public FileEntryPacket(byte[] data) {
        this.data = new FileEntryData();
        ByteBuffer buffer = ByteBuffer.allocate(data.length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(data);
        ((Buffer) buffer).flip();

        this.data.header = new UdfDescriptorTag();
        this.data.header.tagIdentifier = buffer.getChar();
        ((Buffer) buffer).position(prefixLength);

        this.data.id = buffer.getShort();
        this.data.type = buffer.get();
        this.data.nameLength = buffer.get();

        byte[] infoBytes = new byte[16];
        System.arraycopy(data, 20, infoBytes, 0, 16);
        this.data.info = new UdfAllocationBlock(infoBytes);

        ((Buffer) buffer).position(36);
        this.data.offset = buffer.getShort();
        // A negative offset is clamped to 0, so the name never starts before byte 38.
        if (this.data.offset < 0) {
            this.data.offset = 0;
        }
        // Lengths up to 210 reuse the default buffer; larger ones get an exactly sized array.
        if (getNameLength() > 210) {
            this.data.nameBytes = new byte[getNameLength()];
        }
        int nameStart = 38 + this.data.offset;
        // Copies only what the input holds. With 60 bytes, offset 0 and nameLength 30, 22 bytes
        // are copied and the rest stay zero.
        int copyLength = Math.max(0, Math.min(getNameLength(), data.length - nameStart));
        if (copyLength > 0) {
            System.arraycopy(data, nameStart, this.data.nameBytes,
                    0, copyLength);
        }
    }

    public void write() {
        ByteBuffer buffer = encodeRecord();
        // The tag receives recordSize, which excludes the prefix, together with the record's
        // location.
        data.header.setContent(buffer, recordSize, location);
        data.header.updateChecksum();
    }

    public ByteBuffer encodeRecord() {
        ByteBuffer buffer = ByteBuffer.allocate(recordSize);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(data.id);
        buffer.put(data.type);
        buffer.put(data.nameLength);
        buffer.put(data.info.toBytes());
        buffer.putShort(data.offset);
        // Type 10 gets two zero bytes instead of a name. Other types write recordSize - 22 name
        // bytes, which throws if nameBytes is shorter.
        if (data.type == 10) {
            buffer.putShort((short)0);
        } else {
            buffer.put(data.nameBytes, 0, recordSize - 22);
        }
        ((Buffer) buffer).rewind();
        return buffer;
    }

    public int getTotalSize() {
        // For the "ab" example this gives 16 + 28 = 44.
        return recordSize + prefixLength;
    }

    public ByteBuffer encodeWithPrefix() {
        ByteBuffer buffer = ByteBuffer.allocate(prefixLength + recordSize);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(data.header.toBytes());
        buffer.put(encodeRecord());
        ((Buffer) buffer).rewind();
        return buffer;
    }

    public byte getType() {
        return data.type;
    }

    public String getName() {
        // A zero length returns an empty string without decoding.
        if (data.nameLength == 0) {
            return "";
        }
        return readDString(data.nameBytes, getNameLength());
    }

    public UdfAllocationBlock getInfo() {
        return data.info;
    }

    public int getNameLength() {
        return (data.nameLength & 0xff);
    }

    public int getDataOffset() {
        // Only the low 8 bits of the stored offset are returned, so 0x0104 reads as 4.
        return (data.offset & 0xff);
    }

    class FileEntryData {
        UdfDescriptorTag header;
        short id;
        byte type;
        byte nameLength;
        UdfAllocationBlock info;
        short offset;
        byte[] nameBytes = new byte[210];
    }
}
