/*
 * Stores one byte array per command block. Each array has a fixed first byte, with the rest zeros
 * or defaults. Most getters return the stored array itself rather than a copy, and withFlags,
 * withLbaSize and withLbaRange also write into stored arrays, so bytes a caller sets persist for
 * that instance's next use. withRange and withFlag instead copy a template into a fresh 12-byte
 * array before patching, leaving the stored array unchanged. Many getters return an array whose
 * field name differs from the getter's name; go by the returned field.
 */
package kr.co.obbelix.udlink.atapi;

public class AtapiCommandTemplates {
    private final byte[] zeroTemplate = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private final byte[] readBufferTemplate = new byte[]{18, 0, 0, 0, 96, 0, 0, 0, 0, 0, 0, 0};
    private final byte[] readSectorsTemplate = new byte[]{40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * 13 bytes, one more than most blocks; withLbaRange fills bytes 2..8.
     */
    private final byte[] readAddressTemplate = new byte[]{-66, 4, 0, 0, 0, 0, 0, 0, 0, -16, 0, 0, 0};
    /**
     * 13 bytes. Byte 4 holds 18, the same value as timeoutSeconds, which readInquiry passes as the
     * expected reply length.
     */
    private final byte[] inquiryTemplate = new byte[]{3, 0, 0, 0, 18, 0, 0, 0, 0, 0, 0, 0, 0};
    private final byte[] seekTemplate = new byte[]{67, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private final byte[] writeTemplate = new byte[]{93, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private final byte[] modeSenseTemplate = new byte[]{85, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private final byte[] startStopTemplate = new byte[]{4, 17, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private final byte[] writeSectorsTemplate = new byte[]{42, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private final byte[] reserveTemplate = new byte[]{53, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private final byte[] readDiscInfoTemplate = new byte[]{-69, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private final byte[] readTrackTemplate = new byte[]{81, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private final byte[] readTocTemplate = new byte[]{60, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private final byte[] readFormatTemplate = new byte[]{27, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private final byte[] readCdTemplate = new byte[]{74, 1, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0};
    private final byte[] readCdSizeTemplate = new byte[]{82, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0};
    private final byte[] unitStatusTemplate = new byte[]{-3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private final byte[] requestSenseTemplate = new byte[]{-95, 17, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private final byte[] testUnitTemplate = new byte[]{91, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private final byte[] readSubChannelTemplate = new byte[]{30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private final byte[] readCdLargeTemplate = new byte[]{-83, 0, 0, 0, 0, 0, 0, 1, 0, 8, 0, 0};
    private final byte[] writeCdTemplate = new byte[]{-92, 0, 0, 0, 0, 0, 0, 1, 0, 8, 0, 0};
    private final byte[] formatUnitTemplate = new byte[]{-93, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0};
    private final byte[] readLeadInTemplate = new byte[]{70, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private final byte[] readDiscTemplate = new byte[]{35, 0, 0, 0, 0, 0, 0, 0, 32, 0, 0, 0};
    /**
     * AtapiCommandBase.readInquiry uses this as the expected byte count.
     */
    public int timeoutSeconds = 18;
    /**
     * readToc passes this to withFlags, which writes it into byte 2 of seekTemplate.
     */
    public int templateIndex = 0;

    public byte[] getSetCommand() {
        return requestSenseTemplate;
    }

    /**
     * Writes into seekTemplate itself, so byte 2 keeps this value until the next call.
     */
    public byte[] withFlags(int i) {
        byte[] bArr = this.seekTemplate;
        bArr[2] = (byte) i;
        return bArr;
    }

    /**
     * Two 16-bit values in bytes 2..3 and 4..5, most significant byte first; for example, 1000
     * (0x03E8) gives 3, -24. Because it uses a copy, readDiscInfoTemplate stays unchanged.
     */
    public byte[] withRange(int i, int i2) {
        byte[] command = new byte[12];
        byte[] bArr = this.readDiscInfoTemplate;
        System.arraycopy(bArr, 0, command, 0, bArr.length);
        command[2] = (byte) (i >> 8);
        command[3] = (byte) i;
        command[4] = (byte) (i2 >> 8);
        command[5] = (byte) i2;
        return command;
    }

    /**
     * The address goes in bytes 2..5 and the count in bytes 7..8, so only the count's low 16 bits
     * survive. For example, address 300 gives 0, 0, 1, 44. The shared array keeps these bytes.
     */
    public byte[] withLbaSize(long j, int j2) {
        byte[] bArr = this.readSectorsTemplate;
        bArr[2] = (byte) ((int) (j >> 24));
        bArr[3] = (byte) ((int) (j >> 16));
        bArr[4] = (byte) ((int) (j >> 8));
        bArr[5] = (byte) ((int) (j >> 0));
        bArr[7] = (byte) (j2 >> 8);
        bArr[8] = (byte) (j2 >> 0);
        return bArr;
    }

    /**
     * The address goes in bytes 2..5 and a 24-bit count in bytes 6..8; a count of 2 gives 0, 0, 2.
     */
    public byte[] withLbaRange(long j, long j2) {
        byte[] bArr = this.readAddressTemplate;
        bArr[2] = (byte) ((int) (j >> 24));
        bArr[3] = (byte) ((int) (j >> 16));
        bArr[4] = (byte) ((int) (j >> 8));
        bArr[5] = (byte) ((int) (j >> 0));
        bArr[6] = (byte) ((int) (j2 >> 16));
        bArr[7] = (byte) ((int) (j2 >> 8));
        bArr[8] = (byte) ((int) (j2 >> 0));
        return bArr;
    }

    public byte[] getSetParams() {
        return testUnitTemplate;
    }

    /**
     * Byte 1 becomes 1 only when i is 1 and otherwise keeps the template's 0. Byte 4 takes the low
     * 8 bits of i2.
     */
    public byte[] withFlag(int i, int i2) {
        byte[] command = new byte[12];
        byte[] bArr = this.readFormatTemplate;
        System.arraycopy(bArr, 0, command, 0, bArr.length);
        if (i == 1) {
            command[1] = 1;
        }
        command[4] = (byte) i2;
        return command;
    }

    public byte[] getStartStop() {
        return startStopTemplate;
    }

    /**
     * Returns readCdTemplate; readFormatCapacity writes byte 4 of it.
     */
    public byte[] getLoadEject() {
        return readCdTemplate;
    }

    public byte[] getReadLeadIn() {
        return readLeadInTemplate;
    }

    public byte[] getReadSubChannel() {
        return readBufferTemplate;
    }

    public byte[] getSetSpeedParams() {
        return unitStatusTemplate;
    }

    public byte[] getModeSense() {
        return modeSenseTemplate;
    }

    public byte[] getSetTimeout() {
        // Returns readSubChannelTemplate; setSpeed writes byte 4 of it.
        return readSubChannelTemplate;
    }

    public byte[] getUnitStatus() {
        return readTocTemplate;
    }

    public byte[] getReadCd() {
        return readCdLargeTemplate;
    }

    public byte[] getReadDiscInfo() {
        return readTrackTemplate;
    }

    public byte[] getReadTrackInfo() {
        return readDiscTemplate;
    }

    public byte[] getReadCdWithSize() {
        return readCdSizeTemplate;
    }

    public byte[] getWriteCd() {
        return writeCdTemplate;
    }

    public byte[] getInquiry() {
        return inquiryTemplate;
    }

    public byte[] getWriteBuffer() {
        return writeTemplate;
    }

    public byte[] getSendFormatUnit() {
        return formatUnitTemplate;
    }

    public byte[] getModeSelect() {
        return reserveTemplate;
    }

    public byte[] getTestUnitReady() {
        // All twelve bytes are zero; testUnitReady sends it unchanged.
        return zeroTemplate;
    }

    public byte[] getWriteSector() {
        return writeSectorsTemplate;
    }
}
