package kr.co.obbelix.udlink.media;

import java.util.ArrayList;

/**
 * One node of the disc file tree (UDF or ISO9660). FileExplorer gives every directory a ".."
 * child at index 0, which carries no label.
 */
public abstract class FileEntry {
    public ArrayList<FileEntry> children = new ArrayList<>();
    public FileEntry parent = null;
    /**
     * The entry's name once the tree is loaded; null for the ".." placeholders.
     */
    public String label = null;
    /**
     * Selection mark; the explorer adapter calls it checked, the explorer screen selected.
     */
    public boolean checked = false;

    public abstract int getLinkCount();

    public abstract int getStartSector();

    public abstract String getName();

    public abstract long getSize();

    public abstract boolean isFile();

    public boolean getSelected() {
        return checked;
    }

    public void setSelected(boolean value) {
        checked = value;
    }

    public FileEntry getParentItem() {
        return parent;
    }

    /**
     * Named as the explorer screen reads it: true for a file.
     */
    public boolean isDirectory() {
        return isFile();
    }

    /**
     * Named as the explorer adapter reads it: true for a file.
     */
    public boolean getIsFolder() {
        return isFile();
    }

    /**
     * First sector of the entry's data on the disc.
     */
    public int getBaseOffset() {
        return getStartSector();
    }
}
