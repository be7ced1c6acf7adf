/*
 * Stand-in for the device's media index (the MediaStore provider, authority "media"), which Robolectric
 * lacks: not app code. Each query indexes the audio, image and video files of shared storage as the media
 * scanner does (title from the tags or the file name, "<unknown>" for a missing artist, duration from the
 * audio header), then answers from that index with the caller's columns, selection and order.
 * Host.boot registers it.
 */
package standin.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.Collections;
import java.util.Locale;

/**
 * Rebuilds a throwaway in-memory SQLite table from shared storage on every query, then runs the
 * caller's projection, selection and order against it.
 */
public class MediaIndex extends ContentProvider {

    public static void install() {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaIndex());
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // content://media/<volume>/<audio|images|video|file>/media[/id]
        String kind = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "file";
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("create table media (_id integer primary key, _data text, _display_name text, title text,"
                + " artist text, album text, album_id integer, duration integer, mime_type text, date_modified integer,"
                + " date_added integer, _size integer, media_type integer)");
        index(db, Environment.getExternalStorageDirectory(), kind);
        if (uri.getPathSegments().size() > 3) {
            selection = "_id=" + Long.parseLong(uri.getLastPathSegment()) + (selection == null ? "" : " and (" + selection + ")");
        }
        return db.query("media", projection, selection, args, null, null, sortOrder);
    }

    private void index(SQLiteDatabase db, File dir, String kind) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.getName().startsWith(".")) continue;
            if (f.isDirectory()) { index(db, f, kind); continue; }
            String name = f.getName(), ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            int type = ext.matches("mp3|wav|flac|m4a|aac|ogg|mid") ? 2 : ext.matches("jpg|jpeg|png|gif|bmp|webp") ? 1
                    : ext.matches("mp4|3gp|mkv|webm|avi") ? 3 : 0;
            if (type == 0 || !kind.equals("file") && !kind.equals(new String[]{"", "images", "audio", "video"}[type])) continue;
            ContentValues v = new ContentValues();
            v.put("_data", f.getAbsolutePath());
            v.put("_display_name", name);
            v.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            v.put("artist", MediaStore.UNKNOWN_STRING);
            v.put("date_modified", f.lastModified() / 1000);
            // date_added copies the modification time, whereas the platform records when the file
            // entered the index.
            v.put("date_added", f.lastModified() / 1000);
            v.put("_size", f.length());
            v.put("media_type", type);
            v.put("mime_type", (type == 1 ? "image/" : type == 2 ? "audio/" : "video/") + ext);
            if (type == 2) {
                MediaDecoder.Media m = MediaDecoder.read(f.getAbsolutePath(), Collections.emptyMap());
                if (m != null) {
                    if (m.title != null) v.put("title", m.title);
                    if (m.artist != null) v.put("artist", m.artist);
                    v.put("album", m.album);
                    v.put("duration", m.durationMs);
                }
            }
            db.insert("media", null, v);
        }
    }

    /**
     * getType gives null, insert null, and delete and update 0 without changing anything, unlike
     * the platform's media provider, which stores and reports rows.
     */
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
