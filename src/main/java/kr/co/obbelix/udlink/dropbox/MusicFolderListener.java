package kr.co.obbelix.udlink.dropbox;

import e.b.a.g0.o.d0;
import e.b.a.g0.o.h0;
import e.b.a.g0.o.v;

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
    public void onResult(final d0 data) {
        if (data != null) {
            // One counter shared by every thumbnail check of this listing. It is a one-element
            // array so each callback can update it.
            final int[] counter = new int[] { 0 };
            for (final h0 entry : data.a()) {
                if (entry instanceof v) {
                    // Starts one check per entry of type v, looking for a ".thumbnail" entry of
                    // type v inside it.
                    DbxMusicListTask.checkFileExists(folderPath + "/" + entry.a(), ".thumbnail", true, new ThumbnailCallback(this, entry, counter, data));
                }
            }
        }
    }

    @Override
    public void onError(Exception e) {
        HLDS.onError(e);
    }

}
