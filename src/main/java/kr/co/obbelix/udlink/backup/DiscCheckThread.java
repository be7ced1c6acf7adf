/*
 * Polls an ATAPI drive through AtapiCommandBase and decodes fixed byte offsets of its replies.
 * run() tests readiness once a second and, while a disc is ready, reads disc information until a
 * check fails. The public query methods send their own commands and do not use the polling state.
 * checkDisc(boolean, boolean, int) keeps three flags across calls, and isLoading(), isNoDisc() and
 * isWrongDisc() report them. Many failure paths issue readInquiry before returning a default of 0
 * or false.
 */
package kr.co.obbelix.udlink.backup;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.atapi.AtapiCommandBase;
import kr.co.obbelix.udlink.atapi.AtapiUtil;
import kr.co.obbelix.udlink.atapi.TransferResult;

public class DiscCheckThread extends Thread
{

    /**
     * Used both by run() and by every public query, each of which sends its own commands directly.
     */
    AtapiCommandBase drive;
    /**
     * Set true when run() starts; the shown code clears it only after a failed disc check, which
     * ends the loop.
     */
    boolean running;

    /**
     * discInserted holds the latest readiness result; discCheckFailed is set by the private
     * checkDisc() and stops run().
     */
    boolean discInserted;
    boolean discCheckFailed;

    /**
     * These three flags persist between calls of checkDisc(boolean, boolean, int) and are read
     * back by isLoading(), isNoDisc() and isWrongDisc() in that order; discChanging also decides
     * how the next no-medium reply is reported.
     */
    boolean discChanging = false;
    boolean loading = false;
    boolean notReady = false;

    public DiscCheckThread(AtapiCommandBase drive)
    {
        super();
        this.drive = drive;
        discInserted = false;
        discCheckFailed = false;
        new AtapiUtil();
    }

    /**
     * Picks the unit by comparing the byte count, then the KB and MB quotients, with 1024. B and
     * KB values are rounded: 500 gives "500B" and 2048 gives "2KB". Because rounding follows the
     * range test, 1048575 bytes gives "1024KB".
     */
    public static String formatSize(double size) {
        String hrSize = null;

        new DecimalFormat("####.##");

        double k = size/1024.0;
        double m = k/1024.0;

        if ( size < 1024.0 ) {
            hrSize = Math.round(size) + "B";
        } else if ( k < 1024.0 ) {
            hrSize = Math.round(k) + "KB";
        } else if ( m < 1024.0 ) {
            // truncated to two decimals before formatting
            hrSize = String.format("%.0fMB", (int) (size * 100.0 / 1048576.0) / 100.0);
        } else {
            // Two decimals are cut, not rounded: 3,000,000,000 bytes gives 279.39, then 279, then
            // "2.79GB".
            hrSize = String.format("%.2fGB", (int) (size * 100.0 / 1073741824.0) / 100.0);
        }

        return hrSize;
    }

    /**
     * Sets discCheckFailed when the low four bits of disc-information byte 2 are zero. A failed
     * read issues readInquiry and clears the flag, so only a successful read with those bits zero
     * stops run().
     */
    private void checkDisc() {

        TransferResult result = drive.readDiscInfo();

        if ( result.getSuccess() ) {

            byte[] buffer = result.getData();

            if ( (buffer[2] & 0x0f) == 0 ) {
                discCheckFailed = true;
            }

        } else {
            drive.readInquiry();
        	discCheckFailed= false;
        }

    }

    /**
     * readInquiry is issued after every readiness test, whatever its result.
     */
    private void updateDiscInserted()
    {
        boolean readyState = drive.testUnitReady();

        drive.readInquiry();

        if ( readyState) {
            discInserted =  true;
        } else {
            discInserted =  false;
        }
    }

    /**
     * Returns the low two bits of disc-information byte 2, so 0, 1 or 2; a value of 3 matches no
     * branch and yields 0, as does a failed read after readInquiry. The masked value is written
     * back into byte 2 of the returned array.
     */
    public int getDiscType() {
        int discType = 0;

        TransferResult result = drive.readDiscInfo();

        if ( result.getSuccess() ) {
            byte[] buffer = result.getData();

            buffer[2] = (byte) (buffer[2] & 0x03);

            if ( buffer[2] == 0 ) {
                discType = 0;
            } else if ( buffer[2] == 1 ) {
                discType = 1;
            } else if ( buffer[2] == 2 ) {
                discType = 2;
            }

        } else {
            result = drive.readInquiry();
        	discType = 0;
        	
        }

        return discType;
    }

    public boolean checkDisc(boolean isCheckUdf, boolean isCheckMedia, int mediaStatus){
    	// only the result of the last poll is used
    	drive.testUnitReady();
    	drive.testUnitReady();
    	drive.testUnitReady();
    	drive.testUnitReady();
    	boolean ready = drive.testUnitReady();	
        boolean loadedDisc = false;

        // Not ready: the inquiry reply's bytes 2, 12 and 13 choose the state, and the method
        // always returns false on this path.
        if(!ready){
        	
        	TransferResult result = drive.readInquiry();
        	byte[] buffer = result.getData();

            // A reply of 2/0x3A/1 or 2 sets loading. If the previous call had set discChanging,
            // notReady is set and control falls through to clear discChanging; otherwise notReady
            // is cleared and the call returns at once.
            if (buffer[2] == 2 && buffer[12] == 0x3a && (buffer[13] == 0x1 || buffer[13] == 0x2)) {
                loading = true;
                if (discChanging) {
                    notReady = true;
                } else {
                    notReady = false;
                    return loadedDisc;
                }
            } else if (buffer[2] == 2 && buffer[12] == 0x4 && buffer[13] == 0x1) {
                discChanging = true;
                notReady = false;
                return loadedDisc;
            }
            // Any other not-ready reply also clears discChanging and leaves loading and notReady
            // as they were.
            discChanging = false;

        } else {
            discChanging = false;
            loading = false;

            TransferResult result = drive.readDiscInfo();

            if ( result.getSuccess() ) {

                byte[] buffer = result.getData();
                // Bits 2–3 of byte 2 equal to 01 reject the disc: 0x05 masks to 0x04 and is
                // rejected, while 0x0E masks to 0x0C and goes on to the low-bit test.
                if((buffer[2] & 0x0c) == 0x04)  {
                	notReady = true;
                	loadedDisc = false;
                } else {
                	buffer[2] = (byte) (buffer[2] & 0x03);

	                // The low two bits then decide. If mediaStatus is above zero, any nonzero
	                // value is rejected. Otherwise 0 or 1 goes on to the media-type check, and 2
	                // or 3 is rejected.
	                if (mediaStatus > 0 && buffer[2] > 0) {
	                	notReady = true;
	                	loadedDisc = false;
	                } else if ( buffer[2] == 0 || buffer[2] == 1) {
	
	                    result = drive.getData();
	
	                    if ( result.getSuccess() ) {
	
	                    	buffer = result.getData();
	
	                    	// Only these six codes in byte 7 of the getData reply count as a
	                    	// loaded disc.
	                    	if (buffer[7] == 0x09 ||
	                                buffer[7] == 0x0A ||
	                                buffer[7] == 0x11 ||
	                                buffer[7] == 0x15 ||
	                                buffer[7] == 0x1B ||
	                                buffer[7] == 0x2B)
	                        {
	                            notReady = false;
	                            loadedDisc = true;
		                    } else {
		                        notReady = true;
		                        loadedDisc = false;
		                    }

	                    } else {
	                        notReady = true;
	                        loadedDisc = false;
	                    }
	                } else {
	                    notReady = true;
	                    loadedDisc = false;
	                }
                }
                 
            } else {
                result = drive.readInquiry();
                notReady = true;
                loadedDisc = false;
            }

            // With isCheckUdf, a not-ready result is also reported through isNoDisc().
            if(isCheckUdf){
            	if(notReady == true) {
	                discChanging = false;
	                loading = true;
	            }
            }
            
        }

        return loadedDisc;
    }

    /**
     * Chooses the decoding from byte 7 of the getData reply and returns a block count times 2048.
     * If the low two bits of disc-information byte 2 equal 2, the result is 0. A failed read
     * anywhere in the chosen branch leads to readInquiry and 0.
     */
    public long getUsedSize() {

        long size = 0;
        int i;
        byte[] mediaTypeByte = new byte[4];

        TransferResult result = drive.getData();

        if ( result.getSuccess() ) {

            byte[] buffer = result.getData();

            if (buffer[7] == 0x09 || buffer[7] == 0x0A) {
                result = drive.readDiscInfo();

                if (result.getSuccess()) {
                    buffer = result.getData();

                    buffer[2] = (byte) (buffer[2] & 0x03);

                    if (buffer[2] == 0x2) {
                        return 0;
                    }
                    // Three bytes combine as b21·4500 + b22·75 + b23 blocks. For example 1, 2, 3
                    // gives 4653 blocks, or 9,529,344 bytes.
                    size = buffer[21] * 60 * 75 + buffer[22] * 75 + buffer[23];
                    return size * 2048;
                }

            } else if ( buffer[7] == 0x11 ||
                        buffer[7] == 0x15 ) {
                result = drive.readDiscInfo();

                if (result.getSuccess()) {
                    buffer = result.getData();

                    buffer[2] = (byte) (buffer[2] & 0x03);

                    if (buffer[2] == 0x2) {
                        return 0;
                    }
                    result = drive.readTrackInfo();
                    if (result.getSuccess()) {
                        buffer = result.getData();

                        for (i=0; i < 4; i++) {
                            mediaTypeByte[i] = buffer[i + 12];
                        }
                        // ByteBuffer reads the four bytes big-endian: 00 01 00 00 gives 65536
                        // blocks, which is 134,217,728 bytes.
                        size = ByteBuffer.wrap(mediaTypeByte).getInt();
                        return size * 2048;
                    }
                }

            } else {
                result = drive.readDiscInfo();

                if (result.getSuccess()) {
                    buffer = result.getData();

                    buffer[2] = (byte) (buffer[2] & 0x03);

                    if (buffer[2] == 0x2) {
                        return 0;
                    }
                    // Other media codes take disc-information bytes 20–23 as one big-endian block
                    // count.
                    for (i=0; i < 4; i++) {
                        mediaTypeByte[i] = buffer[i + 20];
                    }
                    size = ByteBuffer.wrap(mediaTypeByte).getInt();
                    return size * 2048;
                }
            }

        }

        drive.readInquiry();
        return 0;
    }

    /**
     * Only this method is synchronized, so it excludes other calls of it but none of the other
     * drive reads. Returns true only when byte 4 of the reply (the media event code) is 0x01, an
     * eject request.
     */
    synchronized public boolean isEjectRequested() {
        TransferResult result = drive.readFormatCapacity((byte) 0x10);
        byte[] buffer = result.getData();
        return buffer[4] == 0x01;
    }


    /**
     * Returns byte 7 of the getData reply sign-extended to an int, so codes of 0x80 and above come
     * out negative. A failed read yields 0 after readInquiry.
     */
    public int getMediaType() {
        TransferResult result = drive.getData();

        if ( result.getSuccess() ) {

            byte[] buffer = result.getData();

            return buffer[7];
        } else {
            result = drive.readInquiry();
            return 0;
        }
    }

    /**
     * Only when the low two bits of disc-information byte 2 are 0 or 1 does it send sendReadLba.
     * It then reads bytes 12–15 of that reply big-endian as blocks of 2048 bytes. Any other value
     * returns 0, and a failed read returns 0 after readInquiry.
     */
    public long getCapacity() {

        long size = 0;
        int i;
        byte[] mediaTypeByte = new byte[4];

        TransferResult result = drive.readDiscInfo();

        if ( result.getSuccess() ) {

            byte[] buffer = result.getData();

            buffer[2] = (byte) (buffer[2] & 0x03);

            if ( buffer[2] != 0 && buffer[2] != 1 ) {
                return 0;
            }

            // Byte 6 of the disc information is passed on unchanged as the second argument.
            result = drive.sendReadLba((byte) 0x01, buffer[6], 32);

            if ( result.getSuccess() ) {
                buffer = result.getData();

                for (i=0; i < 4; i++) {
                    mediaTypeByte[i] = buffer[i + 12];
                }

                size = ByteBuffer.wrap(mediaTypeByte).getInt();
                return size * 2048;
            }

        }

        drive.readInquiry();
        return 0;
    }

    /**
     * The drive reported that the disc is becoming ready (sense 02/04/01).
     */
    public boolean isLoading() {
        return discChanging;
    }

    /**
     * The drive reported no medium (sense 02/3A), or with isCheckUdf a disc that is not usable.
     */
    public boolean isNoDisc() {
        return loading;
    }

    /**
     * The disc in the drive is not usable for a backup: closed, of another media type, or not
     * readable.
     */
    public boolean isWrongDisc() {
        return notReady;
    }

    /**
     * Polls once a second and runs the private check only while a disc is ready. An interrupt
     * during the sleep is printed and the loop continues, so only a cleared running flag ends it.
     */
    public void run()
    {
        running = true;

        while(running)
        {
            updateDiscInserted();
            if(discInserted)
            {
                checkDisc();
                if(discCheckFailed)
                {
                    running = false;
                    HLDS.logDebug("BackupPreparation", "Disc Check is false");
                }
            }
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

}
