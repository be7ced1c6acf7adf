package kr.co.obbelix.udlink.dropbox;

import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.FolderMetadata;

import java.util.ArrayList;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.util.ObjectCallback;

/**
 * Checks each folder of the music folder for a .thumbnail folder and collects the folders that have one.
 */
class MusicFolderListener implements DbxMusicListTask.MusicListCallback {

    final String folderPath;
    final ArrayList results;
    final ObjectCallback callback;

    MusicFolderListener(final String folderPath, final ArrayList results, final ObjectCallback callback) {
        this.folderPath = folderPath;
        this.results = results;
        this.callback = callback;
    }

    @Override
    public void onResult(final ListFolderResult data) {
        if (data != null) {
            // One counter shared by every thumbnail check of this listing. It is a one-element
            // array so each callback can update it.
            final int[] counter = new int[] { 0 };
            boolean anyFolder = false;
            for (final Metadata entry : data.getEntries()) {
                if (entry instanceof FolderMetadata) {
                    anyFolder = true;
                    // Starts one check per folder, looking for a ".thumbnail" folder inside it.
                    DbxMusicListTask.checkFileExists(folderPath + "/" + entry.getName(), ".thumbnail", true, new ThumbnailCallback(this, entry, counter, data));
                }
            }
            // With no folder no check runs, so the empty list is handed on here.
            if (!anyFolder) {
                callback.onResult(results);
            }
        }
    }

    @Override
    public void onError(Exception e) {
        HLDS.onError(e);
    }

}
