/*
 * Synthetic top node that groups the chosen backup items: the constructor adopts the given list as
 * its children and derives a name list and link count from it. It has no content of its own, so
 * read returns 0, openStream returns null and close does nothing.
 */
package kr.co.obbelix.udlink.backup2;

import java.io.InputStream;
import java.util.ArrayList;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;

public class BackupRootItem extends BackupItem {

    public BackupRootItem(ArrayList<BackupItem> dataBackupItems) {
        children = dataBackupItems;
        collectChildren();
        HLDS.logDebug("DataBackupRootItem", "root linkCount : " + linkCount + " childNameList size : " + nameList.size());
    }

    private void collectChildren() {
        // The count starts at 1 and adds one per folder child. Example: two folders and one file
        // give 3.
        linkCount = 1;
        nameList = new ArrayList<>();
        // nameList is created before this early return, so the log in the constructor can always
        // call size.
        if (children == null) return;

        for (BackupItem child : children) {
            nameList.add(child.getName());
            if (!child.isRoot()) {
                linkCount++;
            }
        }
    }

    @Override
    public int read(byte[] b) {
        return 0;
    }

    @Override
    public InputStream openStream(ContainerActivity container) {
        return null;
    }

    @Override
    public BackupItem copy() {
        // Built from a null list, which leaves empty names; copyTo then replaces the children and
        // the name list with copies.
        BackupRootItem rootItem = new BackupRootItem(null);
        copyTo(rootItem);
        return rootItem;
    }

    @Override
    public String getDisplayName() {
        return "root";
    }

    @Override
    public void close() {
    }
}
