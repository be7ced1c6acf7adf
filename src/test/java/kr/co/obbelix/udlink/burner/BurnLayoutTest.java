/*
 * Drives AudioBurnThread directly against a drive attached over USB, with two raw PCM track files.
 * It then checks the disc's track starts, each track's audio, the silent gap between them, the TOC
 * string the burner reports, and the order of the command opcodes it sent. The thread is polled
 * while the main looper is advanced, because its handler is bound to that looper.
 */
package kr.co.obbelix.udlink.burner;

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
import java.nio.file.Files;
import java.time.Duration;

import kr.co.obbelix.udlink.atapi.UsbTransport;
import kr.co.obbelix.udlink.audioburner.AudioBurnThread;
import kr.co.obbelix.udlink.usb.UsbPermissionHelper;
import standin.drive.Disc;
import standin.drive.OpticalDrive;
import standin.drive.ShadowUsbDrive;
import standin.host.StartApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The session-at-once layout AudioBurnThread writes: cue sheet, 2 s gaps between tracks, whole and partial write batches. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbDrive.class)
public class BurnLayoutTest {

    @Test
    public void tracksFollowTheCueSheetWithTwoSecondGaps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the app's process-wide singletons start afresh, as in a new process
        org.robolectric.util.ReflectionHelpers.setStaticField(kr.co.obbelix.udlink.usb.UsbPermissionHelper.class, "instance", null);
        OpticalDrive drive = StartApp.newDrive();
        Disc.Recordable disc = new Disc.Recordable(Disc.PROFILE_CD_R);
        drive.insert(disc);
        ShadowUsbDrive.attach(app, drive, StartApp.VENDOR_ID, StartApp.PRODUCT_ID);
        // 160 frames: ten whole batches of 16; 37 frames: two batches and 5 left over
        int[] frames = {160, 37};
        byte[][] pcm = new byte[2][];
        String[] raw = new String[2];
        File dir = Files.createTempDirectory("raw").toFile();
        for (int t = 0; t < 2; t++) {
            // At 2352 bytes per frame this gives 376,320 and 87,024 bytes of PCM.
            pcm[t] = new byte[frames[t] * 2352];
            // Each byte depends on the track and the frame number, so a frame written to the wrong
            // place or track fails the comparisons below.
            for (int i = 0; i < pcm[t].length; i++) pcm[t][i] = (byte) (i * (t + 3) + i / 2352);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // 44 leading zero bytes precede the PCM. Since the disc audio must equal pcm exactly,
            // the burner has to skip them.
            b.write(new byte[44]);
            b.write(pcm[t]);
            b.write(new byte[1000]);                    // a partial frame at the end is left out
            raw[t] = new File(dir, t + ".raw").getPath();
            Files.write(new File(raw[t]).toPath(), b.toByteArray());
        }
        AudioBurnThread burner = new AudioBurnThread(new UsbTransport(app));
        burner.setTrackFiles(raw, new Handler(Looper.getMainLooper()));
        burner.burning = true;
        burner.start();
        long end = System.currentTimeMillis() + 60000;
        // Loops until the thread has stopped burning and reported a disc name, or until 60 s pass.
        // Each round idles the main looper for 100 ms so messages posted to the handler run.
        while ((burner.burning || burner.getDiscName() == null) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        burner.cancelled = true;
        UsbPermissionHelper.getInstance(app).release();

        // track 1 at 00:02:00 (LBA 0), track 2 two seconds after track 1's end, the lead-out after track 2
        assertEquals("150 460 497", burner.getDiscName());
        assertArrayEquals(new long[]{0, 310, 347}, disc.trackStarts());
        assertArrayEquals(pcm[0], disc.readAudio(0, 160));
        // The gap is 150 frames of zeros, 2 s at 75 frames a second, running from frame 160 to
        // frame 310.
        assertArrayEquals(new byte[150 * 2352], disc.readAudio(160, 150));
        assertArrayEquals(pcm[1], disc.readAudio(310, 37));
        StringBuilder ops = new StringBuilder();
        for (byte[] cdb : drive.log) {
            String op = String.format("%02X ", cdb[0] & 0xFF);
            // Only these four opcodes are kept, and repeats in a row collapse into one, so many
            // consecutive writes count once. The result must show each opcode once and in this
            // order.
            if ("55 5D 2A 35 ".contains(op) && !ops.toString().endsWith(op)) ops.append(op);
        }
        assertEquals("55 5D 2A 35 ", ops.toString());
    }
}
