package kr.co.obbelix.udlink.dropbox;

import android.os.AsyncTask;

import e.b.a.g0.o.d0;
import e.b.a.g0.o.h0;
import e.b.a.g0.o.s;
import e.b.a.g0.o.v;
import e.b.a.j;

import java.util.ArrayList;

import kr.co.obbelix.udlink.util.IntCallback;
import kr.co.obbelix.udlink.util.ObjectCallback;

public class DbxMusicListTask extends AsyncTask<String, Void, d0> {

    private final e.b.a.g0.a client;
    private final MusicListCallback callback;
    private Exception error;

    /**
     * Path of a named item in the music folder. For example, "a" gives "/UDLink/UDLink_Music/a".
     */
    public static final String musicPath(String name) {
        return "/UDLink/UDLink_Music/" + name;
    }

    public DbxMusicListTask(e.b.a.g0.a client, MusicListCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    /**
     * Lists path and reports through callback. It sends 1 if an entry named name is found of type
     * v (thumbnail true) or s (otherwise), 2 if none is, and 3 on a listing error.
     */
    public static void checkFileExists(String path, final String name, final boolean thumbnail, final IntCallback callback) {
        new DbxMusicListTask(DbxUserClient.getClient(), new MusicListCallback() {
            @Override
            public void onResult(d0 data) {
                boolean found = false;

                if (data != null) {
                    for (h0 item : data.a()) {
                        if (name.equals(item.a())) {
                            if (thumbnail) {
                                if (item instanceof v) {
                                    found = true;
                                    break;
                                }
                            } else {
                                if (item instanceof s) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                callback.onProgress((found) ? 1 : 2);
            }

            @Override
            public void onError(Exception e) {
                if (callback != null) {
                    callback.onProgress(3);
                }
            }
        }).execute(path);
    }

    public static void loadMusicFiles(ObjectCallback callback) {
        String musicPath = "/UDLink/UDLink_Music";
        ArrayList<v> results = new ArrayList<>();
        // With no linked account nothing runs, and callback is never called.
        if (DbxAuth.getUserId() != null) {
            new DbxMusicListTask(DbxUserClient.getClient(), new MusicFolderListener(musicPath, results, callback)).execute(musicPath);
        }
    }

    @Override
    protected d0 doInBackground(String... params) {
        d0 result;
        try {
            // params[0] is the folder path to list. The error is kept so onPostExecute can pick
            // the callback.
            result = client.c().e(params[0]);
        } catch (j e) {
            error = e;
            return null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(d0 result) {
        super.onPostExecute(result);

        // result is null whenever error is set.
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onResult(result);
        }
    }

    public interface MusicListCallback {
        void onResult(d0 result);
        void onError(Exception e);
    }

}
