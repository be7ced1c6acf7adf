/*
 * Parses a 2048-byte file record read from disc into its tag identifier, ICB long address, lengths
 * and either an entry list, an indirect entry or a list of allocation extents, which it then
 * exposes through UdfRecordSource. Unlike DirectoryRecord, it reads the block-count and length
 * fields at 200 to 215, and its direct data starts at 216 plus the extended-attribute length.
 */
package kr.co.obbelix.udlink.udf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import kr.co.obbelix.udlink.udf.base.UdfBase;
import kr.co.obbelix.udlink.udf.base.UdfRecordSource;

public class FileRecord extends UdfBase implements UdfRecordSource {

	class Fields {
        public UdfDescriptorTag tag;
        public UdfLongAd icbLongAd;
        public long informationLength;
        public long logicalBlocksRecorded;
        public int extendedAttributesLength;
        public int allocationDescriptorsLength;
        public EntryList entryList;
        public IndirectEntry indirectEntry;
        ArrayList<UdfExtentAd> extents = new ArrayList<UdfExtentAd>();
	}

	Fields fields = new Fields();

	/**
	 * 생성자, 디스크로 부터 읽은 binary 데이터를 인자로 주면서, 객체를 초기화한다.
	 */
	public FileRecord(byte[] buffer) {
		// A buffer over 2048 bytes makes put throw BufferOverflowException; the ICB copy below
		// needs at least 36 bytes.
		ByteBuffer buf = ByteBuffer.allocate(2048);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.put(buffer);
		buf.flip();

		fields.tag = new UdfDescriptorTag();
		fields.tag.tagIdentifier = buf.getChar(); // 2

		byte[] temp = new byte[20];
		System.arraycopy(buffer, 16, temp, 0, 20);
		fields.icbLongAd = new UdfLongAd(temp); // 20

		buf.position(56);
		fields.informationLength = buf.getLong(); // 8

		// After these three reads the position is 216.
		buf.position(200);
		fields.logicalBlocksRecorded = buf.getLong(); // 8
		fields.extendedAttributesLength = buf.getInt(); // 4
		fields.allocationDescriptorsLength = buf.getInt(); // 4
		int n;
		// The entry-list and indirect branches receive the buffer at 216 without skipping the
		// extended attributes; only the direct branch skips them.
		if (fields.icbLongAd.reserved == 0 && (fields.icbLongAd.uniqueId & 7) == 3) { // 데이터가 entry list 일때
			fields.entryList = EntryList.fromBuffer(buf);
		}
		else if (fields.icbLongAd.reserved == -8 && (fields.icbLongAd.uniqueId & 7) == 3) { // 데이터가 indirect entry 일때
			fields.indirectEntry = IndirectEntry.fromBuffer(buf);
		}
		else { // 데이터가 direct data 일때 (existing 이거나 allocated)
			// An out-of-range length jumps to the limit, so the descriptor count below clamps to
			// 0.
			if (fields.extendedAttributesLength >= 0 && fields.extendedAttributesLength <= buf.limit() - 216)
				buf.position(fields.extendedAttributesLength + 216);
			else
				buf.position(buf.limit());
			if ((fields.icbLongAd.uniqueId & 7) == 1) // allocated
				n = fields.allocationDescriptorsLength / 16;
			else
				// existing
				n = fields.allocationDescriptorsLength / 8;
			// Example: an allocationDescriptorsLength of 32 gives 2 allocated 16-byte descriptors,
			// or 4 of 8 bytes otherwise, unless fewer whole descriptors remain.
			n = Math.min(n, buf.remaining() / ((fields.icbLongAd.uniqueId & 7) == 1 ? 16 : 8));
			for (int i = 0; i < n; i++) {
				UdfExtentAd extent = new UdfExtentAd();
				extent.location2 = buf.getInt();
				extent.length = buf.getInt();

				if ((fields.icbLongAd.uniqueId & 7) == 1) { // allocated
					buf.getInt(); // 4byte 소모
					buf.getInt(); // 4byte 소모
				}
				fields.extents.add(extent);
			}
		}
	}

	@Override
	public int getBlockSize() {
		// Offset of the data that follows the extended attributes.
		return fields.extendedAttributesLength + 216;
	}

	@Override
	public int getBlockAt(int index) {
		// Dispatches on reserved alone, so entryList or indirectEntry must already have been set
		// by the constructor or parse.
		if (fields.icbLongAd.reserved == 0)
			return fields.entryList.getEntry(index);
		else if (fields.icbLongAd.reserved == -8)
			return fields.indirectEntry.getEntry(index);
		else
			return 0;
	}

	@Override
	public UdfLongAd getLongAd() {
		return fields.icbLongAd;
	}

	@Override
	public ArrayList<UdfExtentAd> getExtents() {
		return fields.extents;
	}

	@Override
	public void parse(byte[] buffer) {
		if (fields.icbLongAd.reserved == 0) // 데이터가 entry list 일때
			fields.entryList = EntryList.fromBytes(buffer);
		else if (fields.icbLongAd.reserved == -8) // 데이터가 indirect entry 일때
			fields.indirectEntry = IndirectEntry.fromBytes(buffer);
	}

	@Override
	public long getSize() {
		return fields.informationLength;
	}

}
