package kr.co.obbelix.udlink.explorer.loader;

import android.content.Context;

import kr.co.obbelix.udlink.atapi.AtapiCommandBase;
import kr.co.obbelix.udlink.atapi.TransferResult;

/**
 * Reads what decides whether a DVD can be played from this drive before it is offered to a
 * player: the disc's copyright information (READ DISC STRUCTURE format 1) and the drive's region
 * setting (REPORT KEY, RPC state). isLoaded() then tells whether the disc's regions and the
 * drive's region have one in common.
 */
public class InfoLoader {
    private final AtapiCommandBase drive;
    private boolean loaded = false;
    private int protectionType = 0;
    private int discRegionMask = 0xFF;
    private int driveRegionMask = 0xFF;

    public InfoLoader(AtapiCommandBase drive, Context context) {
        this.drive = drive;
    }

    public LoadResult load() {
        loaded = false;
        if (drive == null) {
            return new LoadResult(false, "no drive");
        }
        // READ DISC STRUCTURE, format 1 (copyright information): byte 4 is the protection system
        // (1 = CSS), byte 5 the regions the disc may not be played in (one bit per region).
        TransferResult copyright = drive.sendReadCd(0x01, 0x00);
        if (!copyright.getSuccess()) {
            byte[] sense = drive.readInquiry().getData();
            return new LoadResult(false, String.format("copyright information: sense %02X/%02X/%02X",
                    sense[2], sense[12], sense[13]));
        }
        protectionType = copyright.getData()[4] & 0xFF;
        discRegionMask = copyright.getData()[5] & 0xFF;

        // REPORT KEY, key class 0, format 8 (RPC state): byte 5 is the drive's region mask, one bit
        // set for each region the drive will not play.
        TransferResult rpc = drive.sendWriteCd(0x00, 0x00, 0x08);
        if (!rpc.getSuccess()) {
            byte[] sense = drive.readInquiry().getData();
            return new LoadResult(false, String.format("drive region: sense %02X/%02X/%02X",
                    sense[2], sense[12], sense[13]));
        }
        driveRegionMask = rpc.getData()[5] & 0xFF;

        loaded = protectionType == 0 || (discRegionMask | driveRegionMask) != 0xFF;
        return new LoadResult(true, loaded ? "" : "the disc's region is not the drive's region");
    }

    /**
     * True after a load that found the disc playable: not protected, or sharing a region with the
     * drive.
     */
    public boolean isLoaded() {
        return loaded;
    }
}
