/*
 * Runs the Dropbox side of an album sync on a background thread, in three passes over the same
 * folder list. The first pass upserts each folder as an album row keyed by folder id, then sends
 * message 20. The second deletes this user's rows whose id is missing from the list. The third
 * downloads each missing "<name>.png" thumbnail into cloud_album_img_root_dir/<dropboxId> under
 * the files dir, sending 21 per download. DbxAuth.authRequested is raised at the start and lowered
 * at the end.
 */
package kr.co.obbelix.udlink.fragment.audio.album.cloud.repository;

import android.os.Handler;

import com.dropbox.core.v2.files.FolderMetadata;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.dropbox.DbxAuth;
import kr.co.obbelix.udlink.dropbox.DbxUserClient;
import kr.co.obbelix.udlink.fragment.audio.album.cloud.CloudAudioAlbumInfoEntity;

final class DropboxSyncRunnable implements Runnable {
    final ArrayList folders;
    final DropboxSyncCallback callback;

    DropboxSyncRunnable(ArrayList arrayList, DropboxSyncCallback dropboxSyncCallback) {
        this.folders = arrayList;
        this.callback = dropboxSyncCallback;
    }

    @Override
    public final void run() {
        // Stays true for the whole run and is lowered on the last line.
        DbxAuth.authRequested = true;
        Iterator it = this.folders.iterator();
        FolderMetadata folder;
        String folderId;
        String dropboxId;
        String folderName;
        CloudAudioAlbumInfoEntity album;

        // store every Dropbox folder as an album
        while (it.hasNext()) {
            // Each element is cast to FolderMetadata, so a listing holding any other type throws
            // ClassCastException here.
            folder = (FolderMetadata) it.next();
            Intrinsics.checkNotNullExpressionValue(folder, "folder");
            folderId = folder.getId();
            Intrinsics.checkNotNullExpressionValue(folderId, "folder.id");
            dropboxId = this.callback.repository.getDropboxId();
            folderName = folder.getName();
            Intrinsics.checkNotNullExpressionValue(folderName, "folder.name");
            // The folder id is the row id, so the insert-or-replace DAO updates rows from earlier
            // syncs in place.
            album = new CloudAudioAlbumInfoEntity(folderId, dropboxId, folderName);
            this.callback.repository.getDatabase().getAlbumDao().insertAlbum(album);
        }
        Handler handler = this.callback.repository.getHandler();
        if (handler != null) {
            handler.sendEmptyMessage(20);
        }
        // drop stored albums whose folder no longer exists
        it = this.callback.repository.loadAlbums().iterator();
        while (it.hasNext()) {
            album = (CloudAudioAlbumInfoEntity) it.next();
            // Collects the folders matching this stored album's id. For example, stored ids X and
            // Y with only X listed leaves Y without a match, so Y is deleted.
            ArrayList matches = new ArrayList();
            for (Object item : (Iterable) this.folders) {
                if (Intrinsics.areEqual(((FolderMetadata) item).getId(), album.getId())) {
                    matches.add(item);
                }
            }
            if (matches.isEmpty()) {
                this.callback.repository.getDatabase().getAlbumDao().deleteAlbum(album);
            }
        }
        // download missing album thumbnails
        it = this.folders.iterator();
        while (it.hasNext()) {
            folder = (FolderMetadata) it.next();
            try {
                // For a folder named "Jazz", the local thumbnail becomes
                // .../cloud_album_img_root_dir/<dropboxId>/Jazz.png.
                File file = new File(HLDS.getAppContext().getFilesDir(), "cloud_album_img_root_dir");
                File albumDir = new File(file, this.callback.repository.getDropboxId());
                if (!albumDir.exists()) {
                    albumDir.mkdirs();
                }
                Intrinsics.checkNotNullExpressionValue(folder, "folder");
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(folder.getName());
                stringBuilder.append(".png");
                file = new File(albumDir, stringBuilder.toString());
                // Skips folder names that resolve outside the user's thumbnail directory, such as
                // ones containing "..".
                if (!isInsideDir(albumDir, file)) {
                    continue;
                }
                // Only a missing file triggers a download, so an existing thumbnail is never
                // refreshed.
                if (!file.exists()) {
                    stringBuilder = new StringBuilder();
                    // The remote path combines the lower-cased folder path with the original-case
                    // name. For example, pathLower "/jazz" and name "Jazz" give
                    // "/jazz/.thumbnail/Jazz.png".
                    stringBuilder.append(folder.getPathLower());
                    stringBuilder.append("/.thumbnail/");
                    stringBuilder.append(folder.getName());
                    stringBuilder.append(".png");
                    String thumbnailPath = stringBuilder.toString();
                    // Opening the stream creates the local file before any bytes arrive, which is
                    // why a failure below must delete it.
                    FileOutputStream stream = new FileOutputStream(file);
                    try {
                        DbxUserClient.getClient().files().download(thumbnailPath).download(stream);
                    } catch (Exception e) {
                        // A failed download leaves no empty file behind, so the next sync tries again.
                        file.delete();
                        throw e;
                    } finally {
                        // Closes the stream whether the download succeeded or failed.
                        stream.close();
                    }
                    HLDS.logDebug("CloudAudioAlbumRepository", "img file name (" + file.getAbsolutePath() + ")");
                    handler = callback.repository.getHandler();
                    if (handler != null) {
                        handler.sendEmptyMessage(21);
                    }
                }
            }catch (Exception e) {
                // Errors for one folder are reported and the loop continues with the next folder.
                HLDS.onError(e);
            }
        }
        DbxAuth.authRequested = false;
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator keeps a sibling such as /a/bc from matching the dir /a/b, and
            // an IOException counts as outside.
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }
}
