/*
 * Checks that TableOfContents reads a READ TOC format 0 reply built by the toc helper. It checks
 * the first and last track numbers, each track's start LBA, and the frame list, which adds the
 * 150-frame lead-in offset to every entry including the lead-out.
 */
package kr.co.obbelix.udlink.atapi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TableOfContentsTest {

    /** READ TOC format 0: 4-byte header, then 8 bytes per track and one for the lead-out (track 0xAA). */
    private static byte[] toc(int... lbas) {
        int n = lbas.length;
        byte[] b = new byte[4 + 8 * n];
        // The length field does not count its own two bytes. For three entries it is 2 + 24 = 26
        // in a 28-byte array.
        int length = 2 + 8 * n;
        b[0] = (byte) (length >> 8);
        b[1] = (byte) length;
        b[2] = 1;
        // The last entry is the lead-out, so the last real track number is n - 1.
        b[3] = (byte) (n - 1);
        for (int i = 0; i < n; i++) {
            int o = 4 + 8 * i;
            b[o + 1] = 0x10;
            b[o + 2] = (byte) (i == n - 1 ? 0xAA : i + 1);
            // Each LBA is written big-endian into descriptor bytes 4 to 7.
            b[o + 4] = (byte) (lbas[i] >> 24);
            b[o + 5] = (byte) (lbas[i] >> 16);
            b[o + 6] = (byte) (lbas[i] >> 8);
            b[o + 7] = (byte) lbas[i];
        }
        return b;
    }

    @Test
    public void parsesTracksAndLeadOut() {
        TableOfContents t = new TableOfContents(toc(0, 22500, 300000));
        assertEquals(1, t.getFirstTrack());
        assertEquals(2, t.getLastTrack());
        assertEquals(22500, t.getFrame(1));
        assertEquals(300000, t.getFrame(2));
        // Each LBA plus 150: 0 gives 150, 22500 gives 22650 and the lead-out 300000 gives 300150.
        // getFrame above returns the LBA without the offset.
        assertEquals("150 22650 300150", t.listFrames());
    }
}
