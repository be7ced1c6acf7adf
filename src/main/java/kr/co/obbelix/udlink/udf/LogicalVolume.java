/*
 * Builds or parses the logical volume descriptor block with tag identifier 6: volume name, block
 * size, domain identifier, a logical-volume-use allocation block, partition map counts, an
 * integrity sequence extent and partition maps. The building constructor derives two extents from
 * location and partition2Length and calls write, which gives the 430-byte body to the tag. The
 * byte-array constructor reads fixed offsets and walks the partition maps by their type byte.
 * Getters expose the integrity extent, the use block, the sequence number and the payload of a
 * type-2 map.
 */
package kr.co.obbelix.udlink.udf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import kr.co.obbelix.udlink.udf.base.UdfBase;

public class LogicalVolume extends UdfBase {
    /**
     * 논리 볼륨 기술자
     *
     * LogicalVolumeDescriptor는 다음의 데이터를 기록한다.
     *
     * - descriptorTag
     *   descriptor 번호 6을 기록한다.
     * - volumeDescriptorSequence
     *   볼륨 기술자 번호
     * - logicalVolumeIdentifierBytes
     *   논리볼륨을 식별하는 128자리의 Dstring 코딩 정보가 들어감.
     * - blockSize
     *   논리블록의 크기
     * - domainId
     *   UDF는 *OSTA UDF Compliant 가 들어간다.
     * - logicalVolumeUse
     *   allocation type 4096 과 extent 길이를 기록한다.
     * - mapTableLength
     *   파티션 맵 테이블의 길이, 바이트 단위의 값
     * - numberOfPartitionMaps
     *   파티션 맵의 개수
     * - integritySequenceExtent
     *   무결성 시퀀스의 extent 주소
     * - partitionMap1
     *   타입 1 파티션 맵
     * - partitionMap2
     *   타입 2 파티션 맵, 디스크에서 읽을 때만 채워진다.
     */

    class Fields {
        public UdfDescriptorTag tag;
        public int volumeDescriptorSequence;
        public DString logicalVolumeIdentifier;
        public int blockSize; // 4
        public ItemHeader domainId;
        public UdfAllocationBlock logicalVolumeUse;
        public int mapTableLength; // 4
        public int numberOfPartitionMaps; // 4
        public ItemHeader fileSetDescriptorId;
        public UdfExtentAd integritySequenceExtent;
        public RecordHeader partitionMap1;
        public SubHeader partitionMap2;

        public byte[] logicalVolumeIdentifierBytes = new byte[128];
        // 미사용, 0으로 채워진다.
        public byte[] implementationUse = new byte[128];
    }
    Fields fields;

    /**
     * 생성자, Volume descriptor 를 초기화한다. parameter는 볼륨이름과, 파티션 2 의 길이이다.
     */
    public LogicalVolume(int location, int sectorSize, String volumeName, int partition2Length) {
        fields = new Fields();

        this.location = location;
        fields.tag = new UdfDescriptorTag();
        fields.tag.tagIdentifier = 6;

        fields.volumeDescriptorSequence = 4;

        fields.logicalVolumeIdentifier = new DString();

        fields.domainId = new ItemHeader();
        fields.logicalVolumeUse = new UdfAllocationBlock();
        fields.fileSetDescriptorId = new ItemHeader();
        fields.integritySequenceExtent = new UdfExtentAd();
        fields.partitionMap1 = new RecordHeader();
        fields.partitionMap2 = new SubHeader();

        fields.logicalVolumeIdentifier.version = 0;
        writeLatinString(fields.logicalVolumeIdentifier.identifier, "OSTA Compressed Unicode");
        writeUnicodeString(fields.logicalVolumeIdentifierBytes, volumeName);
        // Byte 127 receives getDstringLength(volumeName) after the name has been written.
        fields.logicalVolumeIdentifierBytes[127] = getDstringLength(volumeName);
        fields.blockSize = sectorSize;
        fields.domainId.kind = 0; // zero for UDF
        writeLatinString(fields.domainId.payload, "*OSTA UDF Compliant");
        fields.domainId.tag[0] = 0x00;
        fields.domainId.tag[1] = 0x02;

        fields.logicalVolumeUse.allocationType = 0x00 | 4096;
        // Example: location 100 and partition2Length 2 give 100 - 35 - 32 = 33.
        fields.logicalVolumeUse.shortAd.extentLength = location - 35 - partition2Length * 16;
        fields.logicalVolumeUse.shortAd.extentPosition = 0;
        // One map of 6 bytes; partitionMap1 is the only map written, and partitionMap2 is never
        // serialized.
        fields.mapTableLength = 6;
        fields.numberOfPartitionMaps = 1;

        fields.fileSetDescriptorId.kind = 0;
        fillImplementationId(fields.fileSetDescriptorId.payload);
        fields.fileSetDescriptorId.tag[0] = 0x00;
        fields.fileSetDescriptorId.tag[6] = 0x00;

        // Example: a sector size of 2048 gives 8192, and with location 100 and partition2Length 2
        // the length is 100 - 35 + 64 - 32 = 97, which is 64 more than the use extent above.
        fields.integritySequenceExtent.location2 = sectorSize * 4;
        fields.integritySequenceExtent.length = location - 35 + 64 - (partition2Length * 16);

        // flagA 1 is the type value that the parsing loop tests for.
        fields.partitionMap1.flagA = 1;
        fields.partitionMap1.flagB = 6;
        fields.partitionMap1.offsetA = 1;
        fields.partitionMap1.offsetB = 0;

        write();
    }

    /**
     * 생성자, Disk에서 읽은 binary 데이터를 파싱해서 객체의 필드값들로 나눈다.
     */
    public LogicalVolume(byte[] buffer) {
        fields = new Fields();
        // A buffer longer than 2048 bytes makes put throw; reads at offset 440 and beyond,
        // including the maps, must stay inside the buffer's length or they throw
        // BufferUnderflowException.
        ByteBuffer buf = ByteBuffer.allocate(2048);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(buffer);
        buf.flip();

        fields.tag = new UdfDescriptorTag();
        fields.tag.tagIdentifier = buf.getChar();

        buf.position(16);
        fields.volumeDescriptorSequence = buf.getInt();

        // logical volume use
        buf.position(248);
        fields.logicalVolumeUse = new UdfAllocationBlock();
        fields.logicalVolumeUse.allocationType = buf.getInt();
        fields.logicalVolumeUse.shortAd.extentLength = buf.getInt();

        buf.position(264);
        // partition table
        fields.mapTableLength = buf.getInt();
        // This count alone decides how many map entries the loop below reads.
        fields.numberOfPartitionMaps = buf.getInt();

        // integrity sequence extent, partition maps
        buf.position(432);
        fields.integritySequenceExtent = new UdfExtentAd();
        fields.integritySequenceExtent.location2 = buf.getInt();
        fields.integritySequenceExtent.length = buf.getInt();

        // Maps start right after the integrity extent, at 440. Type 1 consumes 6 bytes (the type,
        // one byte and two chars); type 2 copies 64 bytes starting at its type byte and skips the
        // other 63; any other type byte consumes only itself, so the next pass reads the following
        // byte.
        for (int i = 0; i < fields.numberOfPartitionMaps; i++) {
            byte b = buf.get();
            if (b == 1) {
                fields.partitionMap1 = new RecordHeader();
                fields.partitionMap1.flagA = b;
                fields.partitionMap1.flagB = buf.get();
                fields.partitionMap1.offsetA = buf.getChar();
                fields.partitionMap1.offsetB = buf.getChar();
            }
            else if (b == 2) {
                byte[] temp = new byte[64];
                // position() - 1 points back at the type byte already consumed.
                System.arraycopy(buffer, buf.position() - 1, temp, 0, 64);
                fields.partitionMap2 = new SubHeader(temp);
                buf.position(buf.position() + 63);
            }
        }
    }

    public void write() {
        ByteBuffer out = serializeFields();
        // 430 is the body length that serializeFields allocates (512 - 82).
        fields.tag.write(out, (char) 430, location);
        fields.tag.finish();
    }

    public ByteBuffer serializeFields() {
        // The parsing constructor leaves logicalVolumeIdentifier, domainId and fileSetDescriptorId
        // unset, and partitionMap1 too when no type-1 map was read, so this suits only built
        // objects.
        ByteBuffer out = ByteBuffer.allocate(512 - 82);
        out.order(ByteOrder.LITTLE_ENDIAN);

        out.putInt(fields.volumeDescriptorSequence);
        out.put(fields.logicalVolumeIdentifier.serialize());
        out.put(fields.logicalVolumeIdentifierBytes, 0, 128);
        out.putInt(fields.blockSize);
        out.put(fields.domainId.toBytes());
        out.put(fields.logicalVolumeUse.toBytes());

        out.putInt(fields.mapTableLength);
        out.putInt(fields.numberOfPartitionMaps);

        out.put(fields.fileSetDescriptorId.toBytes());
        out.put(fields.implementationUse, 0, 128);
        out.put(fields.integritySequenceExtent.toBytes());

        out.put(fields.partitionMap1.toBytes());

        out.rewind();
        return out;
    }

    public ByteBuffer serializeWithTag() {
        // 446 bytes: the tag's bytes followed by the 430-byte body.
        ByteBuffer out = ByteBuffer.allocate(512 - 66);
        out.order(ByteOrder.LITTLE_ENDIAN);

        out.put(fields.tag.toBytes());
        out.put(serializeFields());

        out.rewind();
        return out;
    }

    /**
     * 타입 2 파티션 맵의 identifier를 가져온다. 타입 2 파티션 맵이 없으면 null을 리턴
     */
    public byte[] getSparingMapBytes() {
        // Built objects always hold a SubHeader here, so null arises only when a parsed block had
        // no type-2 map.
        if(fields.partitionMap2 != null)
            return fields.partitionMap2.header.payload;
        return null;
    }

    /**
     * integrityExtent를 알아낸다.
     */
    public UdfExtentAd getIntegritySequenceExtent() {
        return fields.integritySequenceExtent;
    }

    public UdfAllocationBlock getLogicalVolumeUse() {
        return fields.logicalVolumeUse;
    }

    /**
     * 볼륨디스크립터 시퀀스 번호를 리턴
     */
    public int getVolumeDescriptorSequence() {
        return fields.volumeDescriptorSequence;
    }
}
