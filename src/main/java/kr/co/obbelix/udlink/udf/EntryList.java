/*
 * EntryList reads a run of 4-byte integers into a list and stops at the first value of -1, which
 * is not stored. Both factories delegate to private constructors that share readEntries. getEntry
 * then gives indexed access to the parsed values.
 */
package kr.co.obbelix.udlink.udf;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class EntryList {

    ArrayList<Integer> entries;

    /**
     * The block is read in whatever byte order it already has. Reading starts at its current
     * position and leaves that position just after the terminator.
     */
    private EntryList(ByteBuffer buffer) {
        entries = new ArrayList<>();
        readEntries(buffer);
    }

    /**
     * The bytes are copied into a little-endian buffer, and flip sets the limit to the array
     * length. A missing -1 therefore ends in BufferUnderflowException rather than a read past the
     * data.
     */
    private EntryList(byte[] arrays) {
        entries = new ArrayList<>();

        ByteBuffer buffer = ByteBuffer.allocate(arrays.length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(arrays);
        ((Buffer) buffer).flip();

        readEntries(buffer);
    }

    public static EntryList fromBytes(byte[] arrays) {
        return new EntryList(arrays);
    }

    // Reads entries until the -1 terminator
    private void readEntries(ByteBuffer buffer) {
        ((Buffer) buffer).position(buffer.position());
        // Each pass consumes 4 bytes. For the bytes 05 00 00 00 FF FF FF FF, the list ends up
        // holding only 5.
        while (true) {
            int ent = buffer.getInt();
            if (ent == -1) {
                return;
            }
            entries.add(ent);
        }
    }

    public static EntryList fromBuffer(ByteBuffer block) {
        return new EntryList(block);
    }

    /**
     * Indexes follow the order in which values were read. An index outside the list throws from
     * ArrayList.get.
     */
    public int getEntry(int index) {
        return entries.get(index);
    }
}
