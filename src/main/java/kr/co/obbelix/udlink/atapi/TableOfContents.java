/*
 * Parses a table-of-contents reply: bytes become unsigned ints, the header gives a big-endian
 * length and the first and last track numbers, and each 8-byte descriptor after offset 4 becomes a
 * TrackEntry stored in a Vector. The accessors index that Vector by zero-based position, not by
 * track number, and throw NullPointerException if the input was null, since no Vector is then
 * created.
 */
package kr.co.obbelix.udlink.atapi;

import java.util.Vector;

/* Holds parsed Table of contents data and utility methods */

public class TableOfContents {

    class TrackEntry {
        int control;
        long frame;
        public TrackEntry(int[] input_data, int offset) {
            control = 0;
            if (null != input_data) {
                control = input_data[offset + 1];
                int adr = input_data[offset + 2];
                frame = readBigEndian(input_data, offset + 4);
            }
        }

        public TrackEntry() {
        }

        /**
         * The four address bytes are read big-endian, e.g. 00 00 12 2A gives frame 4650.
         */
        private long readBigEndian(int[] data, int offset) {
            long result = 0;
            result += (data[offset] << 24);
            result += (data[offset + 1] << 16);
            result += (data[offset + 2] << 8);
            result += (data[offset + 3] << 0);

            return result;
        }

        public int getControl() {
            return control;
        }

        public boolean setFrame(long frame) {
            this.frame = frame;
            return true;
        }
        public long getFrame() {
            return frame;
        }


    }

    private int length;

    private int[] raw = null;

    private int firstTrack;
    private int lastTrack;

    private Vector entries;

    public TableOfContents(byte[] input_data) {
        if (null != input_data) {
            int len = input_data.length;
            raw = new int[len];
            for (int i = 0; i < len; i++) {
                if (input_data[i] < 0)
                    raw[i] = input_data[i] + 256;
                else
                    raw[i] = input_data[i];
            }
        }
        parse();
    }

    private void parse() {
        if (raw == null)
            return;
        int startValue = 0;

        length = (raw[0] << 8) + (raw[1]);
        firstTrack = raw[2];
        lastTrack = raw[3];

        entries = new Vector();

        // The length excludes its own two bytes, so descriptors run up to index length+2: with
        // length 18 the loop reads entries at offsets 4 and 12 and stops. The raw array must hold
        // at least that many bytes.
        for (int i = 4; i < length-2; i+=8) {
            TrackEntry entry = new TrackEntry(raw, i);
            entries.add(startValue, entry);
            startValue++;
        }

    }

    public int getFirstTrack() {
        return firstTrack;
    }

    public boolean isDataTrack(int track) {
        TrackEntry current = new TrackEntry();
        current = (TrackEntry) entries.elementAt(track);
        // True when bit 0x04 of the control byte is clear: control 0x10 gives true, 0x14 gives
        // false.
        if ((current.getControl() & 0x04) == 0)
            return true;
        else
            return false;
    }

    public boolean setFrame(int track, long frame) {
        TrackEntry current = new TrackEntry();
        current = (TrackEntry) entries.elementAt(track);
        current.setFrame(frame);
        entries.set(track, current);
        return true;
    }

    public int getLastTrack() {
        return lastTrack;
    }

    public long getFrame(int track) {
        TrackEntry current = new TrackEntry();
        current = (TrackEntry) entries.elementAt(track);
        return current.getFrame();
    }


    /* Returns string list of frame numbers commonly used
     * for calling external tools
     */
    public String listFrames() {
        String resultStr = "";
        long current;

        for (int i = 0; i < entries.size(); i++) {
            current = ((TrackEntry) entries.elementAt(i)).getFrame();
            // Each frame is printed with 150 added and separated by single spaces with none
            // trailing, e.g. frames 0 and 4650 give "150 4800".
            resultStr += current + 150;
            if (i != entries.size()-1)
                resultStr += " ";
        }

        return resultStr;
    }



}
