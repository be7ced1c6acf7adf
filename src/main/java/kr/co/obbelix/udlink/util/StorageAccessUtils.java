/*
 * Bridges java.io.File paths on removable volumes to the Storage Access Framework. Tree URIs
 * granted by the user are kept in the private SharedPreferences file DocumentFileUtils, keyed by a
 * volume path or UUID. saveTreeUri writes an entry only after checking that the tree is writable,
 * and the lookups read it back. requestVolumeAccess and requestTreeAccess start the grant flow
 * through a dialog and startActivityForResult, so the grant reaches the activity's result handler
 * under the given request code. findDocumentFile then maps a File to a DocumentFile by walking
 * that tree, and the remaining methods query volumes through StorageManager.
 */
package kr.co.obbelix.udlink.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.system.Os;
import android.system.StructStatVfs;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.List;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.dialog.ExtStoragePermissionDialog;

public class StorageAccessUtils {
    /**
     * Free bytes on the volume holding the document: available blocks times block size, so 1000
     * blocks of 4096 bytes gives 4,096,000. A null descriptor or any failure yields 0, the same
     * value as a full volume.
     */
    public static long getFreeSpace(DocumentFile documentFile) {
        long freeSpace = 0L;
        try {
            ContentResolver resolver = HLDS.getAppContext().getContentResolver();
            ParcelFileDescriptor pfd = resolver.openFileDescriptor(documentFile.getUri(), "r");
            if (pfd != null) {
                try {
                    StructStatVfs stats = Os.fstatvfs(pfd.getFileDescriptor());
                    freeSpace = stats.f_bavail * stats.f_bsize;
                } finally {
                    pfd.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return freeSpace;
    }

    /**
     * Returns the URI already saved under uuid without any UI. Otherwise it shows the dialog and
     * returns null. The confirm callback goes to the dialog, and continuing launches the folder
     * picker, whose result arrives later in the activity.
     */
    public static Uri requestTreeAccess(Activity activity, String uuid, int request, VoidCallback callback) {
        String uriString = getSavedTreeUri(activity, uuid);
        Uri uri = uriString != null ? Uri.parse(uriString) : null;
        if (uri != null) {
            return uri;
        }
        ExtStoragePermissionDialog permissionDialog = new ExtStoragePermissionDialog(activity);
        permissionDialog.show();
        permissionDialog.setConfirmCallback(callback);
        permissionDialog.setContinueCallback(new VoidCallback() {
            @Override
            public void onComplete() {
                try {
                    // The part after the last slash is the volume name, so /storage/1234-ABCD
                    // gives 1234-ABCD. When the only slash is at index 0, or there is none,
                    // nothing is launched.
                    int index = uuid.lastIndexOf("/");
                    if (index > 0) {
                        String volumeName = uuid.substring(index + 1);

                        // The picker opens at the root of that volume's tree.
                        Uri initialUri = StorageAccessUtils.toDocumentUri(StorageAccessUtils.buildTreeUri(volumeName));
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
                        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                        activity.startActivityForResult(intent, request);
                    }
                } catch (ActivityNotFoundException e) {
                    HLDS.onError(e);
                    HLDS.onActivityError("외장 스토리지를 찾을 수 없습니다.", activity);
                }
            }
        });

        return null;
    }

    public static Uri toDocumentUri(Uri treeUri) {
        // A tree URI's own document id is its root, so this addresses the top document of the
        // tree.
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
    }

    public static Uri buildTreeUri(String volumeName) {
        // The colon is percent-encoded too, so 1234-ABCD ends the URI with tree/1234-ABCD%3A.
        return Uri.parse(String.format("content://com.android.externalstorage.documents/tree/%s", Uri.encode(volumeName + ":")));
    }

    /**
     * Walks the saved tree one path segment at a time and creates any segment it does not find, so
     * even a lookup with isCreate false has side effects. Returns null when the file is on no
     * known volume or the volume has no saved grant. An exception mid-walk returns the deepest
     * folder reached, not null.
     */
    public static DocumentFile findDocumentFile(Context context, File file, boolean isCreate) {
        // 1. Figure out the volume path.
        String volumePath = findVolumeRoot(context, file);

        if (volumePath == null) {
            return null;
        }

        // 2. Figure out the file path that is relative to the volume path.
        String filePath = file.getAbsolutePath();
        // The path is cut by prefix length, so /storage/1234-ABCD/DCIM/a.jpg on volume
        // /storage/1234-ABCD gives /DCIM/a.jpg.
        String relativePath = filePath.substring(volumePath.length(), filePath.length());

        // 3. Load the saved tree URI that was saved after the user picked a directory (in the volume root).
        SharedPreferences pref = context.getSharedPreferences("DocumentFileUtils", Context.MODE_PRIVATE);
        String uriString = pref.getString(volumePath, null);
        Uri treeUri = uriString != null ? Uri.parse(uriString) : null;

        if (treeUri == null) {
            return null;
        }

        // 4. Crawl through the folders until we reach the directory that contains what we are looking for.
        DocumentFile currentFolder = null;

        try {
            // Grab the root folder.
            DocumentFile rootFolder = DocumentFile.fromTreeUri(context, treeUri);
            currentFolder = rootFolder;
            // The leading slash yields an empty first segment, which is skipped below, so
            // /DCIM/a.jpg walks DCIM and then a.jpg.
            String[] dirs = relativePath.split("/");

            for (int i = 0; i < dirs.length; i++) {
                // The sanitized segment is used both to find and to create, so a name containing a
                // colon is matched in its underscore form.
                String dir = FileUtils.sanitizeName(dirs[i]);

                if (!TextUtils.isEmpty(dir)) {
                    DocumentFile nextFolder = currentFolder.findFile(dir);

                    if (nextFolder == null) {
                        // Missing parts are created: the last one as a file unless isCreate is set, the rest as directories.
                        currentFolder = i >= dirs.length - 1 && !isCreate
                                ? currentFolder.createFile(Utils.getMimeType(dir), dir)
                                : currentFolder.createDirectory(dir);
                    } else {
                        currentFolder = nextFolder;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return currentFolder;
    }

    /**
     * Returns null when no grant is stored under that key.
     */
    public static String getSavedTreeUri(Activity activity, String volumePath) {
        SharedPreferences pref = activity.getSharedPreferences("DocumentFileUtils", Context.MODE_PRIVATE);
        return pref.getString(volumePath, null);
    }

    /**
     * The first listed storage path that prefixes the file's absolute path wins, so list order
     * decides between overlapping paths.
     */
    public static String findVolumeRoot(Context context, File file) {
        List<String> storageDirs = Utils.getExternalStoragePaths(context);

        if (storageDirs != null) {
            for (String path : storageDirs) {
                if (file.getAbsolutePath().startsWith(path)) {
                    return path;
                }
            }
        }

        return null;
    }

    /**
     * Does nothing when the file is on no known volume or a grant is already saved for it.
     */
    public static void requestVolumeAccess(Activity activity, File file, int request, VoidCallback callback) {
        String volumePath = findVolumeRoot(activity, file);

        if (volumePath == null) {
            HLDS.onLogsFlushed();
            return;
        }

        SharedPreferences pref = activity.getSharedPreferences("DocumentFileUtils", Context.MODE_PRIVATE);
        String uriString = pref.getString(volumePath, null);
        Uri treeUri = uriString != null ? Uri.parse(uriString) : null;

        if (treeUri != null) {
            return;
        }

        // From N through P, StorageVolume.createAccessIntent asks for the whole volume with no
        // dialog. Every other level uses the dialog and the tree picker below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            StorageVolume volume = findStorageVolume(activity, file);

            if (volume != null) {
                Intent intent = volume.createAccessIntent(null);
                try {
                    activity.startActivityForResult(intent, request);
                } catch (Exception e) {
                    HLDS.onError(e);
                }
            } else {
                HLDS.logDebug("DocumentFileUtils", "storage volume is null");
            }
        } else {
            ExtStoragePermissionDialog permissionDialog = new ExtStoragePermissionDialog(activity);
            permissionDialog.show();
            permissionDialog.setConfirmCallback(callback);
            permissionDialog.setContinueCallback(new VoidCallback() {
                @Override
                public void onComplete() {
                    try {
                        Uri initialUri = Utils.getInitialUri(activity, file);
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

                        // EXTRA_INITIAL_URI exists only from O, so older pickers start at their
                        // default location.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
                        }

                        activity.startActivityForResult(intent, request);
                    } catch (ActivityNotFoundException e) {
                        HLDS.onError(e);
                    }
                }
            });
        }
    }

    /**
     * Returns true when nothing is saved for the path, the saved URI gives no DocumentFile, or canWrite() is
     * false. It returns false only for a resolvable tree where a() is true.
     */
    public static boolean hasSavedAccess(Context context, String path) {
        String key = path;

        SharedPreferences pref = context.getSharedPreferences("DocumentFileUtils", Context.MODE_PRIVATE);
        // Defaulting to the empty string makes a missing key and an empty stored value both count
        // as no saved grant.
        String uriString = pref.getString(key, "");

        if (TextUtils.isEmpty(uriString)) {
            return true;
        }

        Uri uri = Uri.parse(uriString);
        DocumentFile documentFile = DocumentFile.fromTreeUri(context, uri);

        if (documentFile == null || !documentFile.canWrite()) {
            return true;
        }

        return false;
    }

    /**
     * Stores the grant only if the tree resolves and is writable. apply writes to disk in the
     * background, but later reads in this process see the new value at once. Returns false when
     * there is no write access or on any exception.
     */
    public static boolean saveTreeUri(Context context, String path, Uri uri) {
        String key = path;

        try {
            DocumentFile documentFile = DocumentFile.fromTreeUri(context, uri);
            if (documentFile != null && documentFile.canWrite()) {
                context.getSharedPreferences("DocumentFileUtils", Context.MODE_PRIVATE).edit()
                        .putString(key, uri.toString()).apply();
            } else {
                HLDS.logDebug("DocumentFileUtils", "no write permission " + path);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Resolves the file through findDocumentFile, which creates missing parents and the file
     * itself, and opens a stream that the caller must close. Returns null when there is no volume,
     * no grant, or opening fails.
     */
    public static OutputStream openOutputStream2(Context context, File file) {
        DocumentFile documentFile = findDocumentFile(context, file, false);

        if (documentFile != null) {
            try {
                return context.getContentResolver().openOutputStream(documentFile.getUri());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Matches uuid against the mounted volumes' UUIDs and returns that volume's label with "
     * (uuid)" appended, except on ARC devices. A uuid equal to the primary storage directory's
     * name gets the primary label with no suffix, and anything else is labelled USB drive plus the
     * suffix.
     */
    public static String getVolumeDescription(Context context, String uuid) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        String uuidStr = "";
        if (!HLDS.isArcDevice()) {
            uuidStr =  " (" + uuid + ")";
        }
        List<StorageVolume> volumes = sm.getStorageVolumes();

        for (StorageVolume volume : volumes) {
            if (uuid.equals(volume.getUuid())) {
                return volume.getDescription(context) + uuidStr;
            }
        }
        if (uuid.equals(Environment.getExternalStorageDirectory().getName())) {
            return sm.getPrimaryStorageVolume().getDescription(context);
        }

        return "USB drive" + uuidStr;
    }

    public static String getMimeType(DocumentFile file) {
        String mimeType = null;
        // lastIndex > 0 skips a leading dot, so .nomedia has no extension and falls back to
        // application/octet-stream, while clip.mp4 looks up mp4.
        int lastIndex = file.getName().lastIndexOf(".");

        if (lastIndex > 0) {
            mimeType = Utils.mimeTypeMap.get(file.getName().substring(lastIndex + 1));
        }
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }

        return mimeType;
    }

    public static boolean isVolumeRootUri(Uri uri) {
        try {
            String[] parts = uri.toString().split("/");
            // Root document ids end with a colon: a last segment of 1234-ABCD%3A decodes to
            // 1234-ABCD: and gives true, while 1234-ABCD%3ADCIM gives false. Any failure returns
            // false.
            return URLDecoder.decode(parts[parts.length - 1], "utf-8").endsWith(":");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Used by requestVolumeAccess. The name fallback below lets a volume root path such as
     * /storage/1234-ABCD match by its UUID even when the direct lookup returns null.
     */
    private static StorageVolume findStorageVolume(Context context, File file) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        StorageVolume storageVolume = sm.getStorageVolume(file);
        if (storageVolume != null) {
            return storageVolume;
        }

        // Fall back to a volume whose UUID matches the file name.
        String name = file.getName();
        List<StorageVolume> volumes = sm.getStorageVolumes();

        for (StorageVolume volume : volumes) {
            if (volume != null && volume.getUuid() != null && volume.getUuid().equals(name)) {
                return volume;
            }
        }
        return null;
    }

    /**
     * A volume counts as present when name equals a mounted volume's UUID or the primary external
     * storage directory's name. Every comparison is logged.
     */
    public static boolean isVolumeMissing(Context context, String name) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> list = sm.getStorageVolumes();

        for (StorageVolume volume: list) {
            HLDS.logDebug("DocumentFileUtils", "name : " + name + " uuid : " + volume.getUuid());
            if (name.equals(volume.getUuid())) {
                return false;
            }
        }

        if (name.equals(Environment.getExternalStorageDirectory().getName())) {
            return false;
        }

        return true;
    }

    public static boolean isPathVolumeMissing(Context context, String path) {
        if (Utils.isInternalPath(path)) {
            return false;
        }

        // The name is the third segment: /storage/1234-ABCD/DCIM splits into empty, storage,
        // 1234-ABCD and DCIM. Shorter paths check an empty name.
        String[] parts = path.split("/");
        String name = "";

        if (parts.length > 2) {
            name = parts[2];
        }

        return isVolumeMissing(context, name);
    }
}
