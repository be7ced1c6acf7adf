package kr.co.obbelix.udlink.f.format;

import java.nio.ByteBuffer;

/**
 * The 7-byte recording date of an ISO9660 directory record: years since 1900, month, day, hour,
 * minute, second and the GMT offset in 15-minute steps. Reading it moves the buffer past it.
 */
public class RecordDate {
    public int year;
    public byte month;
    public byte day;
    public byte hour;
    public byte minute;
    public byte second;
    public byte gmtOffset;

    public RecordDate(ByteBuffer buffer) {
        year = 1900 + (buffer.get() & 0xFF);
        month = buffer.get();
        day = buffer.get();
        hour = buffer.get();
        minute = buffer.get();
        second = buffer.get();
        gmtOffset = buffer.get();
    }
}
