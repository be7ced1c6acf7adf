/*
 * Adapts a Google Drive file or folder to BackupItem so the backup code can read its bytes and
 * totals. isRoot is true for non-folders, which take their size from the Drive file. Folders get
 * linkCount 1 and take their totals from updateSummary, which needs setChildren first. read and
 * openStream share one lazily opened download stream, and close releases it so that the next call
 * downloads again.
 */
package kr.co.obbelix.udlink.backup.drive.item;

import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.util.ArrayList;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.cloud.drive.DriveServiceHelper;
import kr.co.obbelix.udlink.backup2.BackupItem;

public class DriveBackupItem extends BackupItem {
    private File file = null;
    private InputStream stream = null;
    private int bytesRead = 0;

    public DriveBackupItem(File file) {
        this.file = file;
        this.isRoot = !DriveServiceHelper.isFolder(file);
        if (this.isRoot) {
            // A file with no reported size counts as 0 bytes.
            this.size = file.getSize() == null ? 0 : file.getSize();
        }
        this.linkCount = !this.isRoot ? 1 : 0;
        // The name field holds the form shortened by shortenName, while getDisplayName returns the
        // full file name.
        this.name = shortenName(file.getName());
    }

    /**
     * Walks the tree recursively. itemCount counts every descendant, dirCount every descendant
     * folder, and dirSize the sizes of all non-folders. For example, a folder holding a 10-byte
     * file and a subfolder with files of 5 and 7 bytes gives itemCount 2 + 2 = 4, dirCount 1 and
     * dirSize 22. Every child must be a DriveBackupItem, or the cast throws.
     */
    private static DirInfo summarize(ArrayList<BackupItem> children) {
        long dirSize = 0;
        int itemCount = children.size();
        int dirCount = 0;

        for (BackupItem obj : children) {
            DriveBackupItem item = (DriveBackupItem) obj;
            if (item.isRoot) {
                dirSize += item.file.getSize() == null ? 0 : item.file.getSize();
                continue;
            }
            dirCount += 1;
            DirInfo childSummary = DriveBackupItem.summarize(item.children);
            dirSize += childSummary.getDirSize();
            itemCount += childSummary.getItemCount();
            dirCount += childSummary.getDirCount();
        }

        return new DirInfo(dirSize, itemCount, dirCount);
    }

    @Override
    public int read(byte[] buffer) {
        int readCount = 0;
        int read = 0;
        int len = 0;
        int available = 0;
        // The download is opened on first use. If opening fails, the error is reported and read
        // returns 0.
        if (this.stream == null) {
            try {
                this.stream = DriveServiceHelper.getInstance().downloadFile(this.file);
            } catch (Exception e) {
                HLDS.onError(e);
            }
        }

        if (this.stream != null) {
            // ProtocolException is a subclass of IOException, so its clause must come before the
            // general one to be reached.
            try {
                // a negative read result is counted only when nothing was read yet, and ends the loop
                while (readCount < buffer.length && read >= 0) {
                    available = this.stream.available();
                    // When available() reports bytes, the read asks for no more than that.
                    // Otherwise it asks for all the remaining room and blocks until data arrives.
                    len = available > 0 ? Math.min(available, buffer.length - readCount) : buffer.length - readCount;
                    read = this.stream.read(buffer, readCount, len);
                    if (read < 0 && readCount > 0) {
                        break;
                    }
                    readCount += read;
                    // bytesRead is a running total for this item across calls, and close doesn't
                    // reset it.
                    bytesRead += read;
                }
            } catch (ProtocolException e) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
                HLDS.logDebug("DataBackupGDItem", "not failed len : " + len + " available " + available + " readCount " + readCount);
                HLDS.onError(e);
                // The download broke off: a hard failure as below, not a short read.
                readCount = Integer.MIN_VALUE;
            } catch (IOException e) {
                HLDS.logDebug("DataBackupGDItem", "failed len : " + len + " available " + available + " readCount " + readCount);
                HLDS.onError(e);
                readCount = Integer.MIN_VALUE;
            }
        } else {
            HLDS.logDebug("DataBackupGDItem", "gdInputStream is null " + getDisplayName());
        }

        // Returns the count of bytes placed in buffer, -1 at end of stream when none were read, 0
        // when no stream could be opened, or Integer.MIN_VALUE after an I/O error.
        return readCount;
    }

    @Override
    public InputStream openStream(ContainerActivity activity) {
        try {
            InputStream stream = this.stream;
            // An open stream is reused, so a stream already in use by read keeps its position.
            // Otherwise a download starts; if it fails, the error is reported and null is
            // returned.
            if (this.file != null && stream == null) {
                stream = DriveServiceHelper.getInstance().downloadFile(this.file);
            }
            this.stream = stream;
        } catch (Exception e) {
            HLDS.onError(e);
        }
        return this.stream;
    }

    @Override
    public DriveBackupItem copy() {
        // The copy is built from the same Drive file, so it starts without a stream and opens its
        // own download.
        DriveBackupItem item = new DriveBackupItem(this.file);
        copyTo(item);
        return item;
    }

    public void setChildren(int linkCount, ArrayList<BackupItem> items) {
        this.linkCount = linkCount;
        this.children = items;

        // nameList is rebuilt alongside children, holding each child's shortened display name at
        // the same index.
        this.nameList = new ArrayList<>();
        for (int i = 0; i < this.children.size(); i++) {
            BackupItem item = this.children.get(i);
            String name = shortenName(item.getDisplayName());
            this.nameList.add(name);
        }
    }

    @Override
    public String getDisplayName() {
        return this.file == null ? "" : this.file.getName();
    }

    @Override
    public void close() {
        if (this.stream != null) {
            try {
                this.stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The reference is cleared even when close throws, so the next read or openStream starts a
        // new download from the beginning.
        this.stream = null;
    }

    public File getFile() {
        return this.file;
    }

    public void updateSummary() {
        // This must follow setChildren, because summarize walks the children set there.
        DirInfo summary = summarize(this.children);
        this.size = summary.getDirSize();
        this.fileTotal = summary.getItemCount();
        this.folderTotal = summary.getDirCount();
    }
}
