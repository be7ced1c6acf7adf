/*
 * Static helpers for files and content URIs: reading a URI's media path or display name through
 * the app-wide ContentResolver, making names safe for the file system, deleting trees, copying a
 * stream to a file with progress messages, and ordering listings. The methods share no state and
 * can be called in any order.
 */
package kr.co.obbelix.udlink.util;

import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

import kr.co.obbelix.udlink.HLDS;

public class FileUtils {

    /**
     * Reads the DATA column of the query's first row. A null cursor, an empty result or a missing
     * column throws inside the try, is reported to HLDS.onError and leaves the empty string as the
     * result.
     */
    public static String queryDataPath(Uri uri) {
        String path = "";
        Cursor c = HLDS.getAppContext().getContentResolver()
                .query(uri, null, null, null, null);

        try {
            c.moveToNext();
            path = c.getString(c
                    .getColumnIndex(MediaStore.Video.VideoColumns.DATA));
        } catch (Exception e) {
            HLDS.onError(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return path;
    }

    /**
     * Replaces characters that are not allowed in file names with "_".
     *
     * @param name The name of the file.
     * @return The sanitized version of the name.
     */
    public static String sanitizeName(String name) {
        // Each backslash, slash, colon, star, question mark, double quote, angle bracket or pipe
        // becomes one underscore, so a/b:c? gives a_b_c_.
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    public static void deleteRecursively(File file) {
        // A missing or unlistable directory skips the loop. Children go first because a directory
        // must be empty before its delete succeeds, and no delete result is checked.
        if (!file.isFile() && file.listFiles() != null) {
            for (File child : file.listFiles()) {
                if (!child.isFile()) {
                    deleteRecursively(child);
                }
                child.delete();
            }
        }
        file.delete();
    }

    /**
     * Copies in 32 KiB chunks. Each chunk posts messageWhat with arg1 set to the bytes just read,
     * so a handler can sum progress. Returns false on any IOException, including one from close,
     * and leaves inputStream open.
     */
    public static boolean copyStream(InputStream inputStream, File file,
                                  Handler handler, int messageWhat) {
        try{
            OutputStream outputStream = new FileOutputStream(file);
            try{
                byte[] bytes = new byte[32*1024];
                int read;
                while ((read = inputStream.read(bytes)) >= 0) {
                    outputStream.write(bytes, 0, read);
                    if (handler != null) {
                        handler.obtainMessage(messageWhat, read, 0).sendToTarget();
                    }
                }
                return true;
            }finally {
                outputStream.close();
            }
        }catch(IOException e){
            return false;
        }
    }

    /**
     * Sorts in place and returns the same array, and null passes through. Directories come first,
     * dot-names go last within each group, then entries are ordered by modification time ascending
     * when sortMode is 1, else by full path ignoring case. For example, .cfg, b.txt, Docs/ becomes
     * Docs, b.txt, .cfg. Every name must be non-empty for the substring call.
     */
    public static File[] sortFiles(File[] files, int sortMode) {
        Comparator comparator = new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                File f1 = (File)o1;
                File f2 = (File)o2;

                if (f1.isDirectory() && !f2.isDirectory()) {
                    return -1;
                }

                if (!f1.isDirectory() && f2.isDirectory()) {
                    return 1;
                }

                String f1FirstChar = f1.getName().substring(0, 1);
                String f2FirstChar = f2.getName().substring(0, 1);

                // Force hidden files to the bottom.
                if (f1FirstChar.equals(".") && !f2FirstChar.equals(".")) {
                    return 1;
                }

                if (!f1FirstChar.equals(".") && f2FirstChar.equals(".")) {
                    return -1;
                }

                if (sortMode == 1) {
                    return Long.compare(f1.lastModified(), f2.lastModified());
                } else {
                    return f1.toString().compareToIgnoreCase(f2.toString());
                }
            }
        };

        if (files != null) {
            java.util.Arrays.sort(files, comparator);
        }

        return files;
    }

    /**
     * Unlike queryDataPath, failures propagate: a missing column throws from getColumnIndexOrThrow
     * and an empty result makes getString throw. The cursor is still closed.
     */
    public static String queryDisplayName(Uri uri) {
        String[] projection = {
                OpenableColumns.DISPLAY_NAME
        };

        Cursor cursor = HLDS.getAppContext().getContentResolver()
                .query(uri, projection, null, null, null);
        try {
            int nameIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);

            cursor.moveToFirst();

            return cursor.getString(nameIndex);
        } finally {
            cursor.close();
        }
    }
}
