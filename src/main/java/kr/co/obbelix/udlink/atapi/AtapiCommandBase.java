/*
 * Builds fixed-size command blocks for a drive and hands them to three abstract senders that a
 * subclass implements: sendCommand (reads data back, given the expected byte count),
 * sendCommandWithData (sends a payload) and sendCommandNoData. Each command method fetches a block
 * from its AtapiCommandTemplates, writes its parameters at fixed byte offsets with multi-byte
 * values most significant byte first, and picks one of the senders. Nearly all command methods are
 * synchronized on the object, so one block is built and sent at a time. That matters because most
 * template arrays are shared and patched in place. HLDS supplies logging, the app context for an
 * error broadcast and the isArcDevice check that skips the speed commands.
 */
package kr.co.obbelix.udlink.atapi;

import android.content.Intent;

import kr.co.obbelix.udlink.HLDS;

public abstract class AtapiCommandBase {
    /**
     * Owned by this object. Most of its arrays are handed out and written in place, so bytes set
     * by one command stay in that array until a later call overwrites them.
     */
    AtapiCommandTemplates templates = new AtapiCommandTemplates();
    /**
     * Used by readToc to combine the two reply header bytes.
     */
    AtapiUtil unsignedBytes = new AtapiUtil();
    public int errorCode = 0;
    public int defaultMode = 1;
    boolean busy;
    int bufferSize = 13;
    /**
     * resetBuffer zeroes buffer from index 8 up to, but not including, this index.
     */
    int bufferLimit = 31;
    /**
     * Equals the count of fixed bytes resetBuffer writes before it starts zeroing.
     */
    int headerLength = 8;
    byte[] buffer;
    int commandLength = 12;
    int replyLength = 14;
    byte commandSize = 12;
    int timeoutMs = 30000;
    byte[] sectorBuffer;
    int retryCount = 2;
    byte lastStatus;

    public abstract void reset();

    /**
     * Builds a fresh 60-byte payload on each call, so it carries no state between calls. b and b2
     * go to bytes 11 and 12 and b3 to byte 16. sendModeSelect uses it when b is nonzero.
     */
    private byte[] buildModeSelect(byte b, byte b2, byte b3) {
        byte[] bArr = new byte[60];
        bArr[2] = 0;
        bArr[8] = 5;
        bArr[9] = 50;
        bArr[10] = 64;
        bArr[11] = b;
        bArr[12] = b2;
        bArr[13] = 16;
        bArr[16] = b3;
        bArr[21] = 32;
        bArr[23] = -106;
        bArr[58] = 8;
        return bArr;
    }

    /**
     * The 60-byte payload sendModeSelect sends in mode 5 when b is 0. It has the same length as
     * buildModeSelect, so the length bytes come out the same either way.
     */
    private byte[] buildInquiry() {
        byte[] bArr = new byte[60];
        bArr[2] = 17;
        bArr[8] = 5;
        bArr[9] = 50;
        bArr[10] = 66;
        bArr[23] = -106;
        return bArr;
    }

    /**
     * The 12-byte payload that getSuccess sends with the startStopTemplate block.
     */
    private byte[] buildStartStop() {
        byte[] bArr = new byte[12];
        bArr[1] = -126;
        bArr[3] = 8;
        bArr[4] = -1;
        bArr[5] = -1;
        bArr[6] = -1;
        bArr[7] = -1;
        bArr[8] = -104;
        return bArr;
    }

    /**
     * The 12-byte payload for sendModeSelect mode 0, whose block declares 12 in byte 8.
     */
    private byte[] buildSpinUp() {
        byte[] bArr = new byte[12];
        bArr[8] = 33;
        bArr[9] = 2;
        bArr[10] = -127;
        return bArr;
    }

    /**
     * b goes to byte 1, the address to bytes 2..5 and the count to bytes 7..8; for example j = 300
     * gives 0, 0, 1, 44. i is also passed unchanged as the expected byte count, unlike
     * readSectors, which multiplies its count.
     */
    public synchronized TransferResult sendReadLba(byte b, long j, int i) {
        TransferResult sendReadLba;
        byte[] getReadCdWithSize;
        getReadCdWithSize = this.templates.getReadCdWithSize();
        getReadCdWithSize[1] = b;
        getReadCdWithSize[2] = (byte) ((int) (j >> 24));
        getReadCdWithSize[3] = (byte) ((int) (j >> 16));
        getReadCdWithSize[4] = (byte) ((int) (j >> 8));
        getReadCdWithSize[5] = (byte) ((int) (j >> 0));
        getReadCdWithSize[7] = (byte) (i >> 8);
        getReadCdWithSize[8] = (byte) (i >> 0);
        sendReadLba = sendCommand(getReadCdWithSize, i);
        return sendReadLba;
    }

    /**
     * i selects the reply length: 0 gives 16, 2 gives 2052, anything else gives 8. The length is
     * written to bytes 8..9, so 2052 (0x0804) becomes 8, 4. That same length is what sendCommand
     * is told to expect.
     */
    public synchronized TransferResult sendReadCd(int i, int i2) {
        TransferResult sendCommand;
        int i3;
        byte[] getReadCd = this.templates.getReadCd();
        getReadCd[7] = (byte) i;
        if (i == 0) {
            i3 = 16;
        } else if (i == 2) {
            i3 = 2052;
        } else {
            i3 = 8;
        }
        getReadCd[8] = (byte) (i3 >> 8);
        getReadCd[9] = (byte) i3;
        getReadCd[10] = (byte) i2;
        sendCommand = sendCommand(getReadCd, i3);
        return sendCommand;
    }

    /**
     * i3 selects a one-byte length for byte 9: 1 gives 16, 2 or 4 gives 12, 63 gives 0, and
     * anything else gives 8. Byte 10 holds i2 + i3 cut to a byte. The same length is the expected
     * byte count, so i3 = 63 expects nothing back.
     */
    public synchronized TransferResult sendWriteCd(int mode, int i2, int i3) {
        TransferResult sendWriteCd;
        int i4;
        byte[] getWriteCd = this.templates.getWriteCd();
        getWriteCd[7] = (byte) mode;
        getWriteCd[10] = (byte) (i2 + i3);
        if (i3 == 1) {
            i4 = 16;
        } else if (i3 == 2 || i3 == 4) {
            i4 = 12;
        } else if (i3 == 63) {
            i4 = 0;
        } else {
            i4 = 8;
        }
        getWriteCd[9] = (byte) i4;
        sendWriteCd = sendCommand(getWriteCd, i4);
        return sendWriteCd;
    }

    /**
     * Expects 2352 bytes per sector, so length 4 expects 9408. On failure it logs and broadcasts
     * the eject.error Intent through the app context. The TransferResult is returned in either
     * case.
     */
    public synchronized TransferResult readCdSector(long startAddress, int length) {
        TransferResult data;
        TransferResult sendCommand = sendCommand(this.templates.withLbaRange(startAddress, length), length * 2352);
        if (!sendCommand.getSuccess()) {
            HLDS.logDebug("AtapiCommandService", "ReadCDCommand error");
            Intent intent = new Intent("kr.co.obbelix.udlink.eject.error");
            HLDS.getAppContext().sendBroadcast(intent);
            data = sendCommand;
        } else {
            data = sendCommand;
        }
        return data;
    }

    /**
     * The data-in sender; the int is how many bytes the reply should hold.
     */
    abstract TransferResult sendCommand(byte[] bArr, int i);

    /**
     * Writes i into byte 4 and ignores the sender's result. lockDrive and unlockDrive pass 1 and
     * 0.
     */
    public synchronized void setSpeed(int i) {
        byte[] getSetTimeout = this.templates.getSetTimeout();
        getSetTimeout[4] = (byte) i;
        sendCommandNoData(getSetTimeout);
    }

    /**
     * Returns the data-out sender's result for the startStopTemplate block plus the buildStartStop
     * payload.
     */
    public synchronized boolean getSuccess() {
        return sendCommandWithData(this.templates.getStartStop(), buildStartStop());
    }

    /**
     * Byte 1 of the shared array starts at 17. Once b is written there it stays for later calls.
     */
    public synchronized boolean sendStartStop(byte b) {
        byte[] getSetCommand = this.templates.getSetCommand();
        getSetCommand[1] = b;
        return sendCommandNoData(getSetCommand);
    }

    /**
     * Returns false whatever the sender reports.
     */
    public synchronized boolean sendSetParams(byte b, byte b2) {
        byte[] getSetParams = this.templates.getSetParams();
        getSetParams[2] = b;
        getSetParams[5] = b2;
        sendCommandNoData(getSetParams);
        return false;
    }

    /**
     * On an arc device nothing is sent and true is returned. Otherwise z puts 8 or 0 in byte 5,
     * and the sender's result is returned.
     */
    public synchronized boolean sendSetSpeed(byte b, byte b2, byte b3, byte b4, boolean z) {
        boolean z2 = true;
        if (!HLDS.isArcDevice()) {
            byte[] getSetSpeedParams = this.templates.getSetSpeedParams();
            getSetSpeedParams[1] = b;
            getSetSpeedParams[2] = b2;
            getSetSpeedParams[3] = b3;
            getSetSpeedParams[4] = b4;
            if (z) {
                getSetSpeedParams[5] = 8;
            } else {
                getSetSpeedParams[5] = 0;
            }
            z2 = sendCommandNoData(getSetSpeedParams);
        }
        return z2;
    }

    /**
     * Mode 5 sends a 60-byte payload, with its length written to bytes 7..8 as 0, 60. Mode 0
     * clears byte 1 and puts 12 in byte 8; because the array is shared, byte 1 also stays 0 for
     * later mode-5 calls. Any other mode sends nothing and returns false.
     */
    public synchronized boolean sendModeSelect(int mode, byte b, byte b2, byte b3) {
        boolean sendCommandWithData;
        byte[] getModeSense = this.templates.getModeSense();
        sendCommandWithData = false;
        if (mode != 5) {
            if (mode == 0) {
                getModeSense[1] = 0;
                getModeSense[8] = 12;
                sendCommandWithData = sendCommandWithData(getModeSense, buildSpinUp());
            }
        } else {
            byte[] buildInquiry = b == 0 ? buildInquiry() : buildModeSelect(b, b2, b3);
            getModeSense[7] = (byte) (buildInquiry.length >> 8);
            getModeSense[8] = (byte) (buildInquiry.length >> 0);
            sendCommandWithData = sendCommandWithData(getModeSense, buildInquiry);
        }
        return sendCommandWithData;
    }

    /**
     * Byte 7 is mode and byte 10 is offset + formatType cut to a byte. In each payload, byte 1 is
     * the payload length minus 2 (14 of 16, 10 of 12, 6 of 8), and params are copied from byte 4
     * on.
     */
    public synchronized boolean sendFormatUnit(int mode, int offset, int formatType, byte[] params) {
        byte[] getSendFormatUnit = this.templates.getSendFormatUnit();
        getSendFormatUnit[7] = (byte) mode;
        getSendFormatUnit[10] = (byte) (offset + formatType);
        byte[] bArr;
        if (formatType == 1) {
            bArr = new byte[16];
            bArr[1] = 14;
            // Copies every entry of params, so more than 12 entries overruns the 16-byte payload
            // and throws ArrayIndexOutOfBoundsException.
            for (int length = 0; length < params.length; length++) {
                bArr[length + 4] = params[length];
            }
        } else if (formatType == 3) {
            bArr = new byte[12];
            bArr[1] = 10;
            // Needs at least 5 entries in params; fewer throws.
            for (int i2 = 0; i2 < 5; i2++) {
                bArr[i2 + 4] = params[i2];
            }
        } else if (formatType == 6) {
            bArr = new byte[8];
            bArr[1] = 6;
            bArr[4] = params[0];
        } else {
            // Unknown types send nothing.
            return false;
        }
        // Declares the payload length (16, 12 or 8) in byte 9 so the block matches the data sent.
        getSendFormatUnit[9] = (byte) bArr.length;
        return sendCommandWithData(getSendFormatUnit, bArr);
    }

    /**
     * The sector count goes in byte 8 only, so only its low 8 bits are sent. The address fills
     * bytes 2..5.
     */
    public synchronized boolean sendWriteSector(long j, byte[] bArr, int i) {
        boolean sendCommandWithData;
        byte[] getWriteSector = this.templates.getWriteSector();
        getWriteSector[8] = (byte) i;
        getWriteSector[2] = (byte) ((int) (j >> 24));
        getWriteSector[3] = (byte) ((int) (j >> 16));
        getWriteSector[4] = (byte) ((int) (j >> 8));
        getWriteSector[5] = (byte) ((int) (j >> 0));
        sendCommandWithData = sendCommandWithData(getWriteSector, bArr);
        return sendCommandWithData;
    }

    /**
     * The payload length goes in bytes 6..8 as 24 bits; for example, 65536 bytes becomes 1, 0, 0.
     * Lengths of 2^24 or more lose their high bits.
     */
    public synchronized boolean sendWriteBuffer(byte[] bArr) {
        boolean sendCommandWithData;
        byte[] getWriteBuffer = this.templates.getWriteBuffer();
        getWriteBuffer[6] = (byte) (bArr.length >> 16);
        getWriteBuffer[7] = (byte) (bArr.length >> 8);
        getWriteBuffer[8] = (byte) (bArr.length >> 0);
        sendCommandWithData = sendCommandWithData(getWriteBuffer, bArr);
        return sendCommandWithData;
    }

    /**
     * The data-out sender: the block plus the payload bytes to write.
     */
    abstract boolean sendCommandWithData(byte[] bArr, byte[] bArr2);

    /**
     * Byte 8 and the expected reply size are both 16.
     */
    public synchronized TransferResult getData() {
        TransferResult sendCommand;
        byte[] getReadLeadIn = this.templates.getReadLeadIn();
        getReadLeadIn[8] = 16;
        sendCommand = sendCommand(getReadLeadIn, 16);
        return sendCommand;
    }

    /**
     * Writes b into byte 4 of the array from getLoadEject and expects an 8-byte reply.
     */
    public synchronized TransferResult readFormatCapacity(byte b) {
        TransferResult sendCommand;
        byte[] getLoadEject = this.templates.getLoadEject();
        getLoadEject[4] = b;
        sendCommand = sendCommand(getLoadEject, 8);
        return sendCommand;
    }

    /**
     * Expects 2048 bytes per sector, so 16 sectors expect 32768. The count field holds 16 bits.
     */
    public synchronized TransferResult readSectors(long lba, int sectorCount) {
        TransferResult sendCommand;
        sendCommand = sendCommand(this.templates.withLbaSize(lba, sectorCount), sectorCount * 2048);
        return sendCommand;
    }

    /**
     * Returns false after sending on most drives and true without sending on an arc device. This
     * is the reverse of sendSetSpeed, which returns the sender's result.
     */
    public synchronized boolean setDiscSpeed(int readSpeed, int writeSpeed) {
        boolean z;
        if (!HLDS.isArcDevice()) {
            sendCommandNoData(this.templates.withRange(readSpeed, writeSpeed));
            z = false;
        } else {
            z = true;
        }
        return z;
    }

    abstract boolean sendCommandNoData(byte[] bArr);

    /**
     * 96 goes in byte 8 and is also the expected reply length.
     */
    public synchronized TransferResult readSubChannel() {
        TransferResult sendCommand;
        byte[] getReadSubChannel = this.templates.getReadSubChannel();
        getReadSubChannel[8] = 96;
        sendCommand = sendCommand(getReadSubChannel, 96);
        return sendCommand;
    }

    /**
     * withFlag builds a fresh copy, so this command leaves no bytes behind in a template. On
     * failure it logs and then calls HLDS.onLogsFlushed.
     */
    public synchronized boolean sendCommandZero(int flags, int templateFlags) {
        boolean sendCommandNoData;
        sendCommandNoData = sendCommandNoData(this.templates.withFlag(flags, templateFlags));
        if (!sendCommandNoData) {
            HLDS.logDebug("AtapiCommandService", "SendCommandZero fail");
            HLDS.onLogsFlushed();
        }
        return sendCommandNoData;
    }

    /**
     * buffer must already be allocated with at least bufferLimit (31) bytes, or this throws.
     */
    void resetBuffer() {
        // Command block wrapper signature followed by a fixed tag
        this.buffer[0] = 85;
        this.buffer[1] = 83;
        this.buffer[2] = 66;
        this.buffer[3] = 67;
        this.buffer[4] = 17;
        this.buffer[5] = 34;
        this.buffer[6] = 51;
        this.buffer[7] = 68;
        for (int i = 8; i < this.bufferLimit; i++) {
            this.buffer[i] = 0;
        }
    }

    /**
     * The zero payload of 14112 bytes is 6 × 2352, which matches the count of 6 in byte 8. The
     * loop sends 25 writes, with byte 5 at 106, 112, … 250 and bytes 2..4 at -1. It stops at the
     * first failure, so it returns true only when all 25 succeed. sendWriteSector rewrites bytes
     * 2..5 and 8, so these values do not carry over to it.
     */
    public synchronized boolean readAllKeys() {
        byte[] bArr = new byte[14112];
        byte[] getWriteSector = this.templates.getWriteSector();
        getWriteSector[8] = 6;
        getWriteSector[2] = -1;
        getWriteSector[3] = -1;
        getWriteSector[4] = -1;
        boolean z = false;
        for (int i = 0; i < 25; i++) {
            getWriteSector[5] = (byte) ((i * 6) + 106);
            z = sendCommandWithData(getWriteSector, bArr);
            if (!z) {
                break;
            }
        }
        return z;
    }

    public synchronized boolean setDiscNoLock() {
        // Byte 1 set to 48 stays in the shared array.
        byte[] bArr = this.templates.getUnitStatus();
        bArr[1] = 48;
        return sendCommandNoData(bArr);
    }

    public synchronized TransferResult readDiscInfo() {
        TransferResult sendCommand;
        byte[] bArr = this.templates.getReadDiscInfo();
        // Byte 8 and the expected reply length are both 32.
        bArr[8] = 32;
        sendCommand = sendCommand(bArr, 32);
        return sendCommand;
    }

    public synchronized TransferResult readTrackInfo() {
        TransferResult sendCommand;
        byte[] bArr = this.templates.getReadTrackInfo();
        bArr[8] = 32;
        sendCommand = sendCommand(bArr, 32);
        return sendCommand;
    }

    public synchronized TransferResult readInquiry() {
        byte[] getInquiry = this.templates.getInquiry();
        byte[] response = new byte[this.templates.timeoutSeconds];
        // The expected length is templates.timeoutSeconds, 18 unless changed, which equals the 18
        // already in byte 4 of the block.
        return sendCommand(getInquiry, this.templates.timeoutSeconds);
    }

    public boolean readTocStatus() {
        byte[] getModeSelect = this.templates.getModeSelect();
        return sendCommandNoData(getModeSelect);
    }

    /**
     * Works in two steps. First it reads an 8-byte header, then it asks again for the length that
     * header reports. Byte 2 holds templates.templateIndex via withFlags.
     */
    public synchronized TransferResult readToc() {
        TransferResult data;
        byte[] withFlags = this.templates.withFlags(this.templates.templateIndex);
        withFlags[7] = 0;
        withFlags[8] = 8;
        data = sendCommand(withFlags, 8);
        data.getSuccess();
        if (data.getSuccess()) {
            byte[] data2 = data.getData();
            // Bytes 0..1 form a big-endian length, and 2 is added when it is nonzero. For example,
            // 0x00, 0x12 gives 18 and then 20. A zero header stays 0, so the second request
            // expects 0 bytes.
            int unsigned = (this.unsignedBytes.toUnsigned(data2[0]) << 8) + this.unsignedBytes.toUnsigned(data2[1]);
            if (unsigned != 0) {
                unsigned += 2;
            }
            withFlags[7] = (byte) (unsigned >> 8);
            withFlags[8] = (byte) (unsigned >> 0);
            data = sendCommand(withFlags, unsigned);
        } else {
            // The failed first result is returned without a second request.
            HLDS.logDebug("AtapiCommandService", "Read TOC 1st cmd NG");
        }
        return data;
    }

    public synchronized boolean testUnitReady() {
        HLDS.logDebug("AtapiCommandService", "TURCommand");
        // Sends the all-zero 12-byte block.
        return sendCommandNoData(this.templates.getTestUnitReady());
    }

    public synchronized void lockDrive() {
        setSpeed(1);
    }

    public synchronized void unlockDrive() {
        HLDS.logDebug("AtapiCommandService", "unlockDrive");
        setSpeed(0);
    }

    /**
     * REQUEST SENSE under the name ContainerActivity uses; readInquiry sends it.
     */
    public TransferResult requestSense() {
        return readInquiry();
    }

    /**
     * INQUIRY under the name ContainerActivity uses; readSubChannel sends it.
     */
    public TransferResult inquiry() {
        return readSubChannel();
    }

    /**
     * The vendor command 0xFD that sendSetSpeed sends.
     */
    public boolean sendCommand(byte b, byte b2, byte b3, byte b4, boolean z) {
        return sendSetSpeed(b, b2, b3, b4, z);
    }

    /**
     * START STOP UNIT, as sendCommandZero sends it: x is 0 stop, 1 start, 2 eject, 3 load.
     */
    public boolean sendControl(int flags, int x) {
        return sendCommandZero(flags, x);
    }

    /**
     * Allows medium removal again (PREVENT ALLOW MEDIUM REMOVAL 0), so the disc can be ejected.
     */
    public void stop() {
        unlockDrive();
    }

    /**
     * Releases the transport before the drive object is replaced.
     */
    public void close() {
        reset();
    }
}
