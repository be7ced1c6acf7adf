package kr.co.obbelix.udlink.udf;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kr.co.obbelix.udlink.udf.base.UdfBase;

/**
 * Six bytes: a little-endian int length, then a 16-bit position. Positions above 65535 can't be
 * held in extentPosition.
 */
public class UdfShortAd extends UdfBase {

  /*This converts this object into a little-endian byte array.*/
  public ByteBuffer toBytes() {
    ByteBuffer buffer = ByteBuffer.allocate(6);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    buffer.putInt(extentLength);
    buffer.putChar(extentPosition);
    ((Buffer) buffer).rewind();
    return buffer;
  }

  /* The length of the extent. */
  public int extentLength;

  /* The offset into the partition specified. */
  public char extentPosition;

}
