/*
 * Stand-in for the USB side of the optical drive: not app code. USB mass-storage bulk-only transport
 * in front of an OpticalDrive: a 31-byte command block (CBW) on the OUT endpoint, then data on OUT or
 * IN, then a 13-byte status (CSW) on IN. ShadowUsbDrive routes the app's bulk transfers here.
 */
package standin.drive;

import java.io.ByteArrayOutputStream;

public class BulkOnlyDevice {
    private final OpticalDrive drive;
    private byte[] pendingCdb;
    private int expectOut;
    private final ByteArrayOutputStream outData = new ByteArrayOutputStream();
    private byte[] toHost = new byte[0];
    private int toHostPos;

    public BulkOnlyDevice(OpticalDrive drive) { this.drive = drive; }

    public OpticalDrive drive() { return drive; }

    /** Host to device (OUT endpoint). Returns the bytes taken. */
    public synchronized int out(byte[] buf, int off, int len) {
        if (expectOut > 0) {
            int take = Math.min(len, expectOut - outData.size());
            outData.write(buf, off, take);
            if (outData.size() >= expectOut) {
                finish(drive.execute(pendingCdb, outData.toByteArray(), 0), new byte[0]);
                expectOut = 0;
            }
            return len;
        }
        if (len < 31 || buf[off] != 'U' || buf[off + 1] != 'S' || buf[off + 2] != 'B' || buf[off + 3] != 'C')
            return -1;
        int length = (buf[off + 8] & 0xFF) | (buf[off + 9] & 0xFF) << 8 | (buf[off + 10] & 0xFF) << 16 | (buf[off + 11] & 0xFF) << 24;
        boolean in = (buf[off + 12] & 0x80) != 0;
        byte[] cdb = new byte[16];
        System.arraycopy(buf, off + 15, cdb, 0, 16);
        if (length > 0 && !in) {
            pendingCdb = cdb;
            expectOut = length;
            outData.reset();
        } else {
            OpticalDrive.Reply r = drive.execute(cdb, null, in ? length : 0);
            finish(r, r.data);
        }
        return len;
    }

    /** Device to host (IN endpoint): data of the current command, then its CSW. */
    public synchronized int in(byte[] buf, int off, int len) {
        int n = Math.min(len, toHost.length - toHostPos);
        if (n <= 0) return -1;
        System.arraycopy(toHost, toHostPos, buf, off, n);
        toHostPos += n;
        return n;
    }

    private void finish(OpticalDrive.Reply r, byte[] data) {
        byte[] csw = new byte[13];
        csw[0] = 'U'; csw[1] = 'S'; csw[2] = 'B'; csw[3] = 'S';
        csw[12] = (byte) r.status;
        byte[] all = new byte[data.length + 13];
        System.arraycopy(data, 0, all, 0, data.length);
        System.arraycopy(csw, 0, all, data.length, 13);
        toHost = all;
        toHostPos = 0;
    }
}
