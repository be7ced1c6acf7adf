/*
 * Reads a UDF file system from an optical disc through ATAPI commands, exposes it as a tree of
 * StorageEntry nodes, and streams file contents to an OutputStream. recognizeVolume finds the last
 * session's start and checks the volume recognition sequence, storing sessionOffset, which
 * readRootNode's anchor lookup then adds. readRootNode walks the descriptor sequence, keeps the
 * partition descriptor and logical volume, and builds the root DirectoryItem, whose identifiers
 * are parsed recursively through parseFileIdentifiers and loadFileEntry. Every sector is the
 * partition start plus a block number, which discSource may remap first for virtual partitions, so
 * readRootNode must succeed before entries are read or files streamed.
 */
package kr.co.obbelix.udlink.explorer;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.atapi.AtapiCommandBase;
import kr.co.obbelix.udlink.atapi.TransferResult;
import kr.co.obbelix.udlink.udf.DiscHeader;
import kr.co.obbelix.udlink.udf.DiscSource;
import kr.co.obbelix.udlink.udf.FileEntryPacket;
import kr.co.obbelix.udlink.udf.FileSetDescriptor;
import kr.co.obbelix.udlink.udf.ImplIdentDescriptor;
import kr.co.obbelix.udlink.udf.LogicalVolume;
import kr.co.obbelix.udlink.udf.LogicalVolumeDescriptor;
import kr.co.obbelix.udlink.udf.LogicalVolumeHeader;
import kr.co.obbelix.udlink.udf.TerminatingDescriptor;
import kr.co.obbelix.udlink.udf.UdfExtentAd;
import kr.co.obbelix.udlink.udf.UnallocatedSpaceDescriptor;
import kr.co.obbelix.udlink.udf.VolumeStructure;
import kr.co.obbelix.udlink.media.DirectoryItem;
import kr.co.obbelix.udlink.media.FileEntry;
import kr.co.obbelix.udlink.media.StorageEntry;

public class UdfReader {
    /**
     * ATAPI command channel used for the block reads here; the streaming methods use the channel
     * passed to them instead.
     */
    AtapiCommandBase disc;
    /**
     * Set by readRootNode from the partition descriptor; its getBlockSize value is the partition's
     * starting sector and is added to every block number, so it must be set before any entry is
     * read.
     */
    private LogicalVolumeHeader partition = null;
    /**
     * Created only by findVirtualPartitionStart; when present, toAbsoluteSector maps each block
     * number through readAt before adding the partition start.
     */
    private DiscSource discSource = null;

    /**
     * Offset inside the partition of the file set descriptor, taken from the logical volume or
     * from the virtual partition mapping.
     */
    int partitionStart = 0;
    /**
     * Start sector of the last session, found by recognizeVolume; readAnchorVolumePointer adds it
     * to sector 256. It stays 0 when the disc information says 1 or the queries fail.
     */
    int sessionOffset = 0;
    /**
     * Identifier of the primary volume descriptor, filled while readRootNode walks the descriptor
     * sequence.
     */
    String volumeId = "";

    public UdfReader(AtapiCommandBase disc) {
        this.disc = disc;
    }

    /**
     * Returns the partition descriptor's starting sector, which is not the partitionStart field,
     * or 0 before readRootNode has found a partition.
     */
    public int getPartitionStart() {
        if (partition != null) {
            return partition.getBlockSize();
        }

        return 0;
    }

    // Block No -> Absolute Address로 변경.
    private int toAbsoluteSector(StorageEntry entry) {
        // The link count serves as the block number. Example: link count 5 with a partition
        // starting at sector 257 gives sector 262; with discSource set, 5 is first replaced by
        // readAt(5).
        int sector = entry.getLinkCount();

        if (discSource != null) {
            sector = discSource.readAt(sector);
        }

        // 파일 디스크립터 어드레스 = 파티션 시작 어드레스 + 파일의 위치 어드레스.
        return partition.getBlockSize() + sector;
    }

    // 파일 디스크립터 읽기.
    private void loadFileEntry(StorageEntry entry) {
        // Reads a directory's file entry sector, caches its parsed header in entry.node, then
        // parses the identifiers it holds, which recurses through parseFileIdentifiers into every
        // subdirectory.
        int sector = toAbsoluteSector(entry);

        byte[] buf = new byte[2048];
        FileExplorer.readBlocks(sector, buf, disc);

        DiscSource fileSource = new DiscSource();
        fileSource.parseHeader(buf);

        StorageEntry file = entry;

        // cache fileSource
        file.node = fileSource;

        // allocation type 3 keeps the data inside the entry itself
        if ((fileSource.getInfo().uniqueId & 0x07) != 3) {
            // Identifier data from all extents is gathered into one buffer of the declared length
            // before parsing.
            byte[] data = new byte[(int) fileSource.getLength()];
            ArrayList<UdfExtentAd> extAds = fileSource.getTables();

            long offset = 0;
            int readBytes = 0;

            // Stops when the declared length is filled, the table runs out, or an extent has no
            // length. In each UdfExtentAd the code uses length as the block inside the partition
            // and location2 as the byte count.
            while (fileSource.getLength() > offset && readBytes < extAds.size()) {
                int sec = partition.getBlockSize() + extAds.get(readBytes).length;
                int len = extAds.get(readBytes).location2;
                if (len <= 0) {
                    break;
                }

                // Each copy is capped at the space left, so with a declared length of 3000 and two
                // 2048-byte extents the second contributes only 952 bytes.
                byte[] buffer = new byte[len];
                FileExplorer.readBlocks(sec, buffer, disc);

                // copy to data
                System.arraycopy(buffer, 0, data, (int) offset, Math.min(len, data.length - (int) offset));

                offset += len;
                ++readBytes;
            }

            // Skips the first identifier by taking it to span this entry's own getDataOffset()
            // plus 40 bytes, and ends at the declared length.
            parseFileIdentifiers(data, file.entry.getDataOffset() + 40, (int) fileSource.getLength(), file);
        } else {
            // Embedded identifiers begin getSize() bytes into the sector, after the header, so
            // both the start and the end are shifted by getSize().
            parseFileIdentifiers(buf, fileSource.getSize() + 40, fileSource.getSize() + (int) fileSource.getLength(), file);
        }
    }

    // 식별자 전체가 버퍼 안에 있는지 확인.
    private boolean fitsIdentifier(byte[] buf, int offset) {
        // The 38 fixed bytes must be present before the length bytes at 19 and 36 are read; the
        // record spans 38 plus both lengths. Example: lengths 12 and 0 at offset 2000 in a
        // 2048-byte buffer end at 2050, so it returns false.
        if (offset < 0 || offset + 38 > buf.length) {
            return false;
        }
        int totalLength = (buf[offset + 19] & 0xff) + 38 + (buf[offset + 36] & 0xff);
        return offset + totalLength <= buf.length;
    }

    // 상위 디렉터리 중 같은 섹터를 가리키는 항목이 있는지 확인.
    private boolean isAncestor(StorageEntry parent, StorageEntry entry) {
        // Walks the parent links already set, starting at parent; a matching link count means the
        // same block, so a directory that points back up the tree is not expanded again and
        // recursion cannot loop.
        for (StorageEntry p = parent; p != null; p = p.parent instanceof StorageEntry ? (StorageEntry) p.parent : null) {
            if (p == entry || p.getLinkCount() == entry.getLinkCount()) {
                return true;
            }
        }
        return false;
    }

    // 파일 식별자를 읽기.
    private FileEntryPacket readFileIdentifier(byte[] buf, int offset) {
        // Callers check fitsIdentifier first, because the copy is sized by the same sum and would
        // otherwise run past the buffer.
        int totalLength = (buf[offset + 19] & 0xff) + 38 + (buf[offset + 36] & 0xff);
        byte[] data = new byte[totalLength];
        System.arraycopy(buf, offset, data, 0, totalLength);

        return new FileEntryPacket(data);
    }

    // 파일 이름을 포함한 파일 전체 데이터.
    public void parseFileIdentifiers(byte[] buf, int offset, int length, StorageEntry parent) {
        int nameLength;
        int end = Math.min(length, buf.length);
        // Ends at the smaller of length and the buffer size, and at the first record that would
        // overrun, so a truncated last record is dropped instead of throwing.
        while (offset >= 0 && offset < end) {
            if (!fitsIdentifier(buf, offset)) {
                break;
            }
            FileEntryPacket entry = readFileIdentifier(buf, offset);
            nameLength = entry.getNameLength() & 0xff;
            // Records with an empty name produce no node but still advance the offset.
            if (nameLength > 0) {
                StorageEntry file = new StorageEntry();
                file.entry = entry;

                // directories are read recursively and sum up their children's sizes
                if (file.isFile()) {
                    // Files only read and cache their header here; their data is read later by
                    // streamFile.
                    readFileEntry(file);
                } else if (!isAncestor(parent, file)) {
                    loadFileEntry(file);
                    FileExplorer.sortNodes(file.children);
                    for (FileEntry child : file.children) {
                        file.size += child.getSize();
                    }
                }

                // The parent link is set only after the subtree below the new node is built.
                file.parent = parent;
                parent.children.add(file);
            }
            // identifiers are padded to a multiple of 4 bytes
            int recordLength = 38 + nameLength + (entry.getDataOffset() & 0xff);
            // Example: 38 + 5 + 0 = 43 bytes gets 1 byte of padding for 44; a 40-byte record gets
            // (4 - 0) % 4 = 0.
            offset += recordLength + (4 - recordLength % 4) % 4;
        }
    }

    // parse descriptor tag
    private boolean matchesTagAt(VolumeStructure part, int tag, String identifier) {
        // True only when the structure type equals tag and the identifier also matches.
        int id = part.getStructureType();
        if (id == tag) {
            if (matchesIdentifier(part, identifier)) {
                return true;
            }
        }

        return false;
    }

    // parse volume descriptor
    private boolean matchesIdentifier(VolumeStructure part, String identifier) {
        byte[] buf = part.getIdentifier();
        // Converts the whole identifier array with the default charset and compares exactly, so
        // the array must hold just the identifier characters.
        String substr = new String(buf, 0, buf.length);
        if (substr.equals(identifier)) {
            return true;
        }

        return false;
    }

    // Volume Recognition Sequence..
    private boolean checkVolumeSequence(byte[] buf, int curBlock) {
        final String BEA = "BEA01";
        final String NSR2 = "NSR02";
        final String NSR3 = "NSR03";
        final String TEA = "TEA01";

        // skip cd001, finds BEA01
        for (int i = 0; i < 8; i++) {
            // Each pass moves one block further and reads forward; the three markers must sit in
            // consecutive blocks, and a failed pass resumes after the last block it read. There
            // are at most 8 passes, and the caller's buf ends up holding the last block read.
            curBlock++;
            FileExplorer.readBlocks(curBlock, buf, disc);
            VolumeStructure part = new VolumeStructure(buf);

            if (matchesIdentifier(part, BEA)) {
                curBlock++;
                FileExplorer.readBlocks(curBlock, buf, disc);
                part = new VolumeStructure(buf);
            } else {
                continue;
            }

            // finds NSR02 or NSR03
            if (matchesIdentifier(part, NSR2) || matchesIdentifier(part, NSR3)) {
                curBlock++;
                FileExplorer.readBlocks(curBlock, buf, disc);
                part = new VolumeStructure(buf);
            } else {
                continue;
            }

            // finds TEA01
            if (!matchesIdentifier(part, TEA)) {
                continue;
            }

            return true;
        }

        return false;
    }

    /**
     * Tag identifiers compared with the first two bytes of each descriptor in readRootNode's loop.
     */
    private static final int PRIMARY_VOLUME = 0x0001;
    private static final int UNALLOC_SPACE = 0x0007;
    private static final int LOGICAL_VOL = 0x0006;
    private static final int PARTITION_DESC = 0x0005;
    private static final int TERMINATING_DESC = 0x0008;
    private static final int IMP_USE_VOLUME = 0x0004;

    /**
     * Always returns true, so readRootNode's loop ends through its TERMINATING_DESC check.
     */
    private boolean readTerminatingDescriptor(byte[] buf) {
        TerminatingDescriptor term = new TerminatingDescriptor(buf);
        return true;
    }

    private boolean readLogicalVolumeIntegrity(LogicalVolume lv) {
        // Reads 134 bytes at the integrity extent, whose length field holds the sector as
        // elsewhere here; only the tag check decides the result, and the logged fields are
        // informational.
        int lba = lv.getIntegritySequenceExtent().length;
        byte[] data = new byte[134];
        FileExplorer.readBlocks(lba, data, disc);

        // Fully qualified because the media package's FileEntry is imported under the same simple
        // name.
        kr.co.obbelix.udlink.udf.FileEntry lvid = new kr.co.obbelix.udlink.udf.FileEntry(data);
        if (lvid.getTagIdentifier() == 9) {
            HLDS.logDebug("UDFExplorer", "lvid.numOfPartitions : " + lvid.getOffset());
            HLDS.logDebug("UDFExplorer", "lvid.lengthOfImeUse : " + lvid.getSize());
            HLDS.logDebug("UDFExplorer", "lvid.sizeTable : " + lvid.getExtentCount());
            HLDS.logDebug("UDFExplorer", "lvid.impUse.numFiles : " + lvid.getAllocation().extentLength);
            HLDS.logDebug("UDFExplorer", "lvid.impUse.numDirs : " + lvid.getAllocation().extentLocation);
        } else {
            HLDS.logDebug("UDFExplorer", "FAIL IN LVID");
            return false;
        }

        return true;
    }

    private byte detectDiscType() {
        byte type = 0;
        // Sorts byte 7 of the data currently held by disc into one of five groups, with several
        // codes sharing a group; 0 means no match.
        byte[] response = disc.getData().getData();

        if (response[7] == (byte) 0x09) {
            type = 0x09;
        }

        else if (response[7] == (byte) 0x10) {
            type = 0x10;
        }

        else if (response[7] == (byte) 0x1b || response[7] == (byte) 0x2b) {
            type = 0x1b;
        }

        else if (response[7] == (byte) 0x15 || response[7] == (byte) 0x16 || response[7] == (byte) 0x11) {
            type = 0x11;
        }

        else if (response[7] == (byte) 0x40 || response[7] == (byte) 0x41 || response[7] == (byte) 0x42) {
            type = 0x40;
        }

        return type;
    }

    private boolean readUnallocatedSpace(byte[] buf) {
        UnallocatedSpaceDescriptor usd = new UnallocatedSpaceDescriptor(buf);
        // A count of zero counts as a failure and ends the descriptor loop.
        if (usd.getCount() > 0) {
            return true;
        } else {
            HLDS.logDebug("UDFExplorer", "FAIL IN VDS : USD");
        }

        return false;
    }

    private LogicalVolumeHeader readPartitionDescriptor(byte[] buf) {
        LogicalVolumeHeader pd = new LogicalVolumeHeader(buf);
        // A sequence number of zero or less is rejected, so readRootNode sees null and stops.
        if (pd.getSequence() > 0) {
            HLDS.logDebug("UDFExplorer", "pd.partitionStartingLocation : " + pd.getBlockSize());
            HLDS.logDebug("UDFExplorer", "pd.partitionLength : " + pd.getIndex());
        } else {
            HLDS.logDebug("UDFExplorer", "FAIL IN VDS : PD");
            return null;
        }

        return pd;
    }

    private boolean readImplementUseVolume(byte[] buf) {
        boolean success = true;

        ImplIdentDescriptor impUse = new ImplIdentDescriptor(buf);
        // A sequence number of zero or less marks failure and ends the descriptor loop.
        if (impUse.getSequence() > 0) {
            byte[] result = impUse.getImplementationIdTag();
            HLDS.logDebug("UDFExplorer", "iuvd,impIdent.identSuffix[0] : " + (int) (result[0]));
            HLDS.logDebug("UDFExplorer", "iuvd,impIdent.identSuffix[1] : " + (int) (result[1]));
        } else {
            HLDS.logDebug("UDFExplorer", "FAIL IN VDS : IUVD");
            success = false;
        }

        return success;
    }

    private LogicalVolume readLogicalVolume(byte[] buf) {
        LogicalVolume lv = new LogicalVolume(buf);
        // A sequence number of zero or less returns null, which ends the descriptor loop and makes
        // readRootNode return null.
        if (lv.getVolumeDescriptorSequence() > 0) {
            HLDS.logDebug("UDFExplorer", "lvd.logicalVolContentsUse.extLenth : " + lv.getLogicalVolumeUse().allocationType);
            HLDS.logDebug("UDFExplorer", "lvd.logicalVolContentsUse.extLocation.logicalBlockNum : " + lv.getLogicalVolumeUse().shortAd.extentLength);
            HLDS.logDebug("UDFExplorer", "lvd.integritySeqExt.extLength : " + lv.getIntegritySequenceExtent().location2);
            HLDS.logDebug("UDFExplorer", "lvd.integritySeqExt.extLocation : " + lv.getIntegritySequenceExtent().length);
        } else {
            HLDS.logDebug("UDFExplorer", "FAIL IN VDS : LVD");
            return null;
        }

        return lv;
    }

    private int readPrimaryVolume(byte[] buf) {
        LogicalVolumeDescriptor primary = new LogicalVolumeDescriptor(buf);
        // Stores the volume identifier and returns the descriptor's sequence number.
        volumeId = primary.getIdentifier();

        return primary.getSequenceNumber();
    }

    private DiscHeader readAnchorVolumePointer() {
        byte[] buf = new byte[512];
        // Reads sector 256 past the session start and requires getFlags() to be 0x02 before its
        // two extents are used.
        FileExplorer.readBlocks(256 + sessionOffset, buf, disc);

        DiscHeader ptr = new DiscHeader(buf);
        if (ptr.getFlags() != 0x02) {
            HLDS.logDebug("UDFExplorer", "FAIL IN AVDP");
            return null;
        }

        UdfExtentAd mainSeq = ptr.getFirstTable();
        UdfExtentAd resSeq = ptr.getSecondTable();
        // The log labels show location2 as an extent's length and length as its location.
        HLDS.logDebug("UDFExplorer", "main length : " + mainSeq.location2 + " main location : " + mainSeq.length);
        HLDS.logDebug("UDFExplorer", "rsv length : " + resSeq.location2 + " rsv location : " + resSeq.length);

        return ptr;
    }

    private int findVirtualPartitionStart() {
        // Finds the sector holding the virtual allocation data from track information, builds
        // discSource from it, and returns discSource.readAt(0) as the file set offset.
        TransferResult info = disc.readDiscInfo();
        int mdsStart = 0;

        if (info.getSuccess()) {
            byte[] infoData = info.getData();

            // The local shadows the disc field, so the commands below go through this.disc.
            byte disc = detectDiscType();
            // Queries the track named by byte 6 of the disc information; bytes 8 to 11 and 12 to
            // 15 of the reply are read as big-endian ints, ByteBuffer's default order.
            TransferResult read = this.disc.sendReadLba((byte) 1, infoData[6], 32);

            if (read.getSuccess()) {
                byte[] readData = read.getData();
                byte[] bytes = new byte[4];
                java.nio.ByteBuffer buffer;

                System.arraycopy(readData, 8, bytes, 0, 4);
                buffer = java.nio.ByteBuffer.allocate(4);
                buffer.put(bytes);
                buffer.flip();

                int s2 = buffer.getInt();
                int last = 0;

                byte[] bytes2 = new byte[4];
                System.arraycopy(readData, 12, bytes2, 0, 4);
                // Flipping after getInt sets position 0 with limit 4, so the same buffer takes the
                // next four bytes.
                buffer.flip();
                buffer.put(bytes2);
                buffer.flip();

                int s3 = buffer.getInt();
                HLDS.logDebug("UDFExplorer", "lastSector : " + last);

                // Example: s2 = 0 and s3 = 1000 in group 0x1b gives last = 999, and in group 0x09
                // gives 992. If no branch matches, last stays 0.
                if (s2 < s3) {
                    if (disc == 0x9) {
                        last = s3 - 8;
                    } else if (disc == 0x1b) {
                        last = s3 - 1;
                    } else if (disc == 0x11) {
                        // 28
                        byte[] bytes3 = new byte[4];
                        System.arraycopy(readData, 28, bytes3, 0, 4);
                        buffer.flip();
                        buffer.put(bytes3);
                        buffer.flip();

                        last = buffer.getInt();
                    } else if (disc == 0x40) {
                        last = s3 - 1;
                    }
                } else if (s2 == 0 && s3 == 0) {
                    byte[] bytes3 = new byte[4];
                    System.arraycopy(readData, 24, bytes3, 0, 4);
                    buffer.flip();
                    buffer.put(bytes3);
                    buffer.flip();

                    last = buffer.getInt();
                    --last;
                } else if (s2 == s3) {
                    // For equal nonzero values the previous track is queried and last is its bytes
                    // 8 to 11 plus bytes 24 to 27 minus 1, so 100 and 50 give 149; with byte 6 at
                    // 1 or less, last stays 0.
                    if (infoData[6] > 1) {
                        long track = infoData[6] - 1;
                        TransferResult read2 = this.disc.sendReadLba((byte) 1, track, 32);

                        if (read2.getSuccess()) {
                            readData = read2.getData();

                            // 8
                            System.arraycopy(readData, 8, bytes, 0, 4);
                            buffer.flip();
                            buffer.put(bytes);
                            buffer.flip();

                            int s1 = buffer.getInt();

                            // 24
                            System.arraycopy(readData, 24, bytes, 0, 4);
                            buffer.flip();
                            buffer.put(bytes);
                            buffer.flip();

                            s2 = buffer.getInt();

                            HLDS.logDebug("UDFExplorer", "lastSector e : " + s2);

                            long e = s2;
                            last = (int) s1 + (int) e - 1;

                            HLDS.logDebug("UDFExplorer", "lastSector : " + last);
                        }
                    }
                } else if (s3 == 0 && disc == 0x10) {
                    // 28
                    byte[] bytes3 = new byte[4];
                    System.arraycopy(readData, 28, bytes3, 0, 4);
                    buffer.flip();
                    buffer.put(bytes3);
                    buffer.flip();

                    last = buffer.getInt();
                }

                mdsStart = last;
            }
        }

        // Runs even when the queries above failed, in which case sector 0 is read.
        TransferResult read = this.disc.readSectors(mdsStart, 1);
        if (read.getSuccess()) {
            byte[] data = read.getData();

            discSource = new DiscSource();
            discSource.parseHeader(data);

            // && binds tighter than ||, so the data is loaded when reserved is 0 or -8 and the
            // allocation bits are 0; otherwise discSource keeps only the parsed header.
            if (discSource.getInfo().reserved == 0 && (discSource.getInfo().uniqueId & 7) == 0 ||
                    discSource.getInfo().reserved == -8 && (discSource.getInfo().uniqueId & 7) == 0) {
                byte[] disk = new byte[(int) (discSource.getLength())];
                ArrayList<UdfExtentAd> extAds = discSource.getTables();

                // Only the first extent is read, at the partition start plus its location, for the
                // full declared length.
                int mt = partition.getBlockSize() + extAds.get(0).length;
                FileExplorer.readBlocks(mt, disk, this.disc);
                discSource.feed(disk);
            }

            // The mapping of block 0 becomes the file set offset, and discSource stays set to
            // remap every later block in toAbsoluteSector.
            return discSource.readAt(0);
        }

        return 0;
    }

    // UDF main
    public boolean recognizeVolume() {
        // Returns true when a BEA01, then NSR02 or NSR03, then TEA01 sequence follows any CD001
        // descriptors, starting at sector 16 of the last session.
        int block = 0;
        byte[] buf = new byte[2048];

        TransferResult result = disc.readDiscInfo();
        if (result.getSuccess()) {
            byte[] data = result.getData();
            // When byte 6 is not 1, the track it names, less one when the low nibble of byte 2 is
            // 1, is queried for its start sector; each failed query falls back to sector 16 with
            // sessionOffset unchanged.
            if (data[6] != 1) {
                if ((data[2] & 0xf) == 0x01) {
                    block = (int) data[6] - 1;
                } else {
                    block = (int) data[6];
                }

                TransferResult read = disc.sendReadLba((byte) 0x01, block, 32);

                if (read.getSuccess()) {
                    data = read.getData();

                    byte[] bytes = new byte[4];
                    System.arraycopy(data, 8, bytes, 0, 4);
                    java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(4);
                    buffer.put(bytes);
                    buffer.flip();

                    sessionOffset = buffer.getInt();
                    block = sessionOffset + 16;  // volume recognition starts at sector 16 of the session
                } else {
                    block = 16;
                }
            } else {
                block = 16;
            }
        } else {
            block = 16;
        }

        FileExplorer.readBlocks(block, buf, disc);
        VolumeStructure part = new VolumeStructure(buf);

        // skip cd001
        String CD001 = "CD001";

        if (matchesTagAt(part, 0x01, CD001)) {
            FileExplorer.readBlocks(++block, buf, disc);
            part = new VolumeStructure(buf);

            // Stops at the first block whose identifier is not CD001 or whose type reads -1;
            // checkVolumeSequence then begins reading one block after it.
            while (matchesIdentifier(part, CD001) && part.getStructureType() != -1) {
                FileExplorer.readBlocks(++block, buf, disc);
                part = new VolumeStructure(buf);
            }

            return checkVolumeSequence(buf, block);
        }

        // The pre-decrement offsets checkVolumeSequence's first increment, so its first read is
        // block itself.
        return checkVolumeSequence(buf, --block);
    }

    public StorageEntry readRootNode() {
        // Returns null when the anchor, partition descriptor, logical volume or integrity check
        // fails.
        DiscHeader anchorVolumePtr = readAnchorVolumePointer();
        if (anchorVolumePtr == null) {
            return null;
        }

        byte[] buf = new byte[2048];
        LogicalVolume lv = null;
        boolean success = true;
        // Start of the main descriptor sequence, read one 2048-byte block at a time.
        int lba = anchorVolumePtr.getFirstTable().length;
        int vdsId;

        // Loops until a terminating descriptor is read or a handler reports failure; a later
        // partition or logical volume descriptor replaces an earlier one.
        do {
            FileExplorer.readBlocks(lba, buf, disc);
            lba++;

            // getChar reads the two-byte tag as unsigned little endian; tags without a case are
            // skipped.
            vdsId = ByteBuffer.wrap(buf, 0, 2).order(ByteOrder.LITTLE_ENDIAN).getChar();
            switch (vdsId) {
                case PRIMARY_VOLUME:
                    int seq = readPrimaryVolume(buf);
                    break;

                case IMP_USE_VOLUME:
                    success = readImplementUseVolume(buf);
                    break;

                case PARTITION_DESC:
                    partition = readPartitionDescriptor(buf);
                    if (partition == null) {
                        success = false;
                    }
                    break;

                case LOGICAL_VOL:
                    lv = readLogicalVolume(buf);
                    if (lv == null) {
                        success = false;
                    }
                    break;

                case UNALLOC_SPACE:
                    success = readUnallocatedSpace(buf);
                    break;

                case TERMINATING_DESC:
                    success = readTerminatingDescriptor(buf);
                    break;
            }
        } while (vdsId != TERMINATING_DESC && success);

        if (lv == null || partition == null) {
            return null;
        }

        // Default file set offset from the logical volume's contents use; a virtual partition
        // replaces it below.
        partitionStart = lv.getLogicalVolumeUse().shortAd.extentLength;

        if (lv.getSparingMapBytes() != null) {
            // Trimmed so that padding does not break the exact name match; a sparable partition
            // keeps the offset unchanged.
            String partitionName = (new String(lv.getSparingMapBytes())).trim();

            if (partitionName.equals("*UDF Virtual Partition")) {
                // Runs after partition is set, because it reads relative to the partition start,
                // and it leaves discSource set for every later lookup.
                partitionStart = findVirtualPartitionStart();
            } else if (partitionName.equals("*UDF Sparable Partition")) {
                // no remapping
            }
        }

        if (!readLogicalVolumeIntegrity(lv)) {
            return null;
        }

        // read default file set
        byte[] fsdBuf = new byte[512];
        // The file set descriptor lies partitionStart blocks into the partition; the version check
        // below only gates logging, so the root ICB is used either way.
        FileExplorer.readBlocks(partition.getBlockSize() + partitionStart, fsdBuf, disc);
        FileSetDescriptor fsd = new FileSetDescriptor(fsdBuf);
        if (fsd.getVersion() == 0x100) {
            HLDS.logDebug("UDFExplorer", "fsd.rootDirectoryICB.extLength : " + fsd.getRootDirectoryIcb().allocationType);
            HLDS.logDebug("UDFExplorer", "fsd.rootDirectoryICB.extLocatoin.logicalBlockNumber : " + fsd.getRootDirectoryIcb().shortAd.extentLength);
            HLDS.logDebug("UDFExplorer", "fsd.logicalVolIdent : " + fsd.getFileSetId());
        }

        // create directoryroot
        DirectoryItem dr = new DirectoryItem();
        // The root ICB's block number becomes the link count that toAbsoluteSector turns into a
        // sector.
        dr.setLinkCount(fsd.getRootDirectoryIcb().shortAd.extentLength);

        String name = fsd.getFileSetId();
        // Falls back to a fixed name when the file set has no identifier.
        if (name.length() == 0) {
            name = "UDLink";
        }
        dr.setName(name);

        readRootFileEntry(dr);
        FileExplorer.sortNodes(dr.children);

        return dr;
    }

    private void readRootFileEntry(DirectoryItem root) {
        // Works like loadFileEntry but proceeds only when parseHeader succeeds, and stores the
        // first identifier as root.entry, whose getDataOffset() then sets how far parsing skips.
        // It returns early, leaving the root without children, when there are no extents or the
        // first identifier does not fit.
        int sector = toAbsoluteSector(root);

        byte[] buf = new byte[2048];
        FileExplorer.readBlocks(sector, buf, disc);

        DiscSource rootSource = new DiscSource();
        if (rootSource.parseHeader(buf)) {
            // cache root source
            root.node = rootSource;

            // allocation type 3 keeps the data inside the entry itself
            if ((rootSource.getInfo().uniqueId & 0x07) != 3) {
                byte[] data = new byte[(int) rootSource.getLength()];
                ArrayList<UdfExtentAd> extAds = rootSource.getTables();
                if (extAds.isEmpty()) {
                    return;
                }
                long offset = 0;
                // Each extent is read at the partition start plus its location, and its copy is
                // capped at the remaining space.
                for (int i = 0; i < extAds.size() && offset < data.length; i++) {
                    int len = extAds.get(i).location2;
                    if (len <= 0) {
                        break;
                    }
                    byte[] buffer = new byte[len];
                    FileExplorer.readBlocks(partition.getBlockSize() + extAds.get(i).length, buffer, disc);
                    System.arraycopy(buffer, 0, data, (int) offset, Math.min(len, data.length - (int) offset));
                    offset += len;
                }

                if (!fitsIdentifier(data, 0)) {
                    return;
                }
                root.entry = readFileIdentifier(data, 0);

                parseFileIdentifiers(data, root.entry.getDataOffset() + 40, (int) rootSource.getLength(), root);
            } else {
                if (!fitsIdentifier(buf, rootSource.getSize())) {
                    return;
                }
                root.entry = readFileIdentifier(buf, rootSource.getSize());
                parseFileIdentifiers(buf, rootSource.getSize() + 40, rootSource.getSize() + (int) rootSource.getLength(), root);
            }
        }
    }

    public void readFileEntry(StorageEntry file) {
        // Only parses and caches the file's header; streamFile later takes the allocation type,
        // extent table and embedded data offset from file.node.
        int sector = toAbsoluteSector(file);

        byte[] buf = new byte[2048];
        FileExplorer.readBlocks(sector, buf, disc);

        DiscSource fileSource = new DiscSource();
        fileSource.parseHeader(buf);

        // cache fileSource
        file.node = fileSource;
    }

    public void streamFile(FileEntry entry, Handler handler, OutputStream os, AtapiCommandBase disc) {
        // The cast requires a StorageEntry whose node was set by readFileEntry or loadFileEntry;
        // the allocation bits of that cached header choose between extents and data embedded in
        // the entry's own sector.
        StorageEntry file = (StorageEntry) entry;
        // allocation type 3 keeps the data inside the entry itself
        if ((file.node.getInfo().uniqueId & 0x07) != 3) {
            streamExtents(file, handler, os, disc);
        } else {
            streamContiguous(file, handler, os, disc);
        }
    }

    // 단일 사이즈.
    private void streamContiguous(StorageEntry file, Handler handler, OutputStream os, AtapiCommandBase disc) {
        ByteBuffer buf = ByteBuffer.allocate(FileExplorer.chunkBlocks * 2048).order(ByteOrder.LITTLE_ENDIAN);
        long total = file.getSize();

        try {
            // the data follows the extended attributes inside the file entry's own sector
            if (FileExplorer.isActive()) {
                byte[] sector = new byte[2048];
                FileExplorer.readBlocks(toAbsoluteSector(file), sector, disc);
                os.write(sector, file.node.getSize(), (int) total);
                if (handler != null) {
                    // Message 102 with arg1 set to the number of bytes written.
                    Message.obtain(handler, 102, (int) total, 0).sendToTarget();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // arg2 104 reports the failed copy, as copyWithProgress does.
            if (handler != null) {
                Message.obtain(handler, 102, 0, 104).sendToTarget();
            }
        } finally {
            // close stream
            try {
                // The stream is closed on every path, so callers cannot write to it afterwards.
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // multiple size
    private void streamExtents(StorageEntry file, Handler handler, OutputStream os, AtapiCommandBase disc) {
        ByteBuffer buf = ByteBuffer.allocate(FileExplorer.chunkBlocks * 2048).order(ByteOrder.LITTLE_ENDIAN);
        long total = file.getSize();

        try {
            for (UdfExtentAd ad : file.node.getTables()) {
                // Blocks per extent, rounded up, are split into full chunks of chunkBlocks and a
                // remainder. Example: 10000 bytes is 5 blocks; with chunkBlocks 2, blocks 0 and 2
                // are written as pairs and block 4 alone.
                int remaining = (int) Math.ceil(ad.location2 / 2048.0);
                int chunkTimes = remaining % FileExplorer.chunkBlocks;
                int lba = ad.length + partition.getBlockSize();

                int limit = remaining - chunkTimes;

                for (int i = 0; i < limit; i += FileExplorer.chunkBlocks) {
                    // i is the block offset inside the extent; total is passed on for progress
                    // reporting.
                    FileExplorer.writeBlocks(lba, i, FileExplorer.chunkBlocks, handler, os, disc, total);
                }

                // read remaining bytes...
                if (chunkTimes > 0) {
                    FileExplorer.writeBlocks(lba, limit, chunkTimes, handler, os, disc, total);
                }
            }
        } catch (IOException e) {
            // Only IOException is caught here, whereas streamContiguous catches every Exception.
            e.printStackTrace();
            // arg2 104 reports the failed copy, as copyWithProgress does.
            if (handler != null) {
                Message.obtain(handler, 102, 0, 104).sendToTarget();
            }
        } finally {
            // close stream
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
