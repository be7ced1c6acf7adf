/*
 * Works out the drive's and disc's state by sending ATAPI commands through one AtapiCommandBase
 * and reading fixed byte positions in the replies. probeMedia runs the full check. When
 * test-unit-ready fails, it classifies the failure from the inquiry reply. When it passes, it
 * reads disc information, the profile byte and, for profile 0x08, the table of contents, then
 * either restarts the drive or reads the write-protect byte. pollStatus repeats only the not-ready
 * classification, and readBlockCount derives a rounded block count. Results are kept in package
 * fields read by the getters, and a notReady set by one call changes how the next call treats a
 * 0x3A reply.
 */
package kr.co.obbelix.udlink.explorer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kr.co.obbelix.udlink.atapi.AtapiCommandBase;
import kr.co.obbelix.udlink.atapi.TransferResult;

public class DiscProbe {


    /**
     * Every query goes through this drive; the constructor sets it once.
     */
    AtapiCommandBase device;

    /**
     * Set when the not-ready reply carries 0x04/0x01 in bytes 12/13. The next probeMedia or
     * pollStatus call that sees 0x3A reads it back, and only then is the disc marked unreadable;
     * most other paths clear it.
     */
    boolean notReady = false;
    /**
     * Set true by the 0x3A replies and by the spin-up path, and cleared at the start of a ready
     * probe; FileExplorer.isNoDisc returns it unchanged.
     */
    boolean mediaPresent = false;
    boolean unreadable = false;
    /**
     * Set when the accepted profile byte is 0x10 or above; it decides whether probeMedia asks the
     * drive for the write-protect byte.
     */
    boolean hasExtended = false;
    boolean writeProtected = false;
    /**
     * Holds the last profile mapped by detectProfile. It is never reset, so it survives across
     * probes and carries over when an accepted byte has no mapping.
     */
    byte profileCode = 0x00;
    /**
     * Holds the last result of readBlockCount; a failed read returns this old value.
     */
    int blockCount = 0;

    public DiscProbe(AtapiCommandBase device) {
        this.device = device;
    }

    /**
     * Maps byte 7 of the reply to a profile code; unknown values keep the last one.
     */
    private byte detectProfile(final byte[] transferBuffer) {
        // Each test is independent and at most one can match, so the order of the checks does not
        // matter; 0x16 folds into 0x15 and 0x42 into 0x41.
        if (transferBuffer[7] == 0x08)
            profileCode = 0x08;
        if (transferBuffer[7] == 0x09)
            profileCode = 0x09;
        if (transferBuffer[7] == 0x10)
            profileCode = 0x10;
        if (transferBuffer[7] == 0x11)
            profileCode = 0x11;
        if (transferBuffer[7] == 0x15 || transferBuffer[7] == 0x16)
            profileCode = 0x15;
        if (transferBuffer[7] == 0x1B)
            profileCode = 0x1B;
        if (transferBuffer[7] == 0x2B)
            profileCode = 0x2B;
        if (transferBuffer[7] == 0x40)
            profileCode = 0x40;
        if (transferBuffer[7] == 0x41 || transferBuffer[7] == 0x42)
            profileCode = 0x41;
        return profileCode;
    }

    /**
     * Returns true when byte 4 of the reply to query 0x10 is 1.
     */
    public synchronized boolean isReady() {
        // Byte 4 must exist in the reply; any value other than 0x01, including 0x00, yields false.
        byte[] transferBuffer = device.readFormatCapacity((byte) 0x10).getData();
        if (transferBuffer[4] == 0x01)
            return true;
        else
            return false;
    }

    /**
     * Probes the inserted disc and returns true when its profile can be read. When the disc turns out
     * unreadable and spinUpAllowed is set, the drive is restarted.
     */
    public boolean probeMedia(final boolean spinUpAllowed) {

        // Only the fifth call's result is kept; the four before it are issued and their results
        // ignored.
        device.testUnitReady();
        device.testUnitReady();
        device.testUnitReady();
        device.testUnitReady();
        boolean testReady = device.testUnitReady();

        boolean returnValue = false;

        if (!testReady) {
            // Bytes 2, 12 and 13 of this reply choose among three outcomes; any other combination
            // falls through to clearing notReady and returning false.
            TransferResult transferResult = device.readInquiry();
            byte[] inquiry = transferResult.getData();
            if (inquiry[2] == (byte) 0x02 && inquiry[12] == (byte) 0x3A && (inquiry[13] == (byte) 0x01 || inquiry[13] == (byte) 0x02)) {
                mediaPresent = true;
                // On the first such reply with no earlier 0x04/0x01 report, this returns false
                // with unreadable cleared. If an earlier call set notReady, the disc is marked
                // unreadable instead.
                if (!notReady) {
                    unreadable = false;
                    return returnValue;
                }
                unreadable = true;
            } else {
                // Records the state for the next call and returns false without touching
                // mediaPresent.
                if (inquiry[2] == (byte) 0x02 && inquiry[12] == (byte) 0x4 && inquiry[13] == (byte) 0x1) {
                    notReady = true;
                    unreadable = false;
                    return returnValue;
                }
                if (inquiry[2] == (byte) 0x02 && inquiry[12] == (byte) 0x30 && inquiry[13] == (byte) 0x00) {
                    unreadable = true;
                }
            }
            // Reached after the 0x3A-after-notReady case, the 0x30/0x00 case and any unmatched
            // reply; the method then returns false.
            notReady = false;
        } else {
            // On the ready path these three flags restart from false and are rebuilt from the
            // replies below.
            mediaPresent = false;
            notReady = false;
            hasExtended = false;
            TransferResult transferResult = device.readDiscInfo();
            if (!transferResult.getSuccess()) {
                device.readInquiry();
                unreadable = true;
                returnValue = false;
            } else {
                byte[] discInfo = transferResult.getData();
                // Only the low two bits of byte 2 are kept, written back into the reply array, and
                // only 1 or 2 continue. For example, 0x0E gives 0x02 and goes on, while 0x0C gives
                // 0x00 and marks the disc unreadable.
                discInfo[2] = (byte) (discInfo[2] & 0x03);

                if (discInfo[2] == 0x01 || discInfo[2] == 0x02) {
                    transferResult = device.getData();
                    if (!transferResult.getSuccess()) {
                        unreadable = true;
                        returnValue = false;
                    } else {
                        byte[] profileInfo = transferResult.getData();
                        // detectProfile also stores into the field, so this assignment repeats
                        // that value.
                        profileCode = detectProfile(profileInfo);
                        // This list is wider than detectProfile's mapping: 0x0A, 0x12, 0x13, 0x14
                        // and 0x1A are accepted yet leave profileCode as it was.
                        if (profileInfo[7] == 0x08 || profileInfo[7] == 0x09 || profileInfo[7] == (byte) 0x0A
                                || profileInfo[7] == 0x10 || profileInfo[7] == 0x11 || profileInfo[7] == 0x12
                                || profileInfo[7] == 0x13 || profileInfo[7] == 0x14 || profileInfo[7] == 0x15
                                || profileInfo[7] == 0x16 || profileInfo[7] == 0x1A || profileInfo[7] == 0x1B
                                || profileInfo[7] == 0x2B || profileInfo[7] == 0x40 || profileInfo[7] == 0x41
                                || profileInfo[7] == 0x42) {
                            unreadable = false;
                            returnValue = true;
                            // Bytes compare as signed, but every accepted value is positive, so
                            // 0x10 and above set hasExtended. It is cleared at the start of each probe.
                            if (profileInfo[7] >= 0x10) {
                                hasExtended = true;
                            }


                            // Only profile byte 0x08 gets the table-of-contents check, which can
                            // still reject the disc.
                            if (profileInfo[7] == 0x08) {

                                transferResult = device.readToc();
                                if (!transferResult.getSuccess()) {
                                    unreadable = true;
                                    returnValue = false;
                                } else {
                                    byte[] tocTransfer = transferResult.getData();
                                    // Keeps the low nibble of byte 5, also written back into the
                                    // array, so the >= 0x00 test always holds. For example, 0x14
                                    // gives 4 and passes, while 0x41 gives 1 and marks the disc
                                    // unreadable, as do 8 to 11.
                                    tocTransfer[5] = (byte) (tocTransfer[5] & 0x0F);



                                    if (tocTransfer[5] >= 0x00 && tocTransfer[5] <= 0x03
                                            || tocTransfer[5] >= 0x08 && tocTransfer[5] <= 0x0B) {
                                        unreadable = true;
                                        returnValue = false;
                                    } else {
                                        unreadable = false;
                                        returnValue = true;
                                    }
                                }
                            }
                        } else {
                            unreadable = true;
                            returnValue = false;
                        }
                    }
                } else {
                    unreadable = true;
                    returnValue = false;
                }
            }

            // The restart sequence is speed 0, command (0x01, 0x00), a two-second pause, then
            // command (0x00, 0x02). The flags are set as if a disc were present, but the method
            // still returns false.
            if (unreadable && spinUpAllowed) {

                device.setSpeed(0);

                device.sendCommandZero(0x01, 0x00);

                try {
                    // Blocks the calling thread for two seconds; an interrupt is printed and the
                    // sequence goes on, with the thread's interrupt status left cleared.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                byte spinUpSpeed = 0x02;

                device.sendCommandZero(0x00, spinUpSpeed);
                mediaPresent = true;
                notReady = false;
                writeProtected = false;
            } else {
                notReady = false;
                // Write protection is read only for profiles 0x10 and above; lower ones force it
                // false.
                if (hasExtended) {
                    transferResult = device.sendReadCd(0x01, 0x00);
                    if (!transferResult.getSuccess()) {
                        // On failure the reply is discarded and writeProtected keeps its earlier
                        // value.
                        device.readInquiry();
                    } else {
                        byte[] readCdTransfer = transferResult.getData();
                        // In byte 4, 0x01 sets the flag, 0x02 leaves the previous value, and
                        // anything else clears it.
                        if (readCdTransfer[4] == (byte) 0x01) {
                            writeProtected = true;
                        } else if (readCdTransfer[4] != (byte) 0x02) {
                            writeProtected = false;
                        }
                    }
                } else {
                    writeProtected = false;
                }
            }
        }
        // True only when the profile, and for 0x08 the table of contents, was accepted; every
        // unreadable outcome also set this false.
        return returnValue;
    }

    /**
     * Returns the write-protect flag.
     */
    public boolean isWriteProtected() {
        return writeProtected;
    }

    /**
     * Returns the not-ready flag.
     */
    public boolean isNotReady() {
        return notReady;
    }

    /**
     * Returns the media flag.
     */
    public boolean isMediaPresent() {
        return mediaPresent;
    }

    /**
     * Polls the drive and, when it is not ready, updates the state flags from the inquiry reply.
     */
    public boolean pollStatus() {

        // Three readiness checks run 10 ms apart; only the last decides, and only the first is
        // guarded against exceptions.
        try {
            device.testUnitReady();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        device.testUnitReady();


        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Every path returns this value, so true means ready and all flags stay as they were.
        boolean testReady = device.testUnitReady();

        if (!testReady) {
            TransferResult transferResult = device.readInquiry();
            byte[] inquiry = transferResult.getData();
            // Same classification as probeMedia, except that a 0x3A reply also clears
            // writeProtected.
            if (inquiry[2] == (byte) 0x02 && inquiry[12] == (byte) 0x3A && (inquiry[13] == (byte) 0x01 || inquiry[13] == (byte) 0x02)) {
                mediaPresent = true;
                writeProtected = false;
                if (!notReady) {
                    unreadable = false;
                    return testReady;
                }
                unreadable = true;
            } else {
                if (inquiry[2] == (byte) 0x02 && inquiry[12] == (byte) 0x4 && inquiry[13] == (byte) 0x1) {
                    notReady = true;
                    unreadable = false;
                    return testReady;
                }
                // Unlike probeMedia, the 0x30/0x00 case restarts the drive here, with no pause and
                // (0x01, 0x02) as the second command, then returns.
                if (inquiry[2] == (byte) 0x02 && inquiry[12] == (byte) 0x30 && inquiry[13] == (byte) 0x00) {
                    unreadable = true;
                    notReady = false;
                    device.setSpeed(0);
                    device.sendCommandZero(0x01, 0x00);
                    device.sendCommandZero(0x01, 0x02);
                    return testReady;
                }
            }
            // Reached by the 0x3A-after-notReady case and any unmatched reply.
            notReady = false;
        }

        return testReady;
    }

    /**
     * Returns true if the disc was found unreadable.
     */
    public boolean isUnreadable() {
        return unreadable;
    }

    /**
     * Reads the block count from bytes 12 to 15 of the reply.
     */
    public int readBlockCount() {
        // notReady is cleared even when the read fails.
        notReady = false;
        TransferResult transferResult = device.sendReadCd(0x00, 0x00);
        if (!transferResult.getSuccess()) {
            device.readInquiry();
        } else {
            byte[] ncbFrame = new byte[4];
            byte[] bytesTransferFrame = transferResult.getData();
            System.arraycopy(bytesTransferFrame, 12, ncbFrame, 0, 4);
            // Subtracts 3 from reply byte 13 alone, with no borrow from byte 12; a byte below 3
            // wraps, so 0x01 becomes 0xFE.
            ncbFrame[1] = (byte) (ncbFrame[1] - 3);

            if ((ncbFrame[3] & 0x000F) > 0) // round up to the next multiple of 16, carrying into bytes 0-2
            {
                // For example, reply bytes 00 05 12 34 become 00 02 12 34 after the subtraction.
                // The low nibble 4 is non-zero, so 0x00021234 is masked to 0x00021230 and 0x10
                // added, giving 0x00021240 = 135744.
                int rounded = (ByteBuffer.wrap(ncbFrame).getInt() & ~0x000F) + 0x0010;
                ByteBuffer.wrap(ncbFrame).putInt(rounded);
            }
            ByteBuffer ncbBuffer = ByteBuffer.allocate(4);


            // Big-endian matches ByteBuffer.wrap used above, so the int read back is the rounded
            // value unchanged.
            ncbBuffer.order(ByteOrder.BIG_ENDIAN);
            ncbBuffer.put(ncbFrame);
            ((Buffer) ncbBuffer).flip();
            blockCount = ncbBuffer.getInt();
        }
        return blockCount;
    }

}
