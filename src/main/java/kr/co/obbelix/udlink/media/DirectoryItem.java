package kr.co.obbelix.udlink.media;

public class DirectoryItem extends StorageEntry {
    int linkCount;
    String name;
    long size3;

    /**
     * Uses the value from setLinkCount rather than the packet entry that StorageEntry reads.
     */
    @Override
    public int getLinkCount() {
        return linkCount;
    }

    public void setLinkCount(int value) {
        linkCount = value;
    }

    /**
     * The root's sector is the one given to setLinkCount; the root may have no packet entry.
     */
    @Override
    public int getStartSector() {
        return linkCount;
    }

    public void setSize(long value) {
        size3 = value;
    }

    public void setName(String value) {
        name = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getSize() {
        return size3;
    }

    /**
     * Always a directory, whatever type bits the inherited entry holds.
     */
    @Override
    public boolean isFile() {
        return false;
    }

}
