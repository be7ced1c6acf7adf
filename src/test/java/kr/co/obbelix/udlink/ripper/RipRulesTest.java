/*
 * Rips a three-track audio disc whose sector counts are chosen around read boundaries, then checks
 * that the TOC gives each track its exact sector range. It also checks that each ripped .bin file
 * holds that track's bytes and nothing else, and that the WAV encoder puts a standard 44-byte
 * header before those bytes. The disc is inserted into a drive, the drive is attached as a USB
 * device, and one UsbTransport is shared by the TOC reader and the rip thread.
 */
package kr.co.obbelix.udlink.ripper;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import kr.co.obbelix.udlink.atapi.Track;
import kr.co.obbelix.udlink.atapi.UsbTransport;
import kr.co.obbelix.udlink.audiocdripper.RipThread;
import kr.co.obbelix.udlink.audiocdripper.TocReader;
import kr.co.obbelix.udlink.audiocdripper.WavFileEncoder;
import kr.co.obbelix.udlink.usb.UsbPermissionHelper;
import standin.drive.Disc;
import standin.drive.OpticalDrive;
import standin.drive.ShadowUsbDrive;
import standin.host.StartApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** What the encoders rest on: each track ripped over exactly its sectors from the TOC, and the WAV header put before them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbDrive.class)
public class RipRulesTest {

    @Test
    public void eachTrackIsReadOverItsOwnSectorsAndWrappedInAWavHeader() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the app's process-wide singletons start afresh, as in a new process
        org.robolectric.util.ReflectionHelpers.setStaticField(kr.co.obbelix.udlink.usb.UsbPermissionHelper.class, "instance", null);
        // Input WAVs and rip output both live under this temporary folder.
        File dir = Files.createTempDirectory("rules").toFile();
        // a track shorter than one bulk read, one with a tail after two bulk reads, one ending on a whole read
        int[] sectors = {10, 45, 48};
        List<File> wavs = new ArrayList<>();
        for (int t = 0; t < sectors.length; t++) {
            byte[] s = new byte[sectors[t] * 2352];
            // Each track gets its own offset (t * 50), and the pattern repeats every 251 bytes,
            // which does not divide the 2352-byte sector. A sector read from the wrong track or
            // the wrong place therefore fails the byte comparison below.
            for (int i = 0; i < s.length; i++) s[i] = (byte) (t * 50 + i % 251);
            File f = new File(dir, t + ".wav");
            Disc.writeWav(f, s);
            wavs.add(f);
        }
        Disc.Audio disc = new Disc.Audio(wavs);
        OpticalDrive drive = StartApp.newDrive();
        drive.insert(disc);
        ShadowUsbDrive.attach(app, drive, StartApp.VENDOR_ID, StartApp.PRODUCT_ID);
        UsbTransport transport = new UsbTransport(app);

        TocReader toc = new TocReader(transport);
        toc.readToc();
        int first = toc.getFirstSector();
        Vector<Track> tracks = new Vector<>();
        // Track i runs from address i up to address i + 1, so the last track ends at the address
        // that follows it. The loop bound is inclusive, giving one Track per entry from first to
        // the last.
        for (int i = 0; i <= toc.findLastSector() - first; i++)
            tracks.add(new Track(first + i, toc.getSectorAddress(i), toc.getSectorAddress(i + 1)));
        assertEquals(3, tracks.size());
        // Addresses start at 0, so the third track starts at 10 + 45 = 55 and ends at 55 + 48 =
        // 103.
        assertEquals(55, tracks.get(2).getStartSector());
        assertEquals(103, tracks.get(2).getEndSector());

        File out = new File(dir, "rip");
        out.mkdirs();
        RipThread rip = new RipThread(transport);
        // The rip thread reports through a handler on the main looper.
        rip.prepare(new Handler(Looper.getMainLooper()), out.getPath(), tracks);
        rip.start();
        long end = System.currentTimeMillis() + 30000;
        // Robolectric runs main-looper messages only when the test idles the looper, so each pass
        // both sleeps and idles. The 30 s deadline keeps a stuck rip from hanging the test; the
        // assertion after it then fails instead.
        while (rip.isAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertFalse(rip.isAlive());
        for (int t = 1; t <= 3; t++)
            assertArrayEquals("track " + t, disc.trackSamples(t), Files.readAllBytes(new File(out, t + ".bin").toPath()));

        // the WAV made from a ripped track: 44-byte RIFF header for 44.1 kHz 16-bit stereo, then the samples
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        new WavFileEncoder(null).encode(new File(out, "2.bin"), new File(out, "2").getPath(), wav, false);
        byte[] w = wav.toByteArray();
        ByteBuffer h = ByteBuffer.wrap(w).order(ByteOrder.LITTLE_ENDIAN);
        // Track 2 is 45 sectors of 2352 bytes, so n = 105840 data bytes and the file must be
        // 105884 bytes.
        int n = 45 * 2352;
        assertEquals(44 + n, w.length);
        assertEquals("RIFF", new String(w, 0, 4, "US-ASCII"));
        // The RIFF size counts everything after its own 8 bytes: 44 - 8 = 36 header bytes plus the
        // data.
        assertEquals(36 + n, h.getInt(4));
        assertEquals("WAVEfmt ", new String(w, 8, 8, "US-ASCII"));
        assertEquals(16, h.getInt(16));
        assertEquals(1, h.getShort(20));
        assertEquals(2, h.getShort(22));
        assertEquals(44100, h.getInt(24));
        // The byte rate is 44100 samples × 2 channels × 2 bytes = 176400, and the block align
        // below is 2 × 2 = 4.
        assertEquals(176400, h.getInt(28));
        assertEquals(4, h.getShort(32));
        assertEquals(16, h.getShort(34));
        assertEquals("data", new String(w, 36, 4, "US-ASCII"));
        assertEquals(n, h.getInt(40));
        assertArrayEquals(disc.trackSamples(2), java.util.Arrays.copyOfRange(w, 44, w.length));
        // Releases the permission helper the transport used, so its singleton does not carry state
        // into later tests.
        UsbPermissionHelper.getInstance(app).release();
    }
}
