/*
 * Wraps a Drive file, or a named root entry, as a browsable cloud item. The file constructor
 * copies folder status, modified time and size from the Drive metadata. The root constructor sets
 * only name and path, which leaves the Drive file null so getType reports "root". refresh lists
 * the folder whose id getType returns and appends one DriveFile per child. loadChildren runs only
 * for the entry whose name equals parentDir: it lists files shared with the account on a
 * background thread and keeps those tagged with that parent name.
 */
package kr.co.obbelix.udlink.cloud.drive;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.User;

import java.util.ArrayList;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.cloud.CloudItem;
import kr.co.obbelix.udlink.media.BrowseEntry;
import kr.co.obbelix.udlink.util.VoidCallback;

/**
 * Drive file descriptor
 */
public class DriveFile extends CloudItem {

    /**
     * Null for a root entry; getType relies on that to fall back to "root".
     */
    private File driveFile;

    public DriveFile(String cloudName, File file) {
        name = cloudName;
        driveFile = file;
        isDirectory = DriveServiceHelper.isFolder(file);
        lastModified = file.getModifiedTime().getValue();
        // Folders and some Drive files carry no size, so a missing size becomes 0.
        size = (file.getSize() == null) ? 0 : file.getSize();
    }

    public DriveFile(String rootName, String rootType) {
        name = rootName;
        path = rootType;
    }

    @Override
    public String getType() {
        // This id is what refresh passes to listFolderAsync, so a root entry lists the folder
        // named "root".
        return (driveFile != null) ? driveFile.getId() : "root";
    }

    public File getDriveFile() {
        return driveFile;
    }

    public File getGdFile() {
        return driveFile;
    }

    @Override
    public void loadChildren(final String parentDir, final ArrayList<BrowseEntry> items, final VoidCallback callback) {
        // Any other parentDir does nothing and never calls the callback.
        if (parentDir.equals(name)) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileList result;
                    try {
                        result = DriveServiceHelper.getInstance().listSharedWithMe();
                        if (result.getFiles() != null) {
                            for (File file : result.getFiles()) {
                                CloudItem item = new DriveFile(file.getName(), file);
                                // A shared file is kept only if its app property
                                // UDLINK_PARENT_DIR_NAME equals parentDir and it has a sharing
                                // user. That user's email, display name and photo link fill label,
                                // detail and path2.
                                if (file.getAppProperties() != null) {
                                    String fileParentDirName = (String) file.getAppProperties().get("UDLINK_PARENT_DIR_NAME");
                                    if (parentDir.equals(fileParentDirName)) {
                                        User user = file.getSharingUser();
                                        if (user != null) {
                                            item.label = user.getEmailAddress();
                                            item.detail = user.getDisplayName();
                                            item.path2 = user.getPhotoLink();
                                            items.add(item);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        HLDS.onError(e);
                    }

                    // Reached after success or after a logged error, so the caller is told either
                    // way, possibly with a partial list; items is filled from this worker thread.
                    callback.onComplete();
                }
            }).start();
        }

    }

    @Override
    public void refresh(final ArrayList<BrowseEntry> items, final VoidCallback callback) {
        // Results arrive through the task listeners, so refresh returns before items is filled.
        com.google.android.gms.tasks.Task<FileList> task = DriveServiceHelper.getInstance().listFolderAsync(getType());
        task.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<FileList>() {
            @Override
            public void onSuccess(FileList result) {

                for (File file : result.getFiles()) {
                    items.add(new DriveFile(file.getName(), file));
                }

                callback.onComplete();
            }
        });

        task.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // On failure only the error is reported; onComplete is not called here.
                HLDS.onError(e);
            }
        });
    }

}
