package kr.co.obbelix.udlink.udf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import kr.co.obbelix.udlink.udf.base.UdfBase;

public class FileSetDescriptor extends UdfBase {
    /******************************************************************************
     * FileSetDescriptor는 다음의 데이터를 기록한다.
     *
     * - descriptorTag
     *   descriptor 번호 256을 기록한다.
     * - session
     *   파일셋 디스크립터의 녹화 시간을 기록한다.
     * - interchangeLevel
     *   level 3을 기록한다.
     * - maxInterchangeLevel
     *   level 3을 기록한다.
     * - charSetList
     *   1을 기록한다.
     * - maxCharSetList
     *   1을 기록한다.
     * - fileSetNumber
     *   파일셋의 번호, 0을 기록한다.
     * - fileSetDescriptorNumber
     *   이 FileSetDescriptor의 번호, 0을 기록한다.
     * - logicalVolumeIdBytes
     *   Dstring 길이는 128, 논리 볼륨을 식별하는 Dstring
     * - fileSetIdBytes
     *   32자리 Dstring, 파일셋 식별자
     * - copyrightFileId
     *   미사용, 0으로 채워진다.
     * - abstractFileId
     *   미사용, 0으로 채워진다.
     * - rootDirectoryIcb
     *   루트 디렉토리를 찾을 ICB
     * - domainId
     *   "*OSTA UDF Compliant"를 기록한다.
     * - nextExtent
     *   미사용
     * - systemStreamDirectoryIcb
     *   미사용
     *
     */

    class Fields {
        public UdfDescriptorTag tag;
        public DiscSession session;
        public char interchangeLevel; // 2
        public char maxInterchangeLevel; // 2
        public int charSetList; // 4
        public int maxCharSetList; // 4
        public int fileSetNumber; // 4 - 0
        public int fileSetDescriptorNumber; // 4 - 0
        public DString logicalVolumeId;
        public DString fileSetId;
        public UdfAllocationBlock rootDirectoryIcb;
        public ItemHeader domainId;
        public UdfAllocationBlock nextExtent;
        public UdfAllocationBlock systemStreamDirectoryIcb;

        public byte[] logicalVolumeIdBytes = new byte[128];
        public byte[] fileSetIdBytes = new byte[32];
        // 미사용, 0으로 채워진다.
        public byte[] copyrightFileIdBytes = new byte[32];
        public byte[] abstractFileIdBytes = new byte[32];
        public byte[] reserved = new byte[32];
    }

    Fields fields = new Fields();

    /**
     * FileSetDescriptor를 생성해서 필드값을 초기화한다. parameter는 디스크 세션과 볼륨 이름이다.
     *
     * @param session
     *            디스크 정보
     */
    public FileSetDescriptor(int location, DiscSession session, String volumeName) {
        this.location = location;
        // tag 구조체 생성
        fields.tag = new UdfDescriptorTag();
        fields.tag.tagIdentifier = 0x100;

        // 나머지 멤버 구조체 생성 ...
        fields.logicalVolumeId = new DString();
        fields.rootDirectoryIcb = new UdfAllocationBlock();
        fields.domainId = new ItemHeader();
        fields.nextExtent = new UdfAllocationBlock();
        fields.systemStreamDirectoryIcb = new UdfAllocationBlock();
        fields.fileSetId = new DString();

        // 디스크 세션 정보(시간) 설정
        fields.session = session;

        // UDF Level 설정
        fields.interchangeLevel = 0x03;
        fields.maxInterchangeLevel = 0x03;

        fields.charSetList = 1;
        fields.maxCharSetList = 1;
        fields.fileSetNumber = 0;
        fields.fileSetDescriptorNumber = 0;

        fields.logicalVolumeId.version = 0;
        writeLatinString(fields.logicalVolumeId.identifier, "OSTA Compressed Unicode");
        writeUnicodeString(fields.logicalVolumeIdBytes, volumeName);
        fields.logicalVolumeIdBytes[127] = getDstringLength(volumeName);

        fields.fileSetId.version = 0;
        writeLatinString(fields.fileSetId.identifier, "OSTA Compressed Unicode");
        writeUnicodeString(fields.fileSetIdBytes, volumeName);
        fields.fileSetIdBytes[31] = getDstringLength(volumeName);

        fields.rootDirectoryIcb.allocationType = 0x00 | 2048;
        fields.rootDirectoryIcb.shortAd.extentLength = location + 2;
        fields.rootDirectoryIcb.shortAd.extentPosition = 0;

        fields.domainId.kind = 0; // zero for UDF
        writeLatinString(fields.domainId.payload, "*OSTA UDF Compliant");
        fields.domainId.tag[0] = 0x00;
        fields.domainId.tag[1] = 0x02;
        fields.domainId.tag[2] = 0x03;

        write();
    }

    /**
     * 생성자, 디스크로 부터 읽어온 binary를 파싱해서 객체의 필드값들로 분리한다.
     */
    public FileSetDescriptor(byte[] buffer) {
        ByteBuffer buf = ByteBuffer.allocate(512);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(buffer);
        buf.flip();

        // first field
        fields.tag = new UdfDescriptorTag();
        fields.tag.tagIdentifier = buf.getChar();

        System.arraycopy(buffer, 112, fields.logicalVolumeIdBytes, 0, fields.logicalVolumeIdBytes.length);

        fields.rootDirectoryIcb = new UdfAllocationBlock();
        buf.position(400);
        fields.rootDirectoryIcb.allocationType = buf.getInt();
        fields.rootDirectoryIcb.shortAd.extentLength = buf.getInt();
    }

    public void write() {
        ByteBuffer out = serializeFields();
        fields.tag.write(out, (char) 496, location);
        fields.tag.finish();
    }

    public ByteBuffer serializeFields() {
        ByteBuffer out = ByteBuffer.allocate(496);
        out.order(ByteOrder.LITTLE_ENDIAN);

        out.put(fields.session.toBytes());
        out.putChar(fields.interchangeLevel);
        out.putChar(fields.maxInterchangeLevel);
        out.putInt(fields.charSetList);
        out.putInt(fields.maxCharSetList);
        out.putInt(fields.fileSetNumber);
        out.putInt(fields.fileSetDescriptorNumber);

        out.put(fields.logicalVolumeId.serialize());
        out.put(fields.logicalVolumeIdBytes, 0, 128);
        out.put(fields.fileSetId.serialize());
        out.put(fields.fileSetIdBytes, 0, 32);
        out.put(fields.copyrightFileIdBytes, 0, 32);
        out.put(fields.abstractFileIdBytes, 0, 32);

        out.put(fields.rootDirectoryIcb.toBytes());
        out.put(fields.domainId.toBytes());
        out.put(fields.nextExtent.toBytes());
        out.put(fields.systemStreamDirectoryIcb.toBytes());

        out.put(fields.reserved, 0, 32);

        out.rewind();
        return out;
    }

    public ByteBuffer serializeWithTag() {
        ByteBuffer out = ByteBuffer.allocate(512);
        out.order(ByteOrder.LITTLE_ENDIAN);

        out.put(fields.tag.toBytes());
        out.put(serializeFields());

        out.rewind();
        return out;
    }

    /**
     * 논리 볼륨의 식별자를 리턴
     */
    public String getFileSetId() {
        return readDStringFromLastByte(fields.logicalVolumeIdBytes);
    }

    public UdfAllocationBlock getRootDirectoryIcb() {
        return fields.rootDirectoryIcb;
    }

    public char getVersion() {
        return fields.tag.tagIdentifier;
    }
}
