/*
 * Collects stateless static helpers used across the app; its only shared data are the MIME map
 * filled once by the static block and the public product lists. File names go through
 * getExtension, and its lower-case result drives getFileType, getMimeType, getFileTypeName and the
 * subtitle and support checks. Each media helper opens its own MediaMetadataRetriever and hands it
 * to release in a finally block, turning failures into null, zero or a "00:00" string. Storage
 * helpers work out secondary volume roots from the app's external files directories and test paths
 * against them, and against primary storage, by equality or by prefix plus "/".
 */
package kr.co.obbelix.udlink.util;

import android.Manifest;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.explorer.FileExplorer;
import kr.co.obbelix.udlink.media.FileEntry;

/**
 * Static helpers shared by the whole app: view visibility, file categories and MIME types, sizes,
 * media metadata and thumbnails, storage volumes, permissions, network and drive identity.
 */
public class Utils {

    /**
     * Request code passed to ActivityCompat.requestPermissions by checkPermissions; the activity's
     * onRequestPermissionsResult receives the same code and can tell this storage request apart
     * from others.
     */
    public static final int REQUEST_STORAGE_PERMISSION = 1001;

    // File categories returned by getFileType.
    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList(
            "mp3", "wav", "wma", "ogg", "oga", "opus", "flac", "m4a", "aac", "ape", "ac3", "mka",
            "amr", "mid", "midi", "aif", "aiff", "dsf", "dff");
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList(
            "mp4", "m4v", "avi", "mkv", "mov", "wmv", "flv", "3gp", "3g2", "mpg", "mpeg", "m2v",
            "m2ts", "mts", "ts", "tp", "trp", "vob", "webm", "asf", "divx", "rm", "rmvb", "ogv");
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif");
    private static final List<String> DOCUMENT_EXTENSIONS = Arrays.asList(
            "pdf", "txt", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "hwp", "rtf", "odt", "ods",
            "odp", "csv", "htm", "html", "xml");
    /**
     * getFileType checks these lists in order (audio, video, image, document, subtitle), so the
     * first list that holds an extension decides its category.
     */
    private static final List<String> SUBTITLE_EXTENSIONS = Arrays.asList(
            "smi", "sami", "srt", "sub", "idx", "ass", "ssa", "vtt");

    /** Lower-case extension (without the dot) to MIME type. */
    public static final Map<String, String> mimeTypeMap = new HashMap<String, String>();

    static {
        // Keys are lower case because getExtension lower-cases its result, and a key listed twice
        // would keep its later value; this table is only consulted for extensions the platform
        // MimeTypeMap does not know.
        String[][] types = {
                {"mp3", "audio/mpeg"}, {"wav", "audio/x-wav"}, {"wma", "audio/x-ms-wma"},
                {"ogg", "audio/ogg"}, {"oga", "audio/ogg"}, {"opus", "audio/ogg"},
                {"flac", "audio/flac"}, {"m4a", "audio/mp4"}, {"aac", "audio/aac"},
                {"ape", "audio/x-ape"}, {"ac3", "audio/ac3"}, {"mka", "audio/x-matroska"},
                {"amr", "audio/amr"}, {"mid", "audio/midi"}, {"midi", "audio/midi"},
                {"aif", "audio/x-aiff"}, {"aiff", "audio/x-aiff"}, {"dsf", "audio/x-dsf"},
                {"dff", "audio/x-dff"},
                {"mp4", "video/mp4"}, {"m4v", "video/mp4"}, {"avi", "video/x-msvideo"},
                {"mkv", "video/x-matroska"}, {"mov", "video/quicktime"}, {"wmv", "video/x-ms-wmv"},
                {"flv", "video/x-flv"}, {"3gp", "video/3gpp"}, {"3g2", "video/3gpp2"},
                {"mpg", "video/mpeg"}, {"mpeg", "video/mpeg"}, {"m2v", "video/mpeg"},
                {"m2ts", "video/mp2t"}, {"mts", "video/mp2t"}, {"ts", "video/mp2t"},
                {"tp", "video/mp2t"}, {"trp", "video/mp2t"}, {"vob", "video/mpeg"},
                {"webm", "video/webm"}, {"asf", "video/x-ms-asf"}, {"divx", "video/divx"},
                {"rm", "application/vnd.rn-realmedia"}, {"rmvb", "application/vnd.rn-realmedia-vbr"},
                {"ogv", "video/ogg"},
                {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"},
                {"gif", "image/gif"}, {"bmp", "image/bmp"}, {"webp", "image/webp"},
                {"heic", "image/heic"}, {"heif", "image/heif"},
                {"pdf", "application/pdf"}, {"txt", "text/plain"}, {"doc", "application/msword"},
                {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
                {"xls", "application/vnd.ms-excel"},
                {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
                {"ppt", "application/vnd.ms-powerpoint"},
                {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
                {"hwp", "application/x-hwp"}, {"rtf", "application/rtf"},
                {"odt", "application/vnd.oasis.opendocument.text"},
                {"ods", "application/vnd.oasis.opendocument.spreadsheet"},
                {"odp", "application/vnd.oasis.opendocument.presentation"},
                {"csv", "text/csv"}, {"htm", "text/html"}, {"html", "text/html"},
                {"xml", "text/xml"},
                {"smi", "application/smil"}, {"sami", "application/smil"},
                {"srt", "application/x-subrip"}, {"sub", "text/plain"}, {"idx", "text/plain"},
                {"ass", "text/x-ssa"}, {"ssa", "text/x-ssa"}, {"vtt", "text/vtt"},
                {"iso", "application/x-iso9660-image"}
        };
        for (String[] type : types) {
            mimeTypeMap.put(type[0], type[1]);
        }
    }

    // Drive identity: INQUIRY vendor (bytes 8-15) and product (bytes 23-30) strings.
    private static final String SUPPORTED_VENDOR = "HL-DT-ST";
    // LG model families by the prefix of the product string.
    private static final String[] PRODUCT_PREFIXES = {"GH", "WH", "BH", "GSA-H", "GGW", "GGC", "CH"};
    /**
     * startsWithAny trims and upper-cases the product string before matching, so every prefix here
     * must be upper case; "GS" also matches every "GSA-..." product, so such a product counts as
     * both a supported and an OEM model.
     */
    private static final String[] OEM_PRODUCT_PREFIXES = {"GT", "GU", "GS", "GA", "GCC", "BU", "CT"};
    private static final String[] EXTERNAL_PRODUCT_PREFIXES = {"GE", "BE", "BP", "GSA-E", "GSA-5"};
    private static final String[] PORTABLE_PRODUCT_PREFIXES = {"GP", "SP"};
    /** Product strings of the I-O DATA and USB-for-TV drive models (exact, trimmed). */
    public static final List<String> IODATA_PRODUCTS = new ArrayList<String>();
    public static final List<String> USB4TV_PRODUCTS = new ArrayList<String>();

    //////////////////////////////////////////////////////////////////////////////////////////////
    // View / UI

    public static int toVisibility(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden view also gives up its space in the layout.
        return visible ? View.VISIBLE : View.GONE;
    }

    public static void setMargins(View view, int left, int top, int right, int bottom) {
        // Margins can only be set through MarginLayoutParams; other layout params, or a view not
        // yet attached to a parent, are left unchanged.
        if (view != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.setMargins(left, top, right, bottom);
            // Changing the params object alone does not move the view; requestLayout makes the
            // parent measure and lay it out again.
            view.requestLayout();
        }
    }

    public static void setPadding(View view, int left, int top, int right, int bottom) {
        if (view != null) {
            view.setPadding(left, top, right, bottom);
        }
    }

    /**
     * Scrolls on the UI thread so that row position comes to the top of the list.
     */
    public static void scrollListTo(Activity activity, final ListView listView, final int position) {
        if (listView == null) {
            return;
        }
        Runnable scroll = new Runnable() {
            @Override
            public void run() {
                // A negative position is clamped to 0; the offset 0 puts the row's top edge at the
                // list's top.
                listView.smoothScrollToPositionFromTop(Math.max(position, 0), 0);
            }
        };
        if (activity != null) {
            // runOnUiThread runs at once when already on the UI thread, otherwise it queues;
            // without an activity, the view's own post queues the scroll on the UI thread.
            activity.runOnUiThread(scroll);
        } else {
            listView.post(scroll);
        }
    }

    /**
     * Hides the navigation bar again (sticky immersive), after a dialog or menu changed it.
     */
    public static void updateSystemUi(Context context) {
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        if (activity.getWindow() == null) {
            return;
        }
        // The decor view is read here and captured by the lambda; the current flags are kept and
        // the immersive flags are ORed in, so flags set elsewhere survive.
        View decorView = activity.getWindow().getDecorView();
        // Dialogs are also dismissed from worker threads (ContainerActivity.ejectDisc).
        activity.runOnUiThread(() -> decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
    }

    public static boolean isTvMode(Context context) {
        if (context == null) {
            return false;
        }
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Either the current UI mode reports television, or the device declares the leanback
        // feature; both count as TV.
        if (uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // File type / MIME / size

    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        int query = name.indexOf('?');
        if (query >= 0 && name.contains("://")) {
            name = name.substring(0, query);
        }
        // Only the last path segment is searched for a dot, so "/dir.v2/readme" gives "" instead
        // of "v2/readme".
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // No dot, or a trailing dot as in "archive.", gives ""; a leading dot counts, so ".hidden"
        // gives "hidden".
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * 500 audio, 501 video, 502 image, 503 document, 504 subtitle, -1 anything else.
     */
    public static int getFileType(String name) {
        String ext = getExtension(name);
        if (AUDIO_EXTENSIONS.contains(ext)) {
            return 500;
        } else if (VIDEO_EXTENSIONS.contains(ext)) {
            return 501;
        } else if (IMAGE_EXTENSIONS.contains(ext)) {
            return 502;
        } else if (DOCUMENT_EXTENSIONS.contains(ext)) {
            return 503;
        } else if (SUBTITLE_EXTENSIONS.contains(ext)) {
            return 504;
        }
        return -1;
    }

    /**
     * Label shown for a file in lists: a localized category name, with subtitles sharing the
     * document label, or otherwise the upper-case extension ("ISO" for "disc.iso", "" when there
     * is none).
     */
    public static String getFileTypeName(String name) {
        switch (getFileType(name)) {
            case 500:
                return HLDS.getStringById(R.string.type_music);
            case 501:
                return HLDS.getStringById(R.string.type_video);
            case 502:
                return HLDS.getStringById(R.string.type_image);
            case 503:
            case 504:
                return HLDS.getStringById(R.string.type_document);
            default:
                return getExtension(name).toUpperCase(Locale.ROOT);
        }
    }

    /**
     * Never null: unknown extensions give application/octet-stream.
     */
    public static String getMimeType(String name) {
        String ext = getExtension(name);
        String mimeType = null;
        if (!ext.isEmpty()) {
            // The platform table is tried first; the app's own mimeTypeMap only fills the gaps,
            // for example for extensions the platform does not list.
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (mimeType == null) {
                mimeType = mimeTypeMap.get(ext);
            }
        }
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        return mimeType;
    }

    public static boolean isSubtitle(String name) {
        return SUBTITLE_EXTENSIONS.contains(getExtension(name));
    }

    public static boolean isSupportedFile(String name) {
        // ISO images are in no category list, so they are accepted here separately.
        return getFileType(name) != -1 || "iso".equals(getExtension(name));
    }

    /**
     * Uses 1024-based units; B and KB are rounded to whole numbers, while MB and GB are truncated
     * to two decimals, e.g. 1536 gives "2KB" and 5000000 gives 5000000*100/1048576 = 476.8, cut to
     * 476, so "4.76MB".
     */
    public static String formatSize(double size) {
        String hrSize;

        double k = size / 1024.0;
        double m = k / 1024.0;

        if (size < 1024.0) {
            hrSize = Math.round(size) + "B";
        } else if (k < 1024.0) {
            hrSize = Math.round(k) + "KB";
        } else if (m < 1024.0) {
            // String.format without a Locale uses the device locale, so the decimal separator can
            // be a comma.
            hrSize = String.format("%.2fMB", (int) (size * 100.0 / 1048576.0) / 100.0);
        } else {
            hrSize = String.format("%.2fGB", (int) (size * 100.0 / 1073741824.0) / 100.0);
        }

        return hrSize;
    }

    /**
     * 215000 gives "03:35"; an hour or more gives "1:02:03".
     */
    public static String formatMilliSeccond(long millis) {
        // Integer division drops the remainder, so 999 ms shows as "00:00" and 61999 ms as
        // "01:01".
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Media metadata / thumbnails

    public static String getAudioFileArtist(File file) {
        // Unlike getAudioFileDurationString, a failure here is not reported through HLDS.onError;
        // the caller just gets null.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        } catch (Exception e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    public static String getAudioFileDurationString(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        long duration = 0;
        try {
            retriever.setDataSource(file.getAbsolutePath());
            // extractMetadata can return null or a non-numeric string; parseLong turns both into
            // 0, so the result is "00:00" rather than an exception.
            duration = parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            HLDS.onError(e);
        } finally {
            release(retriever);
        }
        return formatMilliSeccond(duration);
    }

    public static String getAudioUriArtist(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(HLDS.getAppContext(), uri);
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        } catch (Exception e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    public static String getAudioUriDurationString(Uri uri) {
        return formatMilliSeccond(getDuration(uri));
    }

    /**
     * Duration in milliseconds, 0 when unknown.
     */
    public static long getDuration(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(HLDS.getAppContext(), uri);
            return parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            HLDS.onError(e);
            return 0;
        } finally {
            release(retriever);
        }
    }

    /**
     * Trims before parsing and maps null or malformed text to 0, which callers treat as unknown
     * duration.
     */
    private static long parseLong(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * release can itself throw; catching here keeps a failure inside a finally block from
     * replacing the value or null that the caller returns.
     */
    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            HLDS.onError(e);
        }
    }

    /**
     * Video frame thumbnail of a local file, null on failure.
     */
    public static Bitmap createThumbnail(Context context, String path) {
        Bitmap bitmap = null;
        try {
            // The platform helper is tried first; when it returns null or throws, the retriever
            // below is asked for a frame it picks itself.
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
        } catch (Exception e) {
            HLDS.onError(e);
        }
        if (bitmap == null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                bitmap = retriever.getFrameAtTime();
            } catch (Exception e) {
                HLDS.onError(e);
            } finally {
                release(retriever);
            }
        }
        return bitmap;
    }

    /**
     * Image thumbnail of the local file at path, decoded so that its width is about size pixels
     * (size 0 or less keeps the full size). With an explorer and a disc node, the node is first
     * copied from the disc to path when path does not hold it yet.
     */
    public static Bitmap loadThumbnail(Context context, String path, FileExplorer explorer,
                                       FileEntry node, int size) {
        try {
            File file = new File(path);
            // The disc node is copied again when the local file is missing or its length differs
            // from the node's size, so a copy cut short earlier is replaced rather than decoded.
            if (explorer != null && node != null
                    && (!file.exists() || file.length() != node.getSize())) {
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    // The cache directory may not exist yet; writeToFile receives the target file,
                    // so its parent is created first.
                    parent.mkdirs();
                }
                explorer.writeToFile(node, null, file);
            }
            if (!file.exists()) {
                return null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the image header to fill outWidth and outHeight, without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            int sampleSize = 1;
            if (size > 0) {
                // Doubles the power-of-two sample size while the halved width still reaches size,
                // e.g. width 4000 with size 500 gives 2, 4, then 8 (4000/8 = 500 reaches 500), and
                // stops at 16 because 250 is below 500, so the decoded width is 500.
                while (options.outWidth / (sampleSize * 2) >= size) {
                    sampleSize *= 2;
                }
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            // The second decode uses the same options object, now with bounds-only off and the
            // chosen sample size applied.
            return BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            HLDS.onError(e);
            return null;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Storage / paths

    public static boolean isExternalStorageReady(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Root paths of mounted volumes other than primary storage, found from the app's external files
     * directories ("/storage/ABCD-1234/Android/data/..." gives "/storage/ABCD-1234").
     */
    private static List<File> findSecondaryRoots(Context context) {
        List<File> roots = new ArrayList<File>();
        // Entries can be null for a volume that is not available, so each one is checked before
        // use.
        File[] dirs = context.getExternalFilesDirs(null);
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();

        for (File dir : dirs) {
            if (dir == null) {
                continue;
            }
            String path = dir.getAbsolutePath();
            // index <= 0 skips paths without the marker and those starting with it, since neither
            // has a volume root in front.
            int index = path.indexOf("/Android/data/");
            if (index <= 0) {
                continue;
            }
            String root = path.substring(0, index);
            // The directory on primary storage yields the primary root, which is dropped so that
            // only other volumes remain.
            if (!root.equals(primary)) {
                roots.add(new File(root));
            }
        }
        return roots;
    }

    /**
     * Null when no volume other than primary storage is mounted.
     */
    public static List<String> getExternalStoragePaths(Context context) {
        List<String> paths = new ArrayList<String>();
        if (context == null) {
            return null;
        }
        for (File root : findSecondaryRoots(context)) {
            paths.add(root.getAbsolutePath());
        }
        // An empty result becomes null, so callers must null-check rather than test for an empty
        // list.
        return paths.size() > 0 ? paths : null;
    }

    /**
     * Mounted USB mass-storage volumes (an SD card is left out), never null.
     */
    public static List<String> getUsbStoragePaths(Context context) {
        List<String> paths = new ArrayList<String>();
        List<File> roots = findSecondaryRoots(context);

        // Before API 24 StorageManager.getStorageVolume(File) does not exist, so every secondary
        // root is returned without telling USB apart from SD.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            for (File root : roots) {
                paths.add(root.getAbsolutePath());
            }
            return paths;
        }

        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        String usbLabel = "USB";
        // Looks up the system's own localized label for USB drives; when the resource is missing,
        // id is 0 and the English "USB" is kept.
        int id = Resources.getSystem().getIdentifier("storage_usb_drive", "string", "android");
        if (id != 0) {
            usbLabel = Resources.getSystem().getString(id);
        }

        for (File root : roots) {
            // getStorageVolume maps the root directory back to its volume; null or primary volumes
            // are skipped.
            StorageVolume volume = sm.getStorageVolume(root);
            if (volume == null || volume.isPrimary()) {
                continue;
            }
            String description = volume.getDescription(context);
            // Volumes are picked by their user-visible description, which must contain either the
            // localized label or the plain "USB".
            if (description != null && (description.contains(usbLabel) || description.contains("USB"))) {
                paths.add(root.getAbsolutePath());
            }
        }
        return paths;
    }

    public static boolean isInternalPath(String path) {
        if (path == null) {
            return false;
        }
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Adding "/" to the prefix keeps a sibling such as "/storage/emulated/0x" from counting as
        // inside "/storage/emulated/0".
        return path.equals(primary) || path.startsWith(primary + "/");
    }

    /**
     * True when path lies on a mounted volume other than primary storage.
     */
    public static boolean isRemovableStoragePath(String path) {
        if (path == null || isInternalPath(path)) {
            return false;
        }
        // The secondary roots are worked out again on every call, so a volume mounted or removed
        // since the last call is reflected.
        List<String> roots = getExternalStoragePaths(HLDS.getAppContext());
        if (roots != null) {
            for (String root : roots) {
                if (path.equals(root) || path.startsWith(root + "/")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isValidPath(String path) {
        return !isEmptyString(path);
    }

    public static boolean isAccessiblePath(String path) {
        if (isEmptyString(path)) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.canRead();
    }

    /**
     * Free bytes of the file system that holds path, 0 on error.
     */
    public static long getAvailableSize(String path) {
        try {
            // StatFs throws for a path that does not exist or cannot be queried, which the catch
            // turns into 0.
            StatFs stat = new StatFs(path);
            return stat.getAvailableBytes();
        } catch (Exception e) {
            HLDS.onError(e);
            return 0;
        }
    }

    /**
     * Document Uri of the root of the volume that holds file, used as the SAF initial location.
     */
    public static Uri getInitialUri(Activity activity, File file) {
        // From API 29 the volume builds its own open-tree intent, and the initial Uri is read out
        // of that intent's extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            StorageManager sm = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
            StorageVolume volume = sm.getStorageVolume(file);
            if (volume != null) {
                Uri uri = volume.createOpenDocumentTreeIntent()
                        .getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
                if (uri != null) {
                    return uri;
                }
            }
        }
        // "/storage/ABCD-1234/DCIM" has the volume id "ABCD-1234".
        String[] parts = file.getAbsolutePath().split("/");
        // "/storage/ABCD-1234/DCIM" splits into "", "storage", "ABCD-1234", "DCIM", so index 2
        // holds the volume id; a path with fewer segments falls back to primary.
        String volumeId = parts.length > 2 ? parts[2] : "primary";
        // On primary storage the third segment is something like "emulated", which is not a volume
        // id, so primary is forced.
        if (isInternalPath(file.getAbsolutePath())) {
            volumeId = "primary";
        }
        // A document id of "<volume>:" with nothing after the colon names the root of that volume
        // in the external storage provider.
        return DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", volumeId + ":");
    }

    /**
     * Content Uri through the app's FileProvider (authority: package name + ".provider").
     */
    public static Uri getUriForFile(Context context, File file) {
        // The provider with this authority must be declared in the manifest, and FileProvider
        // throws IllegalArgumentException for a file outside the paths it is configured to share.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Permissions / system

    public static void checkPermissions(Activity activity) {
        // Below API 23 permissions are granted at install time, so there is nothing to request.
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        ArrayList<String> notGranted = new ArrayList<String>();
        if (!hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            notGranted.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            notGranted.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // Only the missing permissions are asked for, all in one request; nothing is shown when
        // both are already granted.
        if (notGranted.size() > 0) {
            ActivityCompat.requestPermissions(activity,
                    notGranted.toArray(new String[notGranted.size()]),
                    REQUEST_STORAGE_PERMISSION);
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNetworkConnected() {
        Context context = HLDS.getAppContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the active network's capabilities are checked; any network that
            // advertises INTERNET counts, whether or not its access has been validated.
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Battery charge in percent, 0 when unknown.
     */
    public static int getBatteryLevel(Context context) {
        // Registering a null receiver only returns the last sticky battery broadcast; nothing
        // stays registered that would need unregistering.
        Intent status = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (status == null) {
            return 0;
        }
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return 0;
        }
        // Scales the raw level to percent with integer division, e.g. level 45 on scale 50 gives
        // 90.
        return level * 100 / scale;
    }

    public static List<ResolveInfo> queryResolveInfos(PackageManager packageManager, Intent intent) {
        return packageManager.queryIntentActivities(intent, 0);
    }

    /**
     * A new list without the activities whose package name starts with packagePrefix.
     */
    public static List<ResolveInfo> filterPackage(List<ResolveInfo> resolveInfos, String packagePrefix) {
        List<ResolveInfo> filtered = new ArrayList<ResolveInfo>();
        for (ResolveInfo info : resolveInfos) {
            // Entries without activityInfo are kept; the input list is not changed, since matches
            // are skipped while copying into a new list.
            if (info.activityInfo != null && info.activityInfo.packageName.startsWith(packagePrefix)) {
                continue;
            }
            filtered.add(info);
        }
        return filtered;
    }

    public static void reportError(String name) {
        // Only writes a debug log line with the name and its MIME type; nothing is shown to the
        // user or thrown.
        HLDS.logDebug("Utils", "open with external app: " + name + " (" + getMimeType(name) + ")");
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Text

    public static boolean isEmptyString(String s) {
        // Whitespace-only strings count as empty, so "  " is treated like null.
        return s == null || s.trim().length() == 0;
    }

    public static boolean isValidEmail(String s) {
        return !TextUtils.isEmpty(s) && Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Drive identity

    private static boolean startsWithAny(String productId, String[] prefixes) {
        if (productId == null) {
            return false;
        }
        // Product strings read from the drive may be padded with spaces and vary in case, so they
        // are trimmed and upper-cased before prefix matching.
        String product = productId.trim().toUpperCase(Locale.ROOT);
        for (String prefix : prefixes) {
            if (product.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSupportedVendor(String vendorId) {
        // The vendor field is compared after trimming and ignoring case, so padded or lower-case
        // input still matches.
        return vendorId != null && vendorId.trim().equalsIgnoreCase(SUPPORTED_VENDOR);
    }

    public static boolean isSupportedProduct(String productId) {
        return startsWithAny(productId, PRODUCT_PREFIXES);
    }

    public static boolean isSupportedOemProduct(String productId) {
        return startsWithAny(productId, OEM_PRODUCT_PREFIXES);
    }

    public static boolean isSupportedExternalProduct(String productId) {
        return startsWithAny(productId, EXTERNAL_PRODUCT_PREFIXES);
    }

    public static boolean isSupportedPortableProduct(String productId) {
        return startsWithAny(productId, PORTABLE_PRODUCT_PREFIXES);
    }

    public static boolean isKnownProduct(String productId) {
        // A product counts as known when it starts with a prefix from any one of the four
        // families.
        return isSupportedProduct(productId) || isSupportedOemProduct(productId)
                || isSupportedExternalProduct(productId) || isSupportedPortableProduct(productId);
    }

    public static boolean isRecognizedProduct(String productId) {
        // Only checks that some product string is present; it does not look at the prefix tables.
        return !isEmptyString(productId);
    }

    public static boolean isUnsupportedProduct(String productId) {
        // A null or blank productId matches no prefix, so it is reported as unsupported.
        return !isKnownProduct(productId);
    }

    public static boolean isIodataProduct(String productId) {
        // Unlike the prefix checks, this is an exact match after trimming, with case kept as it
        // is.
        return productId != null && IODATA_PRODUCTS.contains(productId.trim());
    }

    public static boolean isUsb4tvProduct(String productId) {
        return productId != null && USB4TV_PRODUCTS.contains(productId.trim());
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Settings / hosts

    /**
     * Base URL of the app's own HTTP stream server (explorer/FileServer) on this device.
     */
    public static String getServerAddress() {
        return "http://127.0.0.1:8081";
    }

    /**
     * The Dropbox app key: the scheme "db-<app key>" that the manifest's AuthActivity declares (string
     * resource dropbox_scheme), without its "db-".
     */
    public static String getDropboxAppKey() {
        Context context = HLDS.getAppContext();
        // Yields null when the app context is not yet set; substring(3) removes the three
        // characters "db-", and throws if the resource is shorter than that.
        return context == null ? null : context.getString(R.string.dropbox_scheme).substring(3);
    }
}
