/*
 * Holds fixed integer codes for the transport layer and converts drive data: bytes to unsigned
 * values or lowercase hex, frame counts to minute/second/frame form at 75 frames per second and 60
 * seconds per minute, and sense key/ASC/ASCQ triples to readable text. The methods keep no state,
 * and the only call between them is getErrorMessage using toUnsigned.
 */
package kr.co.obbelix.udlink.atapi;

/**
 * Constants and conversion helpers for drive and disc data
 *
 */
public class AtapiUtil {

    /**
     * These codes are plain public instance fields rather than static constants, so each AtapiUtil
     * object carries its own copy of the values and any holder can change them.
     */
    public int signatureHigh = 1764;
    public int signatureMid = 2822;
    public int signatureLow = 5540;

    public int tagDataIn = 1;
    public int tagDataOut = 2;
    public int tagStatus = 3;
    public int tagInit = 4;

    public int offsetLength = 5;
    public int offsetFlags = 6;
    public int offsetCommand = 7;

    public int commandCode = 8;
    public int responseCode = 9;
    public int responseType = 10;
    public int statusFlag = 11;
    public int pageCode = 14;
    public int doneCode = 15;
    public int stopCode = 16;
    public int readyCode = 17;

    /**
     * Maps a signed byte to 0..255 by adding 256 to negative values, e.g. (byte)0xF0, which Java
     * reads as -16, becomes 240.
     */
    public int toUnsigned(byte b) {
        int unsigned = (int)b;

        if (unsigned < 0)
            unsigned += 256;
        return unsigned;

    }

    /**
     * Emits two lowercase hex digits per byte with no separator, e.g. {0x0A, (byte)0xFF} gives
     * "0aff", and an empty array gives an empty string; masking with 0xFF keeps negative bytes
     * from printing sign-extended.
     */
    public String toHexString(byte[] bytes_in) {
        StringBuilder hexString = new StringBuilder();
        for (int i = 0, len = bytes_in.length; i < len; i++) {
            hexString.append(String.format("%02x", bytes_in[i] & 0xFF));
        }
        return hexString.toString();
    }

    /**
     * Splits a frame count into minutes, seconds and frames at 75 frames per second: 4650 is
     * 4650/75 = 62 seconds, so 1 minute, 2 seconds and frame 0. Each part is narrowed to a byte.
     */
    public byte[] toMsf(long position) {
        byte[] result = new byte[3];
        result[0] = (byte)(position / 75/60);
        result[1] = (byte)((position / 75) % 60);
        result[2] = (byte)(position % 75);
        return result;
    }

    /**
     * 4500 frames make one minute (75 x 60), so frame 4650 gives minute 1.
     */
    public int getMinutes(long frame) {
        return (int)(frame/4500);
    }

    /**
     * Drops whole minutes first, then divides by 75: frame 4650 leaves 150, giving second 2.
     */
    public int getSeconds(long frame) {
        return (int)((frame%4500)/75);
    }

    /**
     * Describes the sense key, ASC and ASCQ (bytes 2, 12 and 13 of a REQUEST SENSE reply, in that
     * order) as "KEY/ASC/ASCQ description", for example "05/21/00 Illegal request: logical block
     * address out of range".
     */
    public String getErrorMessage(byte[] sense) {
        // Keeping only the low four bits means the key always indexes inside the sixteen-entry
        // table below, whatever the high bits hold; the array needs at least three elements.
        int key = toUnsigned(sense[0]) & 0x0F;
        int asc = toUnsigned(sense[1]);
        int ascq = toUnsigned(sense[2]);
        String[] keys = {"No sense", "Recovered error", "Not ready", "Medium error", "Hardware error",
                "Illegal request", "Unit attention", "Data protect", "Blank check", "Vendor specific",
                "Copy aborted", "Aborted command", "Equal", "Volume overflow", "Miscompare", "Reserved"};
        String detail;
        // ASC and ASCQ are packed into one lookup value with ASC in the high byte: ASC 0x3A with
        // ASCQ 0x02 becomes 0x3A02, "medium not present - tray open".
        switch ((asc << 8) | ascq) {
            case 0x0401: detail = "becoming ready"; break;
            case 0x0402: detail = "initializing command required"; break;
            case 0x0404: detail = "format in progress"; break;
            case 0x0407: detail = "operation in progress"; break;
            case 0x0408: detail = "long write in progress"; break;
            case 0x0900: detail = "track following error"; break;
            case 0x0C00: detail = "write error"; break;
            case 0x0C07: detail = "write error - recovery needed"; break;
            case 0x0C09: detail = "write error - loss of streaming"; break;
            case 0x0C0A: detail = "write error - padding blocks added"; break;
            case 0x1100: detail = "unrecovered read error"; break;
            case 0x1500: detail = "random positioning error"; break;
            case 0x2000: detail = "invalid command operation code"; break;
            case 0x2100: detail = "logical block address out of range"; break;
            case 0x2102: detail = "invalid address for write"; break;
            case 0x2400: detail = "invalid field in CDB"; break;
            case 0x2600: detail = "invalid field in parameter list"; break;
            case 0x2700: detail = "write protected"; break;
            case 0x2800: detail = "medium may have changed"; break;
            case 0x2900: detail = "power on or reset occurred"; break;
            case 0x2C00: detail = "command sequence error"; break;
            case 0x3000: detail = "incompatible medium installed"; break;
            case 0x3002: detail = "cannot read medium - incompatible format"; break;
            case 0x3005: detail = "cannot write medium - incompatible format"; break;
            case 0x3100: detail = "medium format corrupted"; break;
            case 0x3A00: detail = "medium not present"; break;
            case 0x3A01: detail = "medium not present - tray closed"; break;
            case 0x3A02: detail = "medium not present - tray open"; break;
            case 0x5300: detail = "media load or eject failed"; break;
            case 0x5302: detail = "medium removal prevented"; break;
            case 0x5700: detail = "unable to recover table of contents"; break;
            case 0x6300: detail = "end of user area encountered on this track"; break;
            case 0x6400: detail = "illegal mode for this track"; break;
            case 0x6F00: detail = "copy protection key exchange failure"; break;
            case 0x7200: detail = "session fixation error"; break;
            case 0x7203: detail = "session fixation error - incomplete track in session"; break;
            case 0x7205: detail = "no more track reservations allowed"; break;
            case 0x7300: detail = "CD control error"; break;
            case 0x7302: detail = "power calibration area is full"; break;
            case 0x7303: detail = "power calibration area error"; break;
            case 0x7304: detail = "program memory area update failure"; break;
            case 0x7305: detail = "program memory area is full"; break;
            // A pair not listed leaves the detail empty, and the return below then omits the
            // colon, giving only the codes and key text, e.g. "03/11/05 Medium error".
            default: detail = ""; break;
        }
        String text = String.format("%02X/%02X/%02X %s", key, asc, ascq, keys[key]);
        return detail.length() > 0 ? text + ": " + detail : text;
    }

}
