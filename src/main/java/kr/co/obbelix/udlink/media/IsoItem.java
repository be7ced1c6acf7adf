/*
 * Represents a whole disc image as one file: the stored size, start sector 0 and a file name built
 * from a base name.
 */
package kr.co.obbelix.udlink.media;

public class IsoItem extends StorageEntry {
    private String baseName;
    private long size2;

    public static String isoFileName(String name) {
        // Example: "disc" becomes "UDLink_disc.iso".
        return "UDLink_" + name + ".iso";
    }

    public void setSize(long value) {
        size2 = value;
    }

    public void setBaseName(String value) {
        baseName = value;
    }

    public void setName(String value) {
        // Stores the base name, so getName returns the decorated name, not the value passed in.
        setBaseName(value);
    }

    /**
     * The whole disc image starts at sector 0.
     */
    @Override
    public int getStartSector() {
        return 0;
    }

    @Override
    public String getName() {
        return IsoItem.isoFileName(baseName);
    }

    @Override
    public long getSize() {
        return size2;
    }
}
