/*
 * Builds one volume descriptor with fixed default field values and writes it out little-endian.
 * The constructor fills the nested VolumeFields, then calls writeDescriptorTag so the tag is
 * computed from the finished fields. serialize writes the tag's bytes followed by the 116-byte
 * body from serializeDescriptor into one 132-byte buffer.
 */
package kr.co.obbelix.udlink.udf;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kr.co.obbelix.udlink.udf.base.UdfBase;

public class UdfVolumeDescriptor extends UdfBase {

  /**
   * Holds the body fields in the order serializeDescriptor writes them.
   */
  class VolumeFields {
    public UdfDescriptorTag tag;
    public int extentOffset;
    public int sequenceNumber;
    public int blockSize;
    public byte partitionFlag;
    public byte[] reservedBytes = new byte[3];
    public int partitionCount;
    public int maxPartitions;
    public ItemHeader freeEaSpace;
    public char volumeFlags;
    public char volumeFlagsExt;
    public int fileSetLength;
    public byte fileSetFlag;
    public byte[] fileSetReserved = new byte[3];
    public int cgmsOffset;
    public int cgmsLength;
    public ItemHeader cgmsInfo;
    public char cgmsFlags;
    public byte cgmsByte1;
    public byte cgmsByte2;
    public int cgmsTrailer;
  }

  public UdfVolumeDescriptor(int sector) {
    volume = new VolumeFields();
    // The char sizes widen to int when allocating, so serialize reserves 16 + 116 = 132 bytes.
    tagSize = 16;
    descriptorSize = 116;
    location = sector;
    volume.tag = new UdfDescriptorTag();
    volume.tag.tagIdentifier = 0x106;
    volume.freeEaSpace = new ItemHeader();
    volume.cgmsInfo = new ItemHeader();
    volume.extentOffset = 24;
    // As an int this is -1, written as the four bytes FF FF FF FF.
    volume.sequenceNumber = 0xFFFF_FFFF;
    volume.blockSize = 2048;
    volume.partitionFlag = 1;
    volume.partitionCount = 52;
    volume.maxPartitions = 4;
    // Each character is cast to one byte. The longer label has 18 characters, so each payload must
    // hold at least 18 bytes or the copy throws.
    writeLatinString(volume.freeEaSpace.payload, "*UDF FreeEASpace");
    volume.freeEaSpace.tag[0] = 0;
    volume.freeEaSpace.tag[1] = 2;
    volume.volumeFlags = 1376;
    volume.volumeFlagsExt = 0;
    volume.fileSetLength = 2048;
    volume.fileSetFlag = 1;
    volume.cgmsOffset = 56;
    volume.cgmsLength = 8;
    writeLatinString(volume.cgmsInfo.payload, "*UDF DVD CGMS Info");
    volume.cgmsInfo.tag[0] = 0;
    volume.cgmsInfo.tag[1] = 2;
    volume.cgmsFlags = 1352;
    volume.cgmsByte1 = 0;
    volume.cgmsByte2 = 0;
    /* all zeros */
    volume.cgmsTrailer = 0;
    // Must run last, after extentOffset and sequenceNumber are set. Changing either later leaves
    // the tag stale until this is called again.
    writeDescriptorTag();
  }

  /**
   * Passes the first 8 body bytes (extentOffset and sequenceNumber) to the tag, with length 8 and
   * the descriptor's sector.
   */
  public void writeDescriptorTag() {
    ByteBuffer buffer = ByteBuffer.allocate(8);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    buffer.putInt(volume.extentOffset);
    buffer.putInt(volume.sequenceNumber);
    volume.tag.write(buffer, (char) 8, location);
    volume.tag.finish();
  }

  /**
   * The fixed fields take 52 bytes, so the two ItemHeader encodings must fit in the remaining 64
   * bytes or put throws.
   */
  public ByteBuffer serializeDescriptor() {
    ByteBuffer buffer = ByteBuffer.allocate(descriptorSize);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    buffer.putInt(volume.extentOffset);
    buffer.putInt(volume.sequenceNumber);
    buffer.putInt(volume.blockSize);
    buffer.put(volume.partitionFlag);
    buffer.put(volume.reservedBytes, 0, 3);
    buffer.putInt(volume.partitionCount);
    buffer.putInt(volume.maxPartitions);
    buffer.put(volume.freeEaSpace.toBytes());
    buffer.putChar(volume.volumeFlags);
    buffer.putChar(volume.volumeFlagsExt);
    buffer.putInt(volume.fileSetLength);
    buffer.put(volume.fileSetFlag);
    buffer.put(volume.fileSetReserved, 0, 3);
    buffer.putInt(volume.cgmsOffset);
    buffer.putInt(volume.cgmsLength);
    buffer.put(volume.cgmsInfo.toBytes());
    buffer.putChar(volume.cgmsFlags);
    buffer.put(volume.cgmsByte1);
    buffer.put(volume.cgmsByte2);
    buffer.putInt(volume.cgmsTrailer);
    ((Buffer) buffer).rewind();
    return buffer;
  }

  public ByteBuffer serialize() {
    // The tag's serialized bytes must fit in the first 16 bytes, since the body fills the other
    // 116.
    ByteBuffer buffer = ByteBuffer.allocate(tagSize + descriptorSize);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    buffer.put(volume.tag.serialize());
    buffer.put(serializeDescriptor());
    ((Buffer) buffer).rewind();
    return buffer;
  }

  VolumeFields volume;
  private char tagSize;
  private char descriptorSize;
}
