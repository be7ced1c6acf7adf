/*
 * Builds and parses a 2048-byte record block holding a tag, an ICB long address, sizes, times and
 * either allocation extents, an entry list or an indirect entry. The two building constructors
 * call initialize to create the sub-objects, fill the fields for a directory (length from file
 * names) or a file (length split into extents), and then call write, which serializes the body and
 * hands it to the tag. The byte-array constructor reads fixed offsets of a block read from disc
 * and decides how to decode the data after the extended attributes. encode joins the tag bytes,
 * the body and the padding into one 2048-byte buffer.
 */
package kr.co.obbelix.udlink.udf;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import kr.co.obbelix.udlink.udf.base.UdfBase;
import kr.co.obbelix.udlink.udf.base.UdfRecordSource;

public class DirectoryRecord extends UdfBase implements UdfRecordSource {

	/**
	 * serializeFields writes the fields from icb to volumeDescriptor in declaration order, then
	 * the extents; padding, entryList and indirectEntry are not part of that body.
	 */
	class Fields {
		public UdfDescriptorTag tag;
		public UdfLongAd icb;
		public int checkpoint;
        public int reserved1;
        public int maxVolumeSequence;
        public char fileInterchangeLevel;
        public byte strategyType;
        public byte   fileType;
        public int extendedAttributeCount; // 4
        public long informationLength; // 8
        public long logicalBlocksRecorded; // 8
        public DiscSession accessTime;
        public DiscSession modificationTime;
        public DiscSession attributeTime;
        public int linkCount;
        public UdfAllocationBlock allocationBlock;
        public ItemHeader implementationId;
        public long uniqueIdentifier;
        public int eaLength;
        public int allocationDescriptorsLength;
        public UdfVolumeDescriptor volumeDescriptor;
        public byte[] padding;
        public EntryList entryList;
        public IndirectEntry indirectEntry;
        /**
         * Filled by each constructor; serializeFields writes the first allocationDescriptorsLength
         * / 8 of them.
         */
        ArrayList<UdfExtentAd> extents = new ArrayList<UdfExtentAd>();
	}

	Fields fields = new Fields();
	/**
	 * Body length passed to the tag and used to size serializeFields; only the building
	 * constructors set it, as allocationDescriptorsLength + 292.
	 */
	private char headerLength;
	/**
	 * Descriptor count decoded by the byte-array constructor, after clamping to the whole
	 * descriptors left in the block.
	 */
	private int extentCount;
	/**
	 * Only the information-length constructor sets this, to ceil(informationLength / 2048);
	 * otherwise it stays 0, so getAllocatedBlocks reports 0 for directory or parsed records.
	 */
	private long blockCount;

	/*
	 * 정보 길이가 0 일때는 빈 extent를 하나 가지고 있다.
	 */

	/**
	 * 파일 목록으로 디렉토리 엔트리를 생성한다.
	 * @param location
	 * @param session
	 */
	public DirectoryRecord(int location, DiscSession session, int maxBlockCountPerDir, ArrayList<String> files, long uniqueIdentifier, int reservedLength) {
		// location is assigned before initialize because initialize passes it to the
		// UdfVolumeDescriptor it creates.
		this.location = location;
		initialize();

		fields.icb.partitionRef = 4;
		fields.icb.sequence = 1;
		fields.icb.reserved = 4; // 4: 디렉토리
		fields.icb.uniqueId = 0x20;

		// 0xffffffff stores all bits set, which is -1 as an int.
		fields.checkpoint = 0xffffffff;
		fields.reserved1 = 0xffffffff;
		fields.maxVolumeSequence = 32767;
		// The cast keeps only the low 16 bits of maxBlockCountPerDir.
		fields.fileInterchangeLevel = (char) maxBlockCountPerDir;
		// 디렉토리 파일의 사이즈를 결정, 파일명이 한글임을 고려해서 실제 사이즈를 계산함
		int nAdd;
		// The length starts at 40 bytes and grows by one padded entry per file; an empty list
		// leaves it at 40.
		int size = 40;
		for (int i = 0; i < files.size(); i++) {
			String oneFile = files.get(i);
			// Only the part after the last platform File.separator counts; for example
			// "docs/abc.txt" on a '/' platform gives "abc.txt", 7 chars, so 7*2 + 38 + 1 = 53.
			nAdd = (oneFile.substring(oneFile.lastIndexOf(File.separator) + 1).length() * 2) + 38 + 1;
			// Continuing the example, 53 % 4 = 1, so 3 is added to give 56; an already aligned
			// length adds (4 - 0) % 4 = 0.
			nAdd += (4 - (nAdd % 4)) % 4; // 4바이트 단위로 맞춤
			// With that single file the total becomes 40 + 56 = 96.
			size += nAdd;
		}
		fields.informationLength = size;
		fields.logicalBlocksRecorded = 1;
		fields.accessTime = session;
		fields.attributeTime = session;
		fields.modificationTime = session;
		fields.linkCount = 1;
		fields.implementationId.kind = 0;
		fillImplementationId(fields.implementationId.payload);
		fields.implementationId.tag[0] = 0x00;
		fields.implementationId.tag[6] = 0x00;
		fields.uniqueIdentifier = uniqueIdentifier;
		fields.eaLength = 132;
        // One 8-byte descriptor, matching the single extent added below; serializeFields writes
        // allocationDescriptorsLength / 8 extents, so the two must stay in step.
        fields.allocationDescriptorsLength = 8;
        UdfExtentAd extent = new UdfExtentAd();
        // The extent takes the computed directory length in location2 and reservedLength in
        // length.
        extent.location2 = size;
        extent.length = reservedLength;
        fields.extents.add(extent);
        // 300 here, so the padding is 2048 - (300 + 16) = 1732 bytes and encode fills exactly one
        // 2048-byte block, leaving 16 bytes for the tag.
        headerLength = (char) (fields.allocationDescriptorsLength + 292);
        fields.padding = new byte[2048 - (headerLength + 16)];
		// Runs last so the tag receives the body built from the final field values.
		write();
	}

	/**
	 * 정보 길이로 파일 엔트리를 생성한다.
	 *
	 * @param location
	 * @param informationLength
	 * @param session
	 */
	public DirectoryRecord(int location, long informationLength, DiscSession session, long uniqueIdentifier, int reservedLength) {
		this.location = location;
		initialize();

		// Example: 5000 bytes gives ceil(2.44) = 3 blocks; 0 bytes gives 0.
		blockCount = (long) Math.ceil(informationLength / 2048.0);

		fields.icb.partitionRef = 4;
		fields.icb.sequence = 1;
		fields.icb.reserved = 5;
		fields.icb.uniqueId = 0x20;

		fields.checkpoint = 0xffffffff;
		fields.reserved1 = 0xffffffff;
		fields.maxVolumeSequence = 32767;
		fields.fileInterchangeLevel = 0x01;
		fields.informationLength = informationLength;
		fields.logicalBlocksRecorded = blockCount;
		fields.accessTime = session;
		fields.attributeTime = session;
		fields.modificationTime = session;
		fields.linkCount = 1;
		fillImplementationId(fields.implementationId.payload);
		fields.implementationId.tag[0] = 0x00;
		fields.implementationId.tag[6] = 0x00;
		fields.uniqueIdentifier = uniqueIdentifier;
		fields.eaLength = 132;
		// extent 하나는 최대 536870912 바이트
		fields.allocationDescriptorsLength = ((int) ((informationLength - 1) / 536870912) + 1) * 8;
		// Example: 24 + 292 = 316, leaving 2048 - 332 = 1716 bytes of padding.
		headerLength = (char) (fields.allocationDescriptorsLength + 292);
        // A zero length still needs the one extent counted above, with location2 0.
        if (informationLength == 0) {
            UdfExtentAd extent = new UdfExtentAd();
            extent.location2 = 0;
            extent.length = reservedLength;
            fields.extents.add(extent);
        }
        else {
            // Each pass emits one chunk and subtracts 536870912 from the parameter, so the number
            // of passes equals the descriptor count above. For 1200000000 the location2 values are
            // 536870912, 536870912 and 126258176, and the length values are reservedLength,
            // reservedLength + 262144 and reservedLength + 524288.
            for (int i = 0; informationLength > 0; i++, informationLength -= 536870912) {
                UdfExtentAd extent = new UdfExtentAd();
                extent.location2 = informationLength > 536870912 ? 536870912 : (int) informationLength;
                extent.length = reservedLength + 262144 * i;
                fields.extents.add(extent);
            }
        }
        fields.padding = new byte[2048 - (headerLength + 16)];
		write();
	}

	/**
	 * 생성자, 디스크로 부터 읽은 binary 데이터를 인자로 주면서, 객체를 초기화한다.
	 */
	public DirectoryRecord(byte[] buffer) {
		// A buffer longer than 2048 bytes makes put throw BufferOverflowException; a shorter one
		// sets the limit to its length after flip, and that limit bounds every later read.
		ByteBuffer buf = ByteBuffer.allocate(2048);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.put(buffer);
		buf.flip();

		fields.tag = new UdfDescriptorTag();
		// Only the tag identifier is kept from the tag bytes.
		fields.tag.tagIdentifier = buf.getChar(); // 2

		byte[] temp = new byte[20];
		// The ICB is copied directly from bytes 16 to 35 of the raw array, so the array needs at
		// least 36 bytes.
		System.arraycopy(buffer, 16, temp, 0, 20);
		fields.icb = new UdfLongAd(temp); // 20

		buf.position(56);
		fields.informationLength = buf.getLong(); // 8

		// After the four reads from 160 the position is 176, where the extended attributes begin.
		buf.position(160);
		fields.uniqueIdentifier = buf.getLong(); // 8
		fields.eaLength = buf.getInt(); // 4
		fields.allocationDescriptorsLength = buf.getInt(); // 4

		// An eaLength that is negative or runs past the limit moves to the limit instead, so the
		// descriptor count below clamps to 0.
		if (fields.eaLength >= 0 && fields.eaLength <= buf.limit() - 176)
			buf.position(176 + fields.eaLength);
		else
			buf.position(buf.limit());
		// The branch depends on icb.reserved plus the low three bits of icb.uniqueId, while
		// getBlockAt and parse later test only reserved.
		if (fields.icb.reserved == 0 && (fields.icb.uniqueId & 7) == 3) { // 데이터가 entry list 일때
			fields.entryList = EntryList.fromBuffer(buf);
		}
		else if (fields.icb.reserved == -8 && (fields.icb.uniqueId & 7) == 3) { // 데이터가 indirect entry 일때
			fields.indirectEntry = IndirectEntry.fromBuffer(buf);
		}
		else { // 데이터가 direct data 일때 (existing 이거나 allocated)
			// Allocated-type data uses 16-byte descriptors and other direct data uses 8-byte ones.
			if ((fields.icb.uniqueId & 7) == 1) // allocated
				extentCount = fields.allocationDescriptorsLength / 16;
			else
				// existing
				extentCount = fields.allocationDescriptorsLength / 8;
			// Example: a length of 24 with 8-byte descriptors asks for 3, but if only 16 bytes
			// remain the loop reads 2.
			extentCount = Math.min(extentCount, buf.remaining() / ((fields.icb.uniqueId & 7) == 1 ? 16 : 8));
			for (int i = 0; i < extentCount; i++) {
				UdfExtentAd extent = new UdfExtentAd();
				extent.location2 = buf.getInt();
				extent.length = buf.getInt();

				// Only the first 8 bytes of a 16-byte descriptor become the extent; the other 8
				// must still be consumed to reach the next descriptor.
				if ((fields.icb.uniqueId & 7) == 1) { // allocated
					buf.getInt(); // 4byte 소모
					buf.getInt(); // 4byte 소모
				}
				fields.extents.add(extent);
			}
		}
	}

	/**
	 * Creates the sub-objects that the building constructors write into, so it must run before any
	 * access to fields.icb or implementationId; modificationTime is not created here, and both
	 * callers assign the session to it.
	 */
	private void initialize() {
		fields.tag = new UdfDescriptorTag();
		fields.tag.tagIdentifier = 0x105;
		fields.icb = new UdfLongAd();
		fields.volumeDescriptor = new UdfVolumeDescriptor(location);
		fields.implementationId = new ItemHeader();
		fields.allocationBlock = new UdfAllocationBlock();
		fields.accessTime = new DiscSession();
		fields.attributeTime = new DiscSession();
	}

	@Override
	public int getBlockSize() {
		// Offset where the data after the extended attributes starts: the fixed 176 bytes plus
		// eaLength.
		return 176 + fields.eaLength;
	}

	@Override
	public int getBlockAt(int index) {
		// Chooses by icb.reserved alone and delegates to the entryList or indirectEntry set by the
		// byte-array constructor or parse; any other value yields 0.
		if (fields.icb.reserved == 0)
			return fields.entryList.getEntry(index);
		else if (fields.icb.reserved == -8)
			return fields.indirectEntry.getEntry(index);
		else
			return 0;
	}

	@Override
	public UdfLongAd getLongAd() {
		return fields.icb;
	}

	@Override
	public ArrayList<UdfExtentAd> getExtents() {
		return fields.extents;
	}

	@Override
	public void parse(byte[] buffer) {
		// Replaces the entry list or indirect entry with one decoded from a separately read block;
		// other reserved values leave the record unchanged.
		if (fields.icb.reserved == 0) // 데이터가 entry list 일때
			fields.entryList = EntryList.fromBytes(buffer);
		else if (fields.icb.reserved == -8) // 데이터가 indirect entry 일때
			fields.indirectEntry = IndirectEntry.fromBytes(buffer);
	}

	@Override
	public long getSize() {
		return fields.informationLength;
	}

	public void write() {
		ByteBuffer out = serializeFields();
		// Passes the body, its length headerLength and the record location to the tag, then
		// finishes it; call it again after changing fields so the tag gets the current body.
		fields.tag.write(out, headerLength, location);
		fields.tag.finish();
	}

	public long getAllocatedBlocks() {
		return blockCount;
	}

	public ByteBuffer serializeFields() {
		// Sized to headerLength, which the extent loop below must fill without overflow.
		ByteBuffer out = ByteBuffer.allocate(headerLength);
		out.order(ByteOrder.LITTLE_ENDIAN);

		out.put(fields.icb.toBytes());
		out.putInt(fields.checkpoint);
		out.putInt(fields.reserved1);
		out.putInt(fields.maxVolumeSequence);
		out.putChar(fields.fileInterchangeLevel);
		out.put(fields.strategyType);
		out.put(fields.fileType);
		out.putInt(fields.extendedAttributeCount);
		out.putLong(fields.informationLength);
		out.putLong(fields.logicalBlocksRecorded);
		out.put(fields.accessTime.toBytes());
		out.put(fields.modificationTime.toBytes());
		out.put(fields.attributeTime.toBytes());
		out.putInt(fields.linkCount);
		out.put(fields.allocationBlock.toBytes());
		out.put(fields.implementationId.toBytes());
		out.putLong(fields.uniqueIdentifier);
		out.putInt(fields.eaLength);
		out.putInt(fields.allocationDescriptorsLength);
        out.put(fields.volumeDescriptor.serialize());
        // Needs at least allocationDescriptorsLength / 8 entries in extents; each building
        // constructor adds exactly that many.
        int socn = fields.allocationDescriptorsLength / 8;
        for (int j = 0; j < socn; j++)
        	out.put(fields.extents.get(j).toBytes());

		// Rewind rather than flip, so the whole headerLength buffer is readable by the caller.
		out.rewind();
		return out;
	}

	public ByteBuffer encode() {
		ByteBuffer out = ByteBuffer.allocate(2048);
		out.order(ByteOrder.LITTLE_ENDIAN);

		// Tag first, then body and padding, giving one 2048-byte block.
		out.put(fields.tag.toBytes());
		
		out.put(serializeFields());
		out.put(fields.padding);

		out.rewind();
		return out;
	}
}
