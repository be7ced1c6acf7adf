package kr.co.obbelix.udlink.atapi;

/**
 * Constants and conversion helpers for drive and disc data
 *
 */
public class AtapiUtil {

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

    public int toUnsigned(byte b) {
        int unsigned = (int)b;

        if (unsigned < 0)
            unsigned += 256;
        return unsigned;

    }

    public String toHexString(byte[] bytes_in) {
        StringBuilder hexString = new StringBuilder();
        for (int i = 0, len = bytes_in.length; i < len; i++) {
            hexString.append(String.format("%02x", bytes_in[i] & 0xFF));
        }
        return hexString.toString();
    }

    public byte[] toMsf(long position) {
        byte[] result = new byte[3];
        result[0] = (byte)(position / 75/60);
        result[1] = (byte)((position / 75) % 60);
        result[2] = (byte)(position % 75);
        return result;
    }

    public int getMinutes(long frame) {
        return (int)(frame/4500);
    }

    public int getSeconds(long frame) {
        return (int)((frame%4500)/75);
    }

}
