/*
 * Builds or parses a 512-byte descriptor with tag identifier 4 that carries a sequence number, an
 * entity identifier marked "*UDF LV Info" and a block holding the volume name. The building
 * constructor fills the fields and calls write, which hands the 496-byte body to the tag;
 * serializeWithTag puts the tag's bytes in front of the body. The byte-array constructor reads
 * back only the tag identifier, the sequence and the 8-byte identifier suffix.
 */
package kr.co.obbelix.udlink.udf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import kr.co.obbelix.udlink.udf.base.UdfBase;

public class ImplIdentDescriptor extends UdfBase {
    class Fields {
        public UdfDescriptorTag tag;
        public int sequence; // 4
        public ItemHeader implementationId; // 호스트 시스템 정보, Entity Identifier
        public VolumeSetDescriptor implementationUse; // 구현 사용자 정보 기록, Implementation Use
    }

    Fields fields;

    public ImplIdentDescriptor(int location, String volumeName) {
        fields = new Fields();

        this.location = location;

        fields.sequence = 2;

        fields.tag = new UdfDescriptorTag();
        fields.tag.tagIdentifier = 4;

        fields.implementationId = new ItemHeader();

        fields.implementationUse = new VolumeSetDescriptor();

        fields.implementationId.kind = 0;
        writeLatinString(fields.implementationId.payload, "*UDF LV Info");
        fields.implementationId.tag[0] = 0x00;
        fields.implementationId.tag[1] = 0x02;

        fields.implementationUse.header.version = 0;
        writeLatinString(fields.implementationUse.header.identifier, "OSTA Compressed Unicode");
        writeUnicodeString(fields.implementationUse.volumeSetIdentifier, volumeName);
        // The last of the 128 bytes receives getDstringLength(volumeName) after the name has been
        // written.
        fields.implementationUse.volumeSetIdentifier[127] = getDstringLength(volumeName);

        fields.implementationUse.recordingTime.kind = 0;
        fillImplementationId(fields.implementationUse.recordingTime.payload);
        fields.implementationUse.recordingTime.tag[0] = 0x00;
        fields.implementationUse.recordingTime.tag[6] = 0x00;
        // Called last so the tag receives the finished body.
        write();
    }

    public ImplIdentDescriptor(byte[] buffer) {
        fields = new Fields();
        // A buffer longer than 2048 bytes makes put throw; the copy from offset 44 needs at least
        // 52 bytes.
        ByteBuffer buf = ByteBuffer.allocate(2048);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(buffer);
        buf.flip();

        fields.tag = new UdfDescriptorTag();
        fields.tag.tagIdentifier = buf.getChar();

        buf.position(16);
        fields.sequence = buf.getInt();

        fields.implementationId = new ItemHeader();
        // Only the suffix is restored and implementationUse stays null, so serializeFields works
        // only on built objects.
        System.arraycopy(buffer, 44, fields.implementationId.tag, 0, 8);
    }

    public void write() {
        ByteBuffer out = serializeFields();
        fields.tag.write(out, (char) 496, location);
        fields.tag.finish();
    }

    public ByteBuffer serializeFields() {
        ByteBuffer out = ByteBuffer.allocate(496);
        out.order(ByteOrder.LITTLE_ENDIAN);

        out.putInt(fields.sequence);
        out.put(fields.implementationId.toBytes());
        out.put(fields.implementationUse.serialize());

        out.rewind();
        return out;
    }

    public ByteBuffer serializeWithTag() {
        // 512 leaves 16 bytes for the tag ahead of the 496-byte body.
        ByteBuffer out = ByteBuffer.allocate(512);
        out.order(ByteOrder.LITTLE_ENDIAN);

        out.put(fields.tag.toBytes());
        out.put(serializeFields());

        out.rewind();
        return out;
    }

    /**
     * implementationId의 identifier suffix를 리턴
     */
    public byte[] getImplementationIdTag() {
        return fields.implementationId.tag;
    }

    public int getSequence() {
        return fields.sequence;
    }

}
