/*
 * IndirectEntry parses a block with a fixed header that records where its table of 4-byte integers
 * begins and how many entries it has. It then collects count + extra + 1 of those integers for
 * indexed lookup. Both factories route through parse.
 */
package kr.co.obbelix.udlink.udf;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class IndirectEntry {

    byte[] identifier;
    char offset;
    int count;
    int extra;
    ArrayList<Integer> entries;

    private IndirectEntry(ByteBuffer buffer) {
        identifier = new byte[128];
        entries = new ArrayList<>();
        parse(buffer);
    }

    private IndirectEntry(byte[] arrays) {
        identifier = new byte[128];
        entries = new ArrayList<>();

        ByteBuffer buffer = ByteBuffer.allocate(arrays.length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(arrays);
        ((Buffer) buffer).flip();

        parse(buffer);
    }

    public static IndirectEntry fromBytes(byte[] arrays) {
        return new IndirectEntry(arrays);
    }

    /**
     * The header takes 152 bytes: a 2-byte offset, 2 skipped bytes, 128 identifier bytes, 4
     * skipped bytes, the count and extra ints, and four skipped chars.
     */
    private void parse(ByteBuffer buffer) {
        int position = buffer.position();
        offset = buffer.getChar();
        buffer.getChar();
        buffer.get(identifier);
        buffer.getInt();
        count = buffer.getInt();
        extra = buffer.getInt();
        buffer.getChar();
        buffer.getChar();
        buffer.getChar();
        buffer.getChar();

        // The entries start at the offset stored in the first field
        ((Buffer) buffer).position(position + offset);
        // For count 3 and extra 1, this reads 5 integers. The data must reach offset + 4 * total
        // bytes, or getInt throws.
        int total = count + extra + 1;
        for (int ei = 0; ei < total; ei++) {
            entries.add(buffer.getInt());
        }
    }

    public static IndirectEntry fromBuffer(ByteBuffer block) {
        return new IndirectEntry(block);
    }

    /**
     * An index outside the list prints the stack trace and yields 0, so a stored 0 cannot be told
     * apart from a miss.
     */
    public int getEntry(int index) {
        int ret = 0;
        try {
            ret = entries.get(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

}
