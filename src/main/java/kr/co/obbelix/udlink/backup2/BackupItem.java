/*
 * Abstract node of the tree of items chosen for backup. It holds display state, sizes, link count,
 * a child list and the file and folder totals of its subtree. isRoot is true for single-file
 * leaves, and the counting and sorting helpers treat items with isRoot false as folders.
 * Subclasses supply reading, stream opening, copying and the display name, and use copyTo to
 * deep-copy the shared fields. Static helpers turn a selection into a localised count text and put
 * folders ahead of files.
 */
package kr.co.obbelix.udlink.backup2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;

abstract public class BackupItem {

    protected ArrayList<BackupItem> children = new ArrayList<>();
    protected long size;
    protected boolean selected = false;
    protected boolean expanded = false;
    protected String name = "";
    /**
     * For folder items, subclasses set this to one plus the number of direct subfolders.
     */
    protected int linkCount;
    protected ArrayList<String> nameList = null;
    protected int kind;
    protected boolean isRoot = false;
    protected long originalSize;
    protected long packedSize;
    boolean visible = true;
    int index;
    int depth;
    /**
     * Counts every entry beneath the item, folders included; summarize subtracts folderTotal to
     * get a count of files only.
     */
    protected int fileTotal = 0;
    protected int folderTotal = 0;
    protected long lastModified;

    /**
     * Keeps the last path segment. Past 50 characters it keeps the extension and the two
     * characters before it, cuts the front and joins the parts with "~". Example: a 56-character
     * base plus ".txt" becomes 44 front chars, "~", 2 chars and ".txt", 51 in all.
     */
    protected String shortenName(String path) {
        String name = path.substring(path.lastIndexOf("/") + 1);
        int maxLength = 50;
        if (name.length() > maxLength) {
            int upRemain = 2;
            int pos = name.lastIndexOf(".");
            String ext = "";
            // The dot must sit past index 2 so that the two characters before it exist.
            if (pos > upRemain) {
                ext = name.substring(pos);
            }

            String rear;
            // With no usable dot, or an extension over 52 characters, the extension is dropped.
            // The rear is then the name's last two characters: a 60-character name without a dot
            // becomes 48 chars, "~", 2 chars.
            if (pos - upRemain <= 0 || name.length() - pos - upRemain > maxLength) {
                ext = "";
                pos = name.length();
                rear = name.substring(pos - upRemain, pos);
            } else {
                rear = name.substring(pos - upRemain, pos);
            }

            name = name.substring(0, pos);
            String front = name.substring(0, maxLength - ext.length() - rear.length());
            name = front + "~" + rear + ext;
        }

        return name;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public abstract int read(byte[] b);

    public abstract InputStream openStream(ContainerActivity container);

    public void setSize(long size) {
        this.size = size;
    }

    public void setChildren(ArrayList<BackupItem> children) {
        this.children = children;
    }

    public abstract BackupItem copy();

    protected void copyTo(BackupItem dst) {
        // A null destination is ignored, which FileBackupItem.copy relies on when it has neither
        // file nor document.
        if (null == dst) {
            return;
        }

        dst.name = name;
        dst.selected = selected;
        dst.expanded = expanded;
        dst.isRoot = isRoot;
        dst.size = size;
        dst.packedSize = packedSize;
        dst.originalSize = originalSize;
        dst.kind = kind;
        dst.visible = visible;
        dst.index = index;
        dst.linkCount = linkCount;
        dst.depth = depth;
        dst.fileTotal = fileTotal;
        dst.folderTotal = folderTotal;
        // Children are copied deeply through each child's own copy, so the whole subtree is
        // duplicated; the name list gets a new list holding the same strings.
        if (children != null) {
            dst.children = new ArrayList();
            for (BackupItem child : children) {
                dst.children.add(child.copy());
            }
        }
        if (nameList != null) {
            dst.nameList = new ArrayList();
            dst.nameList.addAll(nameList);
        }
    }

    public abstract void close();

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public ArrayList<BackupItem> getChildren() {
        return this.children;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }


    public void setOriginalSize(long size) {
        this.originalSize = size;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameList(ArrayList<String> list) {
        nameList = list;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public int getDepth() {
        return depth;
    }

    public abstract String getDisplayName();

    public void setIndex(int i) {
        index = i;
    }

    public void setRoot(boolean isRoot) {

        this.isRoot = isRoot;
    }

    /**
     * Replaces the two characters before the last dot with the 1-based index, zero-padded.
     * Example: "disc_00.iso" with i = 4 gives "disc_05.iso". The name needs a dot with at least
     * two characters before it, or substring throws; i of 99 and up yields three digits.
     */
    public void renameWithIndex(int i) {
        int pos = name.lastIndexOf(".");
        String extension = name.substring(pos);
        String index = String.format("%02d", i+1);
        name = name.substring(0, pos - 2) + index + extension;
    }

    public long getSize() {
        return size;
    }

    public void setFolderTotal(int folderTotal) {
        this.folderTotal = folderTotal;
    }

    public int getKind() {
        return this.kind;
    }

    public void setFileTotal(int fileTotal) {
        this.fileTotal = fileTotal;
    }

    public long getLastModified() {
        return lastModified;
    }

    public int getLinkCount() {
        return linkCount;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public long getOriginalSize() {
        return originalSize;
    }

    public void setPackedSize(long packedSize) {
        this.packedSize = packedSize;
    }

    public ArrayList<String> getNameList() {
        return nameList;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setLinkCount(int linkCount) {
        this.linkCount = linkCount;
    }

    public int getFolderTotal() {
        return folderTotal;
    }

    public int getFileTotal() {
        return fileTotal;
    }

    /**
     * A file leaf counts as one file; a folder reports its subtree total, which still includes
     * subfolders.
     */
    public int getVisibleFileCount() {
        return (isRoot) ? 1 : fileTotal;
    }

    public int getVisibleFolderCount() {
        return (isRoot) ? 0 : folderTotal;
    }

    public long getPackedSize() {
        return packedSize;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isRoot() {
        return isRoot;
    }

    public boolean isVisible() {
        return visible;
    }

    public void toggleSelected() {
        this.selected = !this.selected;
    }

    /**
     * Builds a text with the number of folders and files of the given items.
     */
    public static String summarize(ArrayList<BackupItem> items, boolean skipTop) {
        int allFileCount = 0;
        int allFolderCount = 0;
        for (BackupItem item : items) {
            // With skipTop, each selected folder itself counts as a folder, on top of the
            // subfolders below it.
            if (skipTop && !item.isRoot()) {
                allFolderCount++;
            }

            allFolderCount += item.getVisibleFolderCount();
            // Files are the entry count minus the folder count. Example: a folder with fileTotal 4
            // and folderTotal 1, with skipTop, adds 2 folders and 3 files.
            allFileCount +=  item.getVisibleFileCount() - item.getVisibleFolderCount();
        }

        // The plural resource is chosen only above 1, so zero files uses the singular text.
        String filesText =  allFileCount > 1 ? HLDS.getStringById(R.string.backup_files) :
                HLDS.getStringById(R.string.backup_file);
        String foldersText = allFolderCount > 1 ? HLDS.getStringById(R.string.backup_folders) :
                HLDS.getStringById(R.string.backup_folder);

        // The folder part is left out when it is zero, but the file count is always appended, even
        // when zero.
        String summaryString = (allFolderCount > 0) ? allFolderCount + foldersText : "";
        summaryString += allFileCount + filesText;

        return summaryString;
    }

    public static void sortFoldersFirst(ArrayList<BackupItem> children) {

        if (children == null) return;
        // Collections.sort is stable, so folders keep their relative order, and so do files.
        Collections.sort(children, new Comparator() {
            @Override
            public int compare(Object o, Object o2) {
                BackupItem entry1 = (BackupItem) o;
                BackupItem entry2 = (BackupItem) o2;
                if (!entry1.isRoot() && entry2.isRoot()) {
                    return -1;
                }  else if (entry1.isRoot() && !entry2.isRoot()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }
}
