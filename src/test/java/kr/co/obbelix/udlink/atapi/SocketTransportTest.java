/*
 * Drives SocketTransport against an OpticalDrive reached through a SocketBridge and checks each
 * command's status, data and sense bytes. The drive's state is changed directly between commands,
 * and the transport is polled before and after a disc goes in. The latch passed to the transport's
 * constructor lets the test wait until the connection is up before it sends any command.
 */
package kr.co.obbelix.udlink.atapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.drive.Disc;
import standin.drive.OpticalDrive;
import standin.drive.SocketBridge;

/** The ChromeOS framing the disc poll rests on: each reply's CSW status decides success, the sense follows. */
@RunWith(RobolectricTestRunner.class)
public class SocketTransportTest {

    @Test
    public void statusAndDataComeBackPerCommand() throws Exception {
        OpticalDrive drive = new OpticalDrive("HL-DT-ST", "DVDRAM GP0STAND", "1.00");
        CountDownLatch connected = new CountDownLatch(1);
        SocketTransport t = new SocketTransport(connected::countDown);
        try (SocketBridge bridge = SocketBridge.connect(drive, 9001, 10000)) {
            // Commands sent before the transport reports a connection would have no drive to
            // reach, so the test waits up to 10 s on the latch first.
            assertTrue(connected.await(10, TimeUnit.SECONDS));

            assertFalse("empty drive: not ready", t.testUnitReady());
            byte[] sense = t.requestSense().getData();
            // Fixed-format sense is 18 bytes. Byte 2 holds the sense key (2 is NOT READY) and
            // bytes 12 and 13 hold the additional sense code and qualifier (0x3A is medium not
            // present).
            assertEquals(18, sense.length);
            assertArrayEquals(new byte[]{2, 0x3A, 1}, new byte[]{sense[2], sense[12], sense[13]});

            // Twenty 2048-byte data sectors, with byte 1 of sector 16 set to 'C' so the read below
            // can show it came from the right place.
            byte[] sectors = new byte[2048 * 20];
            sectors[2048 * 16 + 1] = 'C';
            drive.insert(new Disc.Image(sectors));
            t.testUnitReady();                                  // becoming ready once
            assertTrue(t.testUnitReady());
            TransferResult toc = t.readToc();
            assertTrue(toc.isSuccess());
            // A 4-byte header plus two 8-byte descriptors, one for track 1 and one for the
            // lead-out: 4 + 16 = 20.
            assertEquals(4 + 2 * 8, toc.getData().length);
            // Byte 5 is the control nibble of the first descriptor; 4 there marks a data track.
            assertEquals("data track", 4, toc.getData()[5] & 0x0F);
            // The second descriptor starts at byte 12, so its track number sits at 12 + 2 = 14 and
            // must be the lead-out 0xAA.
            assertEquals((byte) 0xAA, toc.getData()[14]);
            TransferResult read = t.readSectors(16, 2);
            assertTrue(read.isSuccess());
            // Two sectors of 2048 bytes; byte 1 of the result is byte 2048 * 16 + 1 of the image.
            assertEquals(4096, read.getData().length);
            assertEquals('C', read.getData()[1]);
            assertFalse("no audio on a data disc", t.readCdSector(0, 1).isSuccess());
        } finally {
            // The bridge is closed by try-with-resources before this finally block runs, so the
            // transport always closes last.
            t.close();
        }
    }
}
