/*
 * Turns a disc-image FileEntry tree into a BackupItem tree and streams file data from the disc.
 * The one-argument constructor walks the entry's children recursively. It builds one child item
 * per labelled entry and carries file and folder totals up to each parent. openStream opens a
 * DiscInputStream on the container's disc session for the item's source entry, and close releases
 * that stream. copy deep-copies the tree through copyTo and carries the source entry over.
 */
package kr.co.obbelix.udlink.backup2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.f.stream.DiscInputStream;
import kr.co.obbelix.udlink.media.FileEntry;

public class ArchiveBackupItem extends BackupItem{

    /**
     * Disc entry that openStream reads from; only file items get one, from buildTree or copy.
     */
    public FileEntry source;
    private DiscInputStream stream = null;

    public ArchiveBackupItem() {
    }

    public ArchiveBackupItem(FileEntry root) {
        this.buildTree(root, this);
    }

    /**
     * Fills rootItem's children from root's children, recursing into folders. fileTotal counts
     * every entry below, subfolders included, and folderTotal counts subfolders. Example: two
     * files plus a folder holding one file gives the folder 1 and 0, and the top 4 and 1.
     */
    private void buildTree(FileEntry root, BackupItem rootItem) {
        if (root == null) return;

        ArrayList<BackupItem> childList = new ArrayList<>();
        int index = 0;
        int childFileTotal = 0;
        int childFolderTotal = 0;
        for (FileEntry child : root.children) {
            // Entries with a null label are skipped entirely, so they add to no list or total.
            if (child.label != null) {
                if (child.isFile()) {
                    ArchiveBackupItem fileItem = new ArchiveBackupItem();
                    fileItem.source = (FileEntry) child;
                    fileItem.setName(child.getName());
                    fileItem.setSize(child.getSize());
                    // isRoot true marks a file leaf; BackupItem's counting and sorting treat false
                    // as a folder.
                    fileItem.setRoot(true);
                    fileItem.setIndex(((FileEntry) child).getStartSector());
                    childList.add(fileItem);
                    rootItem.setChildren(childList);
                    index++;
                    childFileTotal++;
                } else {
                    BackupItem folderItem = new ArchiveBackupItem();
                    folderItem.setName(child.getName());
                    folderItem.setRoot(false);
                    childList.add(folderItem);
                    folderItem.setSize(child.getSize());
                    rootItem.setChildren(childList);

                    // index counts only the items added so far, so it points at the folder just
                    // appended to the shared childList.
                    buildTree((FileEntry) child, rootItem.getChildren().get(index));
                    // The folder's totals are read back only after the recursive call has filled
                    // them.
                    childFileTotal += rootItem.getChildren().get(index).getFileTotal();
                    childFolderTotal += rootItem.getChildren().get(index).getFolderTotal();
                    index++;
                    childFolderTotal++;
                    childFileTotal++;
                }
            }
        }
        rootItem.setFileTotal(childFileTotal);
        rootItem.setFolderTotal(childFolderTotal);
    }

    @Override
    public int read(byte[] b) {
        return 0;
    }

    @Override
    public InputStream openStream(ContainerActivity container) {
        // With a null container no stream is opened, and the stream held from earlier, or null, is
        // returned.
        if (null != container) {
            stream = new DiscInputStream(container.getDiscSession());
            stream.open(source);
        }

        return stream;
    }

    @Override
    public BackupItem copy() {
        // source and stream are not copied by copyTo; source is set here, stream is not.
        ArchiveBackupItem item = new ArchiveBackupItem();
        copyTo(item);
        item.source = source;
        return item;
    }

    @Override
    public String getDisplayName() {
        return name;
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
        // Close errors are printed and ignored; clearing the field lets close be called again
        // harmlessly.
        stream = null;
    }
}
