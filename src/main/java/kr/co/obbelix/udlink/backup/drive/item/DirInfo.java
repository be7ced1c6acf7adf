/*
 * Holds mutable totals for a folder tree: summed file size, descendant item count and descendant
 * folder count. DriveBackupItem.summarize produces them, and updateSummary copies them into size,
 * fileTotal and folderTotal. equals compares all three values.
 */
package kr.co.obbelix.udlink.backup.drive.item;

public final class DirInfo {
    private long dirSize;
    private int itemCount;
    private int dirCount;

    public DirInfo(long dirSize, int itemCount, int dirCount) {
        this.dirSize = dirSize;
        this.itemCount = itemCount;
        this.dirCount = dirCount;
    }

    public final int getDirCount() {
        return this.dirCount;
    }

    public final void setDirCount(int i) {
        this.dirCount = i;
    }

    public final void setDirSize(long j) {
        this.dirSize = j;
    }

    public final long getDirSize() {
        return this.dirSize;
    }

    public final void setItemCount(int i) {
        this.itemCount = i;
    }

    public final int getItemCount() {
        return this.itemCount;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return (other instanceof DirInfo)
                && this.dirSize == ((DirInfo) other).dirSize
                && this.itemCount == ((DirInfo) other).itemCount
                && this.dirCount == ((DirInfo) other).dirCount;
    }

    @Override
    public int hashCode() {
        // For example, dirSize 0, itemCount 2 and dirCount 1 give (0 * 31 + 2) * 31 + 1 = 63.
        return (Long.hashCode(this.dirSize) * 31 + this.itemCount) * 31 + this.dirCount;
    }

    @Override
    public String toString() {
        return "DirInfo(dirSize=" + this.dirSize + ", itemCount=" + this.itemCount + ", dirCount=" + this.dirCount + ")";
    }
}
