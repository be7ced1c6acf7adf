package kr.co.obbelix.udlink.udf.base;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class UdfBase {
  private static final byte[] IMPLEMENTATION_ID = new byte[]{0x2a, 0x44, 0x49, 0x53, 0x43, 0x20, 0x4c, 0x49, 0x4e, 0x4b};

  /**
   * One type byte plus two bytes per char, so "ABC" gives 7. Past 63 characters the byte cast
   * wraps negative.
   */
  public static byte getDstringLength(String input) {
    return (byte)(input.length() * 2 + 1);
  }

  /**
   * Type 8 reads len - 1 single bytes with the platform charset. Any other type reads big-endian
   * char pairs from index 1 while i < len - 1, so len 7 yields three chars.
   */
  public static String readDString(byte[] d, int len) {
    if (d[0] == 8) {
      return new String(d, 1, len - 1);
    } else {
      StringBuilder sb = new StringBuilder();
      for(int i = 1; i < len - 1; i += 2) {
        ByteBuffer b = ByteBuffer.allocate(2);
        b.put(d, i, 2);
        ((Buffer) b).rewind();
        char c = b.getChar();
        sb.append(c);
      }
      return sb.toString();
    }
  }

  public static String readDStringFromLastByte(byte[] d) {
    byte type = d[0];
    // The last byte holds the used length plus one. Zero clamps to an empty string; the byte is
    // signed, so values above 127 come out negative.
    int ln =  d[d.length-1] - 1 ;
    if (ln == -1) {
      ln = 0;
    }
    if (type == 8) {
      return new String(d, 1, ln);
    } else {
      StringBuilder sb = new StringBuilder();
      for(int i = 1; i < ln; i += 2) {
        ByteBuffer b = ByteBuffer.allocate(2);
        b.put(d, i, 2);
        ((Buffer) b).rewind();
        char c = b.getChar();
        sb.append(c);
      }
      return sb.toString();
    }
  }

  /**
   * Basic implementation of converting String to byte representation.
   * @param data The data byte array to be written to.
   * @param str The input string to encode.
   */
  public static void writeLatinString(byte[] data, String str) {
    char[] chars = str.toCharArray();
    byte[] tmp = new byte[chars.length];
    for (int i = 0; i < tmp.length; i++) {
      // The cast keeps only the low eight bits of each char. No type or length byte is written.
      tmp[i] = (byte) chars[i];
    }
    System.arraycopy(tmp, 0, data, 0, tmp.length);
  }

  /**
   * rawData needs at least ten bytes, and only those are overwritten.
   */
  public static void fillImplementationId(byte[] rawData) {
    for (int i = 0; i < IMPLEMENTATION_ID.length; i++) {
      rawData[i] = IMPLEMENTATION_ID[i];
    }
  }

  /**
   * Basic implementation of converting a String to its big-endian Unicode byte representation.
   * @param data The data byte array to be written to.
   * @param str The input string to encode.
   */
  public void writeUnicodeString(byte[] data, String str) {
    // Layout matches readDString's non-8 branch. data needs 1 + 2 * length bytes, and no length
    // byte is written.
    byte type = 16;
    data[0] = type;
    for (int i = 0; i < str.length(); i++) {
      ByteBuffer b = ByteBuffer.allocate(2);
      b.order(ByteOrder.BIG_ENDIAN);
      b.putChar(str.charAt(i));
      ((Buffer) b).rewind();
      byte[] writeb = b.array();
      for (int j = 0; j < 2; j++) {
        data[i * 2 + 1 + j] = writeb[j];
      }
    }
  }

  /**
   * The disk sector the descriptor resides on.
   */
  protected int location;
}
