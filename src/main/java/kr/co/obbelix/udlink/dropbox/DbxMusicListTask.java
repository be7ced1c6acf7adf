/*
 * Lists a Dropbox folder on a background thread, joining every page, and delivers the result or
 * the error to a callback on the main thread. checkFileExists uses this to test whether a folder
 * holds an entry of a given name and kind, and reports a code through onProgress. loadMusicFiles
 * lists the music folder when an account id is saved and hands the result to MusicFolderListener,
 * which runs one such check per subfolder.
 */
package kr.co.obbelix.udlink.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.DbxException;

import java.util.ArrayList;

import kr.co.obbelix.udlink.util.IntCallback;
import kr.co.obbelix.udlink.util.ObjectCallback;

public class DbxMusicListTask extends AsyncTask<String, Void, ListFolderResult> {

    private final com.dropbox.core.v2.DbxClientV2 client;
    private final MusicListCallback callback;
    /**
     * Set only when listing fails; onPostExecute uses it to choose onError over onResult.
     */
    private Exception error;

    public static final String musicPath(String name) {
        // Example: "Album" gives "/UDLink/UDLink_Music/Album".
        return "/UDLink/UDLink_Music/" + name;
    }

    public DbxMusicListTask(com.dropbox.core.v2.DbxClientV2 client, MusicListCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    public static void checkFileExists(String path, final String name, final boolean thumbnail, final IntCallback callback) {
        new DbxMusicListTask(DbxUserClient.getClient(), new MusicListCallback() {
            @Override
            public void onResult(ListFolderResult data) {
                boolean found = false;

                if (data != null) {
                    for (Metadata item : data.getEntries()) {
                        if (name.equals(item.getName())) {
                            // thumbnail true looks for a folder with that name; false looks for a
                            // file.
                            if (thumbnail) {
                                if (item instanceof FolderMetadata) {
                                    found = true;
                                    break;
                                }
                            } else {
                                if (item instanceof FileMetadata) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                // Code 1 means found and 2 means not found.
                callback.onProgress((found) ? 1 : 2);
            }

            @Override
            public void onError(Exception e) {
                if (callback != null) {
                    // Code 3 means the listing itself failed.
                    callback.onProgress(3);
                }
            }
        }).execute(path);
    }

    public static void loadMusicFiles(ObjectCallback callback) {
        String musicPath = "/UDLink/UDLink_Music";
        ArrayList<FolderMetadata> results = new ArrayList<>();
        // With no saved account id, nothing runs and the callback is never called.
        if (DbxAuth.getUserId() != null) {
            new DbxMusicListTask(DbxUserClient.getClient(), new MusicFolderListener(musicPath, results, callback)).execute(musicPath);
        }
    }

    @Override
    protected ListFolderResult doInBackground(String... params) {
        ListFolderResult result;
        try {
            result = client.files().listFolder(params[0]);
            // Later pages are fetched and joined while Dropbox reports more entries.
            while (result.getHasMore()) {
                ListFolderResult next = client.files().listFolderContinue(result.getCursor());
                ArrayList<Metadata> entries = new ArrayList<>(result.getEntries());
                entries.addAll(next.getEntries());
                // Example: pages of 500 and 200 entries become one result of 700, with the last
                // page's cursor and hasMore flag.
                result = new ListFolderResult(entries, next.getCursor(), next.getHasMore());
            }
        } catch (DbxException e) {
            error = e;
            // The cause is kept in error, and the null result goes on to onPostExecute.
            return null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(ListFolderResult result) {
        super.onPostExecute(result);

        if (error != null) {
            // The callback is called here without a null check, so one must be supplied.
            callback.onError(error);
        } else {
            callback.onResult(result);
        }
    }

    public interface MusicListCallback {
        void onResult(ListFolderResult result);
        void onError(Exception e);
    }

}
