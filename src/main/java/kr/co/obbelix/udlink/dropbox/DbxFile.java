/*
 * Wraps Dropbox metadata, or a named root, as a browsable cloud item. Folder status comes from the
 * metadata type, and only file metadata supply a modified time and size. getType returns the
 * lower-case path, or an empty string for a root. refresh lists that path through DbxMusicListTask
 * and adds one DbxFile per entry. loadChildren lists shared folders on a background thread.
 */
package kr.co.obbelix.udlink.dropbox;

import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.sharing.AccessLevel;
import com.dropbox.core.v2.sharing.SharedFolderMetadata;

import java.util.ArrayList;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.cloud.CloudItem;
import kr.co.obbelix.udlink.media.BrowseEntry;
import kr.co.obbelix.udlink.util.VoidCallback;

public class DbxFile extends CloudItem {

    /**
     * Null for a root entry built by the second constructor.
     */
    private Metadata item;

    public DbxFile(String cloudName, Metadata item) {
        name = cloudName;
        this.item = item;
        isDirectory = (item instanceof FolderMetadata);
        if (item instanceof FileMetadata) {
            FileMetadata f = (FileMetadata) item;
            // The modified time set by the uploading client, in milliseconds.
            lastModified = f.getClientModified().getTime();
            size = f.getSize();
        }
    }

    public DbxFile(String rootName, String rootType) {
        name = rootName;
        path = rootType;
    }

    @Override
    public String getType() {
        String result;
        if (item != null) {
            result = item.getPathLower();
        } else {
            // Dropbox lists the account root for the empty path, so a root entry refreshes the top
            // folder.
            result = "";
        }
        return result;
    }

    public Metadata getItem() {
        return item;
    }

    public Metadata getMetaData() {
        return item;
    }

    @Override
    public void loadChildren(final String parentDir, final ArrayList<BrowseEntry> items, final VoidCallback callback) {
        // As in DriveFile, only the entry named parentDir lists anything: the folders others
        // shared with this account (mounted, not owned), the first owner's name as detail.
        if (parentDir.equals(name)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (SharedFolderMetadata folder : DbxUserClient.getClient().sharing().listFolders().getEntries()) {
                            // Folders the account owns are skipped, and so are folders without a
                            // path, since those cannot be looked up.
                            if (folder.getAccessType() != AccessLevel.OWNER && folder.getPathLower() != null) {
                                // Each kept folder costs one extra metadata request, so the item
                                // holds full folder metadata.
                                CloudItem entry = new DbxFile(folder.getName(), DbxUserClient.getClient().files().getMetadata(folder.getPathLower()));
                                if (folder.getOwnerDisplayNames() != null && !folder.getOwnerDisplayNames().isEmpty()) {
                                    entry.detail = folder.getOwnerDisplayNames().get(0);
                                }
                                items.add(entry);
                            }
                        }
                    } catch (Exception e) {
                        HLDS.onError(e);
                    }
                    // Called after success or after a logged error, possibly with a partial list.
                    callback.onComplete();
                }
            }).start();
        }
    }

    @Override
    public void refresh(final ArrayList<BrowseEntry> items, final VoidCallback callback) {
        new DbxMusicListTask(DbxUserClient.getClient(), new DbxMusicListTask.MusicListCallback() {
            @Override
            public void onResult(ListFolderResult data) {
                // DbxMusicListTask has already joined every page, so this loop covers the whole
                // folder.
                for (Metadata item : data.getEntries()) {
                    items.add(new DbxFile(item.getName(), item));
                }
                callback.onComplete();
            }

            @Override
            public void onError(Exception e) {
                // As in DriveFile, failure logs the error without calling onComplete.
                HLDS.onError(e);
            }

        }).execute(getType());
    }

}
