/*
 * Builds backup items from a local File or from a DocumentFile and streams their bytes. Each
 * constructor decides between file and folder and scans a folder recursively. Every child becomes
 * its own FileBackupItem, while the scanning item sums sizes and sets entry counts, folder counts
 * and link count. openStream opens one stream per item on first use and reuses it until close;
 * with a container the stream is wrapped in a CountingInputStream sized to the item. copy rebuilds
 * the item from the same source, which rescans it, and then overlays this item's state through
 * copyTo.
 */
package kr.co.obbelix.udlink.backup2;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.f.stream.CountingInputStream;

public class FileBackupItem extends BackupItem {

    private File file = null;
    private InputStream stream = null;
    private DocumentFile document;

    public FileBackupItem(File file) {
        this.file = file;
        isRoot = file.isFile();
        linkCount = isRoot ? 0 : 1;
        // A folder's size is the recursive sum of the lengths of the files below it.
        size = isRoot ? file.length() : scanFileTree(file);
        name = shortenName(file.getAbsolutePath());
        lastModified = file.lastModified();
        // Puts folder children ahead of files; a file item has an empty list.
        BackupItem.sortFoldersFirst(children);
    }

    public FileBackupItem(DocumentFile document) {
        this.document = document;
        isRoot = document.isFile();
        linkCount = isRoot ? 0 : 1;
        size = isRoot ? document.length() : scanDocumentTree(document);
        name = shortenName(document.getName());
        BackupItem.sortFoldersFirst(children);
    }


    private long scanFileTree(File file) {
        File[] entries = file.listFiles();
        // File.listFiles returns null for a non-directory or an I/O error; that case is treated as
        // empty.
        if (entries == null) {
            entries = new File[0];
        }
        fileTotal += entries.length;
        long childSize = 0;
        int links = 1;
        ArrayList<BackupItem> childDataItems = new ArrayList<>();
        ArrayList<String> childNameList = new ArrayList<>();
        for (File child : entries) {
            BackupItem dataItem = new FileBackupItem(child);
            childDataItems.add(dataItem);
            childNameList.add(dataItem.name);
            if (child.isDirectory()) {
                // The recursive call runs on this same item, so the subfolder's entries add to
                // this item's fileTotal and folderTotal. Its own assignments to children, nameList
                // and linkCount are overwritten once this loop ends. Example: a folder with one
                // file and a subfolder of two files ends with fileTotal 4, folderTotal 1 and
                // linkCount 2.
                childSize += scanFileTree(child);
                folderTotal++;
                links++;
            } else {
                childSize += child.length();
            }
        }
        children = childDataItems;
        nameList = childNameList;
        linkCount = links;
        return childSize;
    }


    private long scanDocumentTree(DocumentFile document) {
        fileTotal += document.listFiles().length;
        long childSize = 0;
        int links = 1;
        ArrayList<BackupItem> childDataItems = new ArrayList<>();
        ArrayList<String> childNameList = new ArrayList<>();
        for (DocumentFile child : document.listFiles()) {
            BackupItem dataItem = new FileBackupItem(child);
            childDataItems.add(dataItem);
            childNameList.add(dataItem.name);
            if (child.isDirectory()) {
                // Same accumulation as the File scan: the recursive call adds to this item's
                // totals, and this level's final assignments overwrite its list results.
                childSize += scanDocumentTree(child);
                folderTotal++;
                links++;
            } else {
                childSize += child.length();
            }
        }
        children = childDataItems;
        nameList = childNameList;
        linkCount = links;
        return childSize;
    }

    @Override
    public int read(byte[] b) {
        // Uses the item's kept stream, so successive calls continue where the last one stopped.
        // The result is the InputStream count, -1 at end, or 0 when there is no stream or an
        // error.
        InputStream stream = this.openStream(null);
        int reades = 0;
        try {
            if (stream != null) {
                reades = stream.read(b);
            }
        } catch (Exception e) {
            HLDS.onError(e);
        }
        return reades;
    }

    @Override
    public InputStream openStream(ContainerActivity container) {
        try {
            // Only the first call opens a stream; later calls return it unchanged, so the first
            // caller's container decides whether it is counted.
            if (this.stream == null) {
                if (this.file != null) {
                    this.stream = new FileInputStream(file);
                } else if (document != null){
                    this.stream = HLDS.getAppContext().getContentResolver().openInputStream(document.getUri());
                }
                if (this.stream != null && container != null) {
                    this.stream = new CountingInputStream(this.stream, getSize());
                }
            }
        } catch (Exception e) {
            // Failures are reported, and the result stays null unless a stream was already open.
            HLDS.onError(e);
        }
        return this.stream;
    }

    @Override
    public FileBackupItem copy() {
        // With neither file nor document the item stays null; copyTo ignores it and null is
        // returned.
        FileBackupItem dataItem = null;
        if (document != null) {
            dataItem = new FileBackupItem(document);
        } else if (file != null) {
            dataItem = new FileBackupItem(file);
        }
        // Replaces the rescanned children and state with copies of this item's.
        copyTo(dataItem);
        return dataItem;
    }

    @Override
    public String getDisplayName() {
        if (document != null) {
            return document.getName();
        } else if (file != null) {
            return file.getName();
        }

        return "";
    }

    @Override
    public void close() {
        if (null != stream) {
            try {
                this.stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stream = null;
    }

    public String getAbsolutePath() {
        // Items built from a DocumentFile have no path and give an empty string.
        return this.file == null ? "" : this.file.getAbsolutePath();
    }
}
