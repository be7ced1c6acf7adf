/*
 * Packs the timestamp fields back into their on-disc form: toBytes writes them in declaration
 * order into a new 12-byte little-endian buffer, two 16-bit values followed by eight single bytes.
 */
package kr.co.obbelix.udlink.udf;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 12-byte UDF timestamp (ECMA-167 1/7.3), filled by TimeConverter.decodeTimestamp.
 */
public class DiscSession {
    public char typeAndTimezone;
    public char year;
    public byte month;
    public byte day;
    public byte hour;
    public byte minute;
    public byte second;
    public byte centiseconds;
    public byte hundredsOfMicroseconds;
    public byte microseconds;

    public ByteBuffer toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(12);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Each char field goes out as two bytes, low byte first, because of the byte order set
        // above.
        buffer.putChar(typeAndTimezone);
        buffer.putChar(year);
        buffer.put(month);
        buffer.put(day);
        buffer.put(hour);
        buffer.put(minute);
        buffer.put(second);
        buffer.put(centiseconds);
        buffer.put(hundredsOfMicroseconds);
        buffer.put(microseconds);
        ((Buffer) buffer).rewind();
        return buffer;
    }
}
