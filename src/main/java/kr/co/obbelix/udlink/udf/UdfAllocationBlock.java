package kr.co.obbelix.udlink.udf;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kr.co.obbelix.udlink.udf.base.UdfBase;

/**
 * 16 bytes: type at 0, short descriptor at 4 to 9, padding at 10 and 11, count at 12 to 15.
 */
public class UdfAllocationBlock extends UdfBase {

  public UdfAllocationBlock() {
    shortAd = new UdfShortAd();
  }

  /*This constructs an UdfAllocationBlock from a little-endian byte array.*/

  public UdfAllocationBlock(byte[] source) {
    ByteBuffer buffer = ByteBuffer.allocate(16);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    buffer.put(source);
    ((Buffer) buffer).flip();
    allocationType = buffer.getInt();
    shortAd = new UdfShortAd();
    shortAd.extentLength = buffer.getInt();
    shortAd.extentPosition = buffer.getChar();
    System.arraycopy(source, 10, reservedPadding, 0, reservedPadding.length);
    // the padding was copied directly, so skip it in the buffer as well
    ((Buffer) buffer).position(buffer.position() + reservedPadding.length);
    allocationCount = buffer.getInt();
  }

  /* This converts this object into a little-endian byte array.*/
  public ByteBuffer toBytes() {
    ByteBuffer buffer = ByteBuffer.allocate(16);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    buffer.putInt(allocationType);
    buffer.put(shortAd.toBytes());
    // reservedPadding must hold at least two bytes, or this put throws.
    buffer.put(reservedPadding, 0, 2);
    buffer.putInt(allocationCount);
    ((Buffer) buffer).rewind();
    return buffer;
  }

  public int allocationCount;

  /**
   * The short allocation descriptor for this extent.
   */
  public UdfShortAd shortAd;

  public int allocationType;

  public byte[] reservedPadding = new byte[2];
}
