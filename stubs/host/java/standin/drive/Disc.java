/*
 * Stand-in for the discs of the optical drive (see OpticalDrive): not app code. A disc is a data
 * image (ISO9660/Joliet or UDF), an audio CD made from WAV files, or a blank recordable disc that
 * keeps what is written to it.
 */
package standin.drive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public abstract class Disc {
    public static final int PROFILE_CD_ROM = 0x08, PROFILE_CD_R = 0x09, PROFILE_CD_RW = 0x0A,
            PROFILE_DVD_ROM = 0x10, PROFILE_DVD_R = 0x11, PROFILE_DVD_PLUS_RW = 0x1A, PROFILE_DVD_PLUS_R = 0x1B,
            PROFILE_BD_ROM = 0x40;
    public static final int DATA_SECTOR = 2048, AUDIO_FRAME = 2352;

    /** Current profile that GET CONFIGURATION reports. */
    public abstract int profile();

    /** Start LBA of each track, then the lead-out. Empty for a blank disc. */
    public abstract long[] trackStarts();

    /** Whether track n (1-based) holds audio. */
    public abstract boolean isAudioTrack(int track);

    /** Whether READ DISC INFORMATION reports the disc as blank (status 0). */
    public boolean isBlank() { return false; }

    public boolean isErasable() { return false; }

    /** Sectors the disc can hold (the last possible lead-out), for recordable discs. */
    public long capacity() { return trackStarts().length == 0 ? 0 : trackStarts()[trackStarts().length - 1]; }

    /** Sectors in use: the lead-out of the last track. */
    public long usedSectors() { long[] t = trackStarts(); return t.length == 0 ? 0 : t[t.length - 1]; }

    /** n user-data sectors of 2048 bytes from lba; zeros where the disc holds none. */
    public abstract byte[] readData(long lba, int n);

    /** n CD-DA frames of 2352 bytes from lba, or null where the disc has no audio there. */
    public abstract byte[] readAudio(long lba, int n);

    public boolean write(long lba, byte[] data, int offset, int length) { return false; }

    public void sendCueSheet(byte[] cue) {}

    /** MODE SELECT(10) data: the write parameters page (5) says how the next writes are recorded. */
    public void writeParameters(byte[] modeData) {}

    /** SYNCHRONIZE CACHE: what was written is on the disc. */
    public void synchronize() {}

    /** CLOSE TRACK/SESSION, session function: the open session is closed (and the disc with it, if asked). */
    public void closeSession(boolean finalize) {}

    /** Sessions on the disc (an empty one that can still be written counts), and the first and last track of the last one. */
    public int[] lastSession() { return new int[]{1, 1, Math.max(1, trackStarts().length - 1)}; }

    /** The sector after the last one of track n (1-based). */
    public long trackEnd(int track) { return trackStarts()[track]; }

    /** Where the next write goes on a recordable disc (the start of the blank track). */
    public long nextWritable() { return usedSectors(); }

    public void blank() {}

    public void format() {}

    // ---------------------------------------------------------------------------------------------

    /** A pressed data disc read from an image file: one data track. */
    public static class Image extends Disc {
        final byte[] image;
        final int profile;

        public Image(File file) throws IOException { this(Files.readAllBytes(file.toPath())); }

        public Image(byte[] image) {
            this.image = image;
            // a CD holds at most 80 minutes of 2048-byte sectors
            this.profile = image.length <= 360000L * DATA_SECTOR ? PROFILE_CD_ROM : PROFILE_DVD_ROM;
        }

        /** A pressed disc of the given profile (e.g. PROFILE_BD_ROM, which a DVD drive cannot read). */
        public Image(byte[] image, int profile) {
            this.image = image;
            this.profile = profile;
        }

        @Override public int profile() { return profile; }
        @Override public long[] trackStarts() { return new long[]{0, (image.length + DATA_SECTOR - 1) / DATA_SECTOR}; }
        @Override public boolean isAudioTrack(int track) { return false; }
        @Override public byte[] readData(long lba, int n) { return slice(image, lba * DATA_SECTOR, n * DATA_SECTOR); }
        @Override public byte[] readAudio(long lba, int n) { return null; }
    }

    /** An audio CD: one track per WAV file (44.1 kHz, 16 bit, stereo), laid one after another from LBA 0. */
    public static class Audio extends Disc {
        final byte[] pcm;
        final long[] starts;

        public Audio(List<File> wavs) throws IOException {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            starts = new long[wavs.size() + 1];
            for (int i = 0; i < wavs.size(); i++) {
                starts[i] = all.size() / AUDIO_FRAME;
                byte[] samples = wavSamples(Files.readAllBytes(wavs.get(i).toPath()));
                all.write(samples);
                int pad = (AUDIO_FRAME - samples.length % AUDIO_FRAME) % AUDIO_FRAME;
                all.write(new byte[pad]);
            }
            starts[wavs.size()] = all.size() / AUDIO_FRAME;
            pcm = all.toByteArray();
        }

        Audio(byte[] pcm, long[] starts) { this.pcm = pcm; this.starts = starts; }

        @Override public int profile() { return PROFILE_CD_ROM; }
        @Override public long[] trackStarts() { return starts.clone(); }
        @Override public boolean isAudioTrack(int track) { return true; }
        @Override public byte[] readData(long lba, int n) { return new byte[n * DATA_SECTOR]; }
        @Override public byte[] readAudio(long lba, int n) { return slice(pcm, lba * AUDIO_FRAME, n * AUDIO_FRAME); }

        /** The PCM samples of track n (1-based), as the disc holds them. */
        public byte[] trackSamples(int track) {
            return slice(pcm, starts[track - 1] * AUDIO_FRAME, (int) (starts[track] - starts[track - 1]) * AUDIO_FRAME);
        }

        /** The little-endian 16-bit stereo samples of a 44.1 kHz WAV file. */
        public static byte[] wavSamples(byte[] wav) throws IOException {
            if (wav.length < 12 || !new String(wav, 0, 4, "US-ASCII").equals("RIFF"))
                throw new IOException("not a WAV file");
            int p = 12;
            while (p + 8 <= wav.length) {
                String id = new String(wav, p, 4, "US-ASCII");
                int size = le32(wav, p + 4);
                if (id.equals("fmt ")) {
                    int channels = le16(wav, p + 10), rate = le32(wav, p + 12), bits = le16(wav, p + 22);
                    if (channels != 2 || rate != 44100 || bits != 16)
                        throw new IOException("a CD track needs 44.1 kHz 16-bit stereo");
                } else if (id.equals("data")) {
                    return slice(wav, p + 8, Math.min(size, wav.length - p - 8));
                }
                p += 8 + size + (size & 1);
            }
            throw new IOException("WAV file without data");
        }
    }

    /**
     * A blank CD-R, CD-RW, DVD-R, DVD+R or DVD+RW. It keeps what is written: CD-DA frames of an audio
     * session (layout from the cue sheet) or 2048-byte data sectors, one data track per session. Once
     * closed it reads back as the disc that was written. MODE SELECT's write parameters page says how:
     * the write type (session-at-once ends its session at SYNCHRONIZE CACHE, the others at CLOSE
     * SESSION) and multi-session (00: the disc is closed with the session; otherwise it stays
     * appendable). An appendable CD's next session starts after the lead-out and the next lead-in and
     * pre-gap: 11400 sectors after the end of the first session, 6900 after later ones. On DVDs this
     * stand-in starts it right after the last.
     */
    public static class Recordable extends Disc {
        final int profile;
        final long capacity;
        final java.util.TreeMap<Long, byte[]> sectors = new java.util.TreeMap<>();
        long[] cueStarts;       // track starts from the cue sheet, lead-out last
        boolean closed;
        boolean formatted;
        final List<long[]> sessions = new ArrayList<>();   // closed data sessions: first sector, last + 1
        long sessionStart;      // first sector of the open session (the next writable address of an appendable disc)
        int writeType = 1, multiSession;                   // write parameters page: TAO, no next session

        public Recordable(int profile) {
            this.profile = profile;
            // 80-minute CD (79:59:74 lead-out), 4.7 GB DVD
            this.capacity = profile == PROFILE_CD_R || profile == PROFILE_CD_RW ? 359849 : 2295104;
        }

        @Override public int profile() { return profile; }
        @Override public boolean isBlank() { return sectors.isEmpty() && !closed; }
        @Override public boolean isErasable() { return profile == PROFILE_CD_RW || profile == PROFILE_DVD_PLUS_RW; }
        @Override public long capacity() { return capacity; }

        public boolean isClosed() { return closed; }

        boolean isAudio() { return cueStarts != null; }

        @Override public long[] trackStarts() {
            if (isBlank()) return new long[0];
            if (isAudio()) return cueStarts.clone();
            List<long[]> tracks = tracks();
            long[] starts = new long[tracks.size() + 1];
            for (int i = 0; i < tracks.size(); i++) starts[i] = tracks.get(i)[0];
            starts[tracks.size()] = tracks.get(tracks.size() - 1)[1];
            return starts;
        }

        /** The data tracks: one per closed session, then the open session's if it holds data. */
        List<long[]> tracks() {
            List<long[]> tracks = new ArrayList<>(sessions);
            if (!sectors.isEmpty() && sectors.lastKey() >= sessionStart) tracks.add(new long[]{sessionStart, sectors.lastKey() + 1});
            return tracks;
        }

        @Override public long trackEnd(int track) { return isAudio() ? super.trackEnd(track) : tracks().get(track - 1)[1]; }

        @Override public long nextWritable() { return isAudio() || tracks().size() == sessions.size() ? sessionStart : sectors.lastKey() + 1; }

        @Override public int[] lastSession() {
            if (isBlank() || isAudio()) return super.lastSession();
            int n = sessions.size() + (closed ? 0 : 1);
            return new int[]{n, n, n};
        }

        @Override public boolean isAudioTrack(int track) { return isAudio(); }

        @Override public long usedSectors() {
            return sectors.isEmpty() ? 0 : Math.max(0, sectors.lastKey() + 1);
        }

        @Override public byte[] readData(long lba, int n) {
            byte[] out = new byte[n * DATA_SECTOR];
            for (int i = 0; i < n; i++) {
                byte[] s = sectors.get(lba + i);
                if (s != null) System.arraycopy(s, 0, out, i * DATA_SECTOR, Math.min(DATA_SECTOR, s.length));
            }
            return out;
        }

        @Override public byte[] readAudio(long lba, int n) {
            if (!isAudio()) return null;
            byte[] out = new byte[n * AUDIO_FRAME];
            for (int i = 0; i < n; i++) {
                byte[] s = sectors.get(lba + i);
                if (s != null) System.arraycopy(s, 0, out, i * AUDIO_FRAME, Math.min(AUDIO_FRAME, s.length));
            }
            return out;
        }

        @Override public boolean write(long lba, byte[] data, int offset, int length) {
            if (closed && !isErasable()) return false;
            int size = isAudio() ? AUDIO_FRAME : DATA_SECTOR;
            for (int p = 0; p + size <= length; p += size, lba++) {
                if (lba < 0) continue;      // the lead-in pre-gap holds no user data
                if (lba >= capacity || lba < sessionStart) return false;
                byte[] s = new byte[size];
                System.arraycopy(data, offset + p, s, 0, size);
                sectors.put(lba, s);
            }
            return true;
        }

        /** SAO cue sheet: 8-byte entries (CTL/ADR, TNO, INDEX, form, SCMS, M, S, F); index 1 starts a track. */
        @Override public void sendCueSheet(byte[] cue) {
            List<Long> starts = new ArrayList<>();
            long leadOut = -1;
            for (int p = 0; p + 8 <= cue.length; p += 8) {
                int tno = cue[p + 1] & 0xFF, index = cue[p + 2] & 0xFF;
                long lba = ((cue[p + 5] & 0xFF) * 60L + (cue[p + 6] & 0xFF)) * 75 + (cue[p + 7] & 0xFF) - 150;
                if (tno == 0xAA) leadOut = lba;
                else if (tno >= 1 && tno <= 99 && index == 1) starts.add(lba);
            }
            if (leadOut >= 0) starts.add(leadOut);
            cueStarts = new long[starts.size()];
            for (int i = 0; i < cueStarts.length; i++) cueStarts[i] = starts.get(i);
        }

        /** Page 5 after the 8-byte header and the block descriptors: byte 2 write type, byte 3 bits 7-6 multi-session. */
        @Override public void writeParameters(byte[] modeData) {
            int p = 8 + OpticalDrive.be16(modeData, 6);
            if ((modeData[p] & 0x3F) != 5) return;
            writeType = modeData[p + 2] & 0x0F;
            multiSession = (modeData[p + 3] >> 6) & 0x03;
        }

        @Override public void synchronize() { if (writeType == 2) closeSession(false); }

        @Override public void closeSession(boolean finalize) {
            if (closed || sectors.isEmpty() && !isAudio()) return;
            if (!isAudio() && sectors.lastKey() >= sessionStart) {
                sessions.add(new long[]{sessionStart, sectors.lastKey() + 1});
                boolean cd = profile == PROFILE_CD_R || profile == PROFILE_CD_RW;
                sessionStart = sectors.lastKey() + 1 + (cd ? (sessions.size() == 1 ? 11400 : 6900) : 0);
            }
            if (finalize || multiSession == 0) closed = true;
        }

        @Override public void blank() { sectors.clear(); cueStarts = null; closed = false; sessions.clear(); sessionStart = 0; }

        @Override public void format() { formatted = true; }
    }

    // ---------------------------------------------------------------------------------------------

    static byte[] slice(byte[] src, long from, int length) {
        byte[] out = new byte[Math.max(0, length)];
        if (from < src.length && from >= 0)
            System.arraycopy(src, (int) from, out, 0, (int) Math.min(length, src.length - from));
        return out;
    }

    static int le16(byte[] b, int p) { return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8; }

    static int le32(byte[] b, int p) { return le16(b, p) | le16(b, p + 2) << 16; }

    /** Writes a 44.1 kHz 16-bit stereo WAV file of the given samples (for making audio CDs). */
    public static void writeWav(File file, byte[] samples) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.setLength(0);
            byte[] h = new byte[44];
            System.arraycopy("RIFF".getBytes("US-ASCII"), 0, h, 0, 4);
            put32(h, 4, 36 + samples.length);
            System.arraycopy("WAVEfmt ".getBytes("US-ASCII"), 0, h, 8, 8);
            put32(h, 16, 16);
            h[20] = 1; h[22] = 2;
            put32(h, 24, 44100);
            put32(h, 28, 44100 * 4);
            h[32] = 4; h[34] = 16;
            System.arraycopy("data".getBytes("US-ASCII"), 0, h, 36, 4);
            put32(h, 40, samples.length);
            f.write(h);
            f.write(samples);
        }
    }

    static void put32(byte[] b, int p, int v) { for (int i = 0; i < 4; i++) b[p + i] = (byte) (v >> (8 * i)); }
}
