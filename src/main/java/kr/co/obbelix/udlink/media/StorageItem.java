/*
 * FileEntry whose name, size, link count and flags all come from setters rather than from disc
 * structures.
 */
package kr.co.obbelix.udlink.media;

public class StorageItem extends FileEntry {
    private long size;
    private String name;
    private int linkCount;
    private byte flags;

    @Override
    public int getLinkCount() {
        return linkCount;
    }

    public void setFlags(byte value) {
        flags = value;
    }

    public void setLinkCount(int value) {
        linkCount = value;
    }

    public void setSize(long value) {
        size = value;
    }

    public void setName(String value) {
        name = value;
    }

    @Override
    public int getStartSector() {
        // The start sector returns the link count, so setLinkCount sets both.
        return linkCount;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getSize() {
        return size;
    }

    /**
     * The flags byte is signed, but masking leaves 0 or 2, so the test equals "== 0". Example:
     * 0x01 is a file, while 0x02 and 0x82 are directories.
     */
    @Override
    public boolean isFile() {
        // bit 0x02 of the flags marks a directory
        return (flags & 0x02) <= 0x00;
    }
}
