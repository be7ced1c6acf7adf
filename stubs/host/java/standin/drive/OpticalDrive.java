/*
 * Stand-in for a USB CD/DVD writer: not app code. It answers the SCSI/MMC commands the app sends
 * (the CDB of each USB mass-storage command block) from the Disc that is in it, keeps sense data
 * for REQUEST SENSE, ejects, and reports a press of its eject button through GET EVENT STATUS
 * NOTIFICATION. BulkOnlyDevice (USB) and SocketBridge (the ChromeOS bridge) carry the commands.
 */
package standin.drive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class OpticalDrive {

    /** What a command returns: data for the host (data-in commands) and the status byte of the CSW. */
    public static final class Reply {
        public final byte[] data;
        public final int status;

        Reply(byte[] data, int status) { this.data = data; this.status = status; }
    }

    private final String vendor, product, revision;
    private Disc disc;
    private int becomingReady;
    private long readyAt;
    private boolean ejectPressed;
    private final byte[] sense = new byte[18];
    /** Every CDB received, first byte = opcode; tests read it to see what the app sent. */
    public final List<byte[]> log = new ArrayList<>();

    public OpticalDrive(String vendor, String product, String revision) {
        this.vendor = vendor;
        this.product = product;
        this.revision = revision;
    }

    public synchronized void insert(Disc d) { insert(d, 0); }

    /** Loads a disc that spins up for the given time: until then the drive reports "becoming ready". */
    public synchronized void insert(Disc d, long spinUpMillis) {
        disc = d;
        becomingReady = 1;      // the first TEST UNIT READY after loading sees "becoming ready"
        readyAt = System.currentTimeMillis() + spinUpMillis;
    }

    /** Opens the tray: the disc comes out (a recordable disc keeps what was written, for inserting again). */
    public synchronized Disc eject() {
        Disc d = disc;
        disc = null;
        return d;
    }

    public synchronized Disc disc() { return disc; }

    /** The user presses the drive's eject button: the next media event reports an eject request. */
    public synchronized void pressEjectButton() { ejectPressed = true; }

    public synchronized Reply execute(byte[] cdb, byte[] out, int inLength) {
        log.add(cdb.clone());
        int op = cdb[0] & 0xFF;
        switch (op) {
            case 0x03: {                                    // REQUEST SENSE
                byte[] s = sense.clone();
                s[0] = 0x70;
                s[7] = 10;
                setSense(0, 0, 0);
                return good(s, inLength);
            }
            case 0x12:                                      // INQUIRY
                return good(inquiry(), inLength);
            case 0x4A:                                      // GET EVENT STATUS NOTIFICATION (media class)
                return good(mediaEvent(), inLength);
            case 0x46:                                      // GET CONFIGURATION
                return good(configuration(), inLength);
            case 0x1B: {                                    // START STOP UNIT
                int loej = cdb[4] & 0x03;
                if (loej == 2) disc = null;
                return good(null, inLength);
            }
            case 0x1E:                                      // PREVENT ALLOW MEDIUM REMOVAL
            case 0xBB:                                      // SET CD SPEED
            case 0xFD:                                      // vendor speed command
            case 0x3C:                                      // READ BUFFER
                return good(null, inLength);
        }
        if (disc == null) return check(2, 0x3A, 0x01, inLength);
        if (becomingReady > 0 || System.currentTimeMillis() < readyAt) {
            if (op == 0x00 && becomingReady > 0) becomingReady--;
            return check(2, 0x04, 0x01, inLength);          // not ready, becoming ready
        }
        // a DVD drive cannot read BD media: not ready, incompatible medium installed
        if (disc.profile() >= Disc.PROFILE_BD_ROM) return check(2, 0x30, 0x00, inLength);
        if (op == 0x00) return good(null, inLength);         // TEST UNIT READY
        switch (op) {
            case 0x51: return good(discInformation(), inLength);
            case 0x52: return trackInformation(cdb, inLength);
            case 0x43: return good((cdb[2] & 0x0F) == 1 ? multiSessionInfo() : toc(), inLength);
            case 0xAD: return discStructure(cdb, inLength);
            case 0x23: return good(formatCapacities(), inLength);
            case 0x28: {                                    // READ(10)
                long lba = be32(cdb, 2);
                int n = be16(cdb, 7);
                if (disc.isBlank()) return check(5, 0x21, 0x00, inLength);
                return good(disc.readData(lba, n), inLength);
            }
            case 0xBE: {                                    // READ CD (CD-DA)
                long lba = be32(cdb, 2);
                int n = (cdb[6] & 0xFF) << 16 | (cdb[7] & 0xFF) << 8 | (cdb[8] & 0xFF);
                byte[] frames = disc.readAudio(lba, n);
                if (frames == null) return check(5, 0x64, 0x00, inLength);
                return good(frames, inLength);
            }
            case 0x2A: {                                    // WRITE(10)
                long lba = (int) be32(cdb, 2);
                if (out == null || !disc.write(lba, out, 0, out.length)) return check(5, 0x21, 0x02, inLength);
                return good(null, inLength);
            }
            case 0x5D:                                      // SEND CUE SHEET
                if (out != null) disc.sendCueSheet(out);
                return good(null, inLength);
            case 0x55:                                      // MODE SELECT(10): write parameters
                if (out != null) disc.writeParameters(out);
                return good(null, inLength);
            case 0x5B:                                      // CLOSE TRACK/SESSION: 1 track, 2 session, 5-6 finalize (DVD+R)
                if ((cdb[2] & 0x07) >= 2) disc.closeSession((cdb[2] & 0x07) >= 5);
                return good(null, inLength);
            case 0x35:                                      // SYNCHRONIZE CACHE
                disc.synchronize();
                return good(null, inLength);
            case 0xA4:                                      // REPORT KEY: the RPC state (format 8) of an RPC-II drive set to region 1; no CSS keys
                if ((cdb[10] & 0x3F) != 8) return check(5, 0x24, 0x00, inLength);
                return good(new byte[]{0, 6, 0, 0, 0x40, (byte) 0xFE, 1, 0}, inLength);
            case 0xA1:                                      // BLANK
                if (!disc.isErasable()) return check(5, 0x30, 0x05, inLength);
                disc.blank();
                return good(null, inLength);
            case 0x04:                                      // FORMAT UNIT
                if (!disc.isErasable()) return check(5, 0x30, 0x05, inLength);
                disc.format();
                return good(null, inLength);
        }
        return check(5, 0x20, 0x00, inLength);              // invalid command operation code
    }

    // ---------------------------------------------------------------------------------------------

    private byte[] inquiry() {
        byte[] b = new byte[96];
        b[0] = 0x05;                    // CD/DVD device
        b[1] = (byte) 0x80;             // removable
        b[3] = 0x02;
        b[4] = 91;
        ascii(b, 8, 8, vendor);
        ascii(b, 16, 16, product);
        ascii(b, 32, 4, revision);
        return b;
    }

    private byte[] mediaEvent() {
        byte[] b = new byte[8];
        b[1] = 6;
        b[2] = 0x04;                    // media class
        b[3] = 0x10;
        if (ejectPressed) {
            b[4] = 0x01;                // eject request
            ejectPressed = false;
        }
        b[5] = (byte) (disc != null ? 0x02 : 0x00);
        return b;
    }

    private byte[] configuration() {
        byte[] b = new byte[16];
        b[3] = 12;
        int profile = disc == null ? 0 : disc.profile();
        b[6] = (byte) (profile >> 8);
        b[7] = (byte) profile;
        return b;
    }

    private byte[] discInformation() {
        byte[] b = new byte[32];
        b[1] = 0x20;
        int[] last = disc.lastSession();
        int status = disc.isBlank() ? 0x00 : 0x0E;            // blank, or complete with the last session closed
        if (disc instanceof Disc.Recordable && !disc.isBlank() && !((Disc.Recordable) disc).isClosed())
            status = 0x01;                                     // written and appendable (or its session still open)
        if (disc.isErasable()) status |= 0x10;
        b[2] = (byte) status;
        b[3] = 1;
        b[4] = (byte) last[0];
        b[5] = (byte) last[1];
        b[6] = (byte) last[2];
        // last possible lead-out start as MSF (recordable discs)
        long lo = disc.capacity() + 150;
        b[21] = (byte) (lo / (75 * 60));
        b[22] = (byte) (lo / 75 % 60);
        b[23] = (byte) (lo % 75);
        return b;
    }

    private Reply trackInformation(byte[] cdb, int inLength) {
        byte[] b = new byte[36];
        b[1] = 34;
        long[] starts = disc.trackStarts();
        int number = (int) be32(cdb, 2);
        int type = cdb[1] & 0x03;
        int track;
        if (type == 1) track = number;                              // by track number
        else {                                                      // by LBA
            track = 1;
            for (int i = 0; i + 1 < starts.length; i++) if (number >= starts[i]) track = i + 1;
        }
        if (starts.length < 2 || track < 1 || track > starts.length - 1) {
            // blank disc, or an appendable one's next session: the invisible track that can be written
            b[2] = (byte) Math.max(1, track); b[3] = (byte) disc.lastSession()[0];
            b[6] = 0x41;                                           // blank, next writable address valid
            put32(b, 8, disc.nextWritable());
            put32(b, 12, disc.nextWritable());
            put32(b, 16, disc.capacity() - disc.nextWritable());
            put32(b, 24, disc.capacity());
            return good(b, inLength);
        }
        long start = starts[track - 1], size = disc.trackEnd(track) - start;
        b[2] = (byte) track;
        b[3] = 1;
        b[5] = (byte) (disc.isAudioTrack(track) ? 0x00 : 0x04);
        b[6] = 0x01;
        put32(b, 8, start);
        put32(b, 12, 0);
        put32(b, 24, size);
        put32(b, 28, disc.trackEnd(track) - 1);
        return good(b, inLength);
    }

    /** READ TOC format 1: the first and last complete session, and the first track of the last one with its start. */
    private byte[] multiSessionInfo() {
        int[] last = disc.lastSession();
        boolean open = disc instanceof Disc.Recordable && !((Disc.Recordable) disc).isClosed();
        int session = open ? last[0] - 1 : last[0], track = open ? last[1] - 1 : last[1];
        long[] starts = disc.trackStarts();
        byte[] b = new byte[12];
        b[1] = 10;
        b[2] = 1;
        b[3] = (byte) session;
        b[5] = (byte) (track >= 1 && disc.isAudioTrack(track) ? 0x10 : 0x14);
        b[6] = (byte) track;
        put32(b, 8, track >= 1 && track < starts.length ? starts[track - 1] : 0);
        return b;
    }

    private byte[] toc() {
        long[] starts = disc.trackStarts();
        int n = Math.max(0, starts.length - 1);
        byte[] b = new byte[4 + 8 * (n + 1)];
        int len = 2 + 8 * (n + 1);
        b[0] = (byte) (len >> 8);
        b[1] = (byte) len;
        b[2] = 1;
        b[3] = (byte) n;
        for (int i = 0; i <= n; i++) {
            int o = 4 + 8 * i;
            boolean leadOut = i == n;
            b[o + 1] = (byte) (0x10 | (leadOut || !disc.isAudioTrack(i + 1) ? 0x04 : 0x00));
            if (leadOut && n > 0 && disc.isAudioTrack(n)) b[o + 1] = 0x10;
            b[o + 2] = (byte) (leadOut ? 0xAA : i + 1);
            put32(b, o + 4, starts.length == 0 ? 0 : starts[i]);
        }
        return b;
    }

    private Reply discStructure(byte[] cdb, int inLength) {
        int format = cdb[7] & 0xFF;
        byte[] b = new byte[format == 2 ? 2052 : format == 0 ? 2052 : 8];
        b[0] = (byte) ((b.length - 2) >> 8);
        b[1] = (byte) (b.length - 2);
        if (format == 0) {
            if (disc.profile() < Disc.PROFILE_DVD_ROM) return check(5, 0x30, 0x02, inLength);
            b[4] = 0x01;                                            // DVD-ROM, version 1
            put32(b, 8, 0x030000);                                  // start PSN of the data area
            put32(b, 12, 0x030000 + disc.usedSectors() - 1);        // end PSN
        }
        // format 1 (copyright): byte 4 = 0, no CSS
        return good(b, inLength);
    }

    private byte[] formatCapacities() {
        byte[] b = new byte[12];
        b[3] = 8;
        put32(b, 4, disc.capacity());
        b[8] = (byte) (disc.isBlank() ? 0x01 : 0x02);
        b[10] = 0x08;                                               // 2048-byte blocks
        return b;
    }

    // ---------------------------------------------------------------------------------------------

    private void setSense(int key, int asc, int ascq) {
        java.util.Arrays.fill(sense, (byte) 0);
        sense[2] = (byte) key;
        sense[12] = (byte) asc;
        sense[13] = (byte) ascq;
    }

    private Reply check(int key, int asc, int ascq, int inLength) {
        setSense(key, asc, ascq);
        return new Reply(new byte[inLength], 1);
    }

    private Reply good(byte[] data, int inLength) {
        byte[] b = new byte[inLength];
        if (data != null) System.arraycopy(data, 0, b, 0, Math.min(data.length, inLength));
        return new Reply(b, 0);
    }

    static long be32(byte[] b, int p) {
        return ((b[p] & 0xFFL) << 24) | ((b[p + 1] & 0xFF) << 16) | ((b[p + 2] & 0xFF) << 8) | (b[p + 3] & 0xFF);
    }

    static int be16(byte[] b, int p) { return (b[p] & 0xFF) << 8 | (b[p + 1] & 0xFF); }

    static void put32(byte[] b, int p, long v) {
        for (int i = 0; i < 4; i++) b[p + i] = (byte) (v >> (24 - 8 * i));
    }

    private static void ascii(byte[] b, int p, int len, String s) {
        byte[] t = s.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < len; i++) b[p + i] = i < t.length ? t[i] : (byte) ' ';
    }
}
