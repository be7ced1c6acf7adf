/*
 * Handles the result of one thumbnail check for one folder of the music listing. Each call adds
 * the folder if a .thumbnail folder was found and increments a counter shared by all checks of
 * that listing. The call that brings the counter level with the folder count reports the collected
 * list.
 */
package kr.co.obbelix.udlink.dropbox;

import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.FolderMetadata;

import kr.co.obbelix.udlink.util.IntCallback;

class ThumbnailCallback implements IntCallback {

    final MusicFolderListener owner;
    final Metadata entry;
    /**
     * A one-element array so that every callback of a listing updates the same count.
     */
    final int[] counter;
    final ListFolderResult data;

    ThumbnailCallback(final MusicFolderListener owner, final Metadata entry, final int[] counter, final ListFolderResult data) {
        this.owner = owner;
        this.entry = entry;
        this.counter = counter;
        this.data = data;
    }

    @Override
    public void onProgress(final int progress) {
        if (progress == 1) {
            final FolderMetadata metadata = (FolderMetadata) entry;
            // Folders are added in the order the checks finish, not in listing order.
            owner.results.add(metadata);
        }
        // Not found (2) and error (3) also count, so the listing still finishes when some checks
        // fail.
        counter[0] = counter[0] + 1;
        // Finishes when the count equals the number of folders in the listing (only folders are checked).
        int folders = 0;
        for (Metadata item : data.getEntries()) {
            if (item instanceof FolderMetadata) folders++;
        }
        if (folders == counter[0]) {
            // Done
            owner.callback.onResult(owner.results);
        }
    }
}
