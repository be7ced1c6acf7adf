/*
 * Stand-in for Android's external storage documents provider (com.android.externalstorage.documents),
 * under Robolectric: not app code. It serves the document trees of volumes, each a folder on this
 * machine; a document id is "<volume>:<path in the volume>" as on a device. Host.documentTree maps a
 * volume and gives the tree Uri the system's folder picker would hand back. It answers the documents
 * contract (document and children queries, files, create and delete calls) as a plain ContentProvider,
 * since Robolectric's ContentResolver queries a provider in the pre-O form DocumentsProvider refuses.
 */
package standin.host;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.ParcelFileDescriptor;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves each document id to a file through the static volumes map: file() splits the id at its
 * first colon and throws FileNotFoundException for a missing colon or an unknown volume, and
 * child() builds the ids of listed or created entries. Queries, openFile and the create and delete
 * calls all go through that lookup. A folder opened with mode "r" gets the read end of a new pipe,
 * which is recorded in openFolders so that ShadowStatVfs can answer for it.
 */
public class LocalDocuments extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    static final Map<String, File> volumes = new ConcurrentHashMap<>();
    private static final String[] DOCUMENT = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    private static File file(String id) throws FileNotFoundException {
        int c = id.indexOf(':');
        File root = c < 0 ? null : volumes.get(id.substring(0, c));
        if (root == null) throw new FileNotFoundException(id);
        return id.length() == c + 1 ? root : new File(root, id.substring(c + 1));
    }

    private static String child(String parentId, String name) {
        return parentId.endsWith(":") ? parentId + name : parentId + "/" + name;
    }

    private static String mime(File f) {
        if (f.isDirectory()) return Document.MIME_TYPE_DIR;
        String name = f.getName(), ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return m != null ? m : "application/octet-stream";
    }

    private static void row(MatrixCursor c, String id, File f) {
        int flags = f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE;
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, mime(f)).add(Document.COLUMN_FLAGS, flags | Document.FLAG_SUPPORTS_DELETE)
                .add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        try {
            java.util.List<String> seg = uri.getPathSegments();
            return "children".equals(seg.get(seg.size() - 1)) ? queryChildDocuments(DocumentsContract.getDocumentId(uri), projection)
                    : queryDocument(DocumentsContract.getDocumentId(uri), projection);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        try {
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            String id = DocumentsContract.getDocumentId(uri);
            Bundle out = new Bundle();
            if ("android:createDocument".equals(method)) {
                String child = createDocument(id, extras.getString(Document.COLUMN_MIME_TYPE), extras.getString(Document.COLUMN_DISPLAY_NAME));
                out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, child));
            } else if ("android:deleteDocument".equals(method)) {
                delete(file(id));
            } else {
                return super.call(method, arg, extras);
            }
            return out;
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Folders opened for reading, by their descriptor (ShadowStatVfs answers fstatvfs on them). */
    static final Map<java.io.FileDescriptor, File> openFolders = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = file(DocumentsContract.getDocumentId(uri));
        if (f.isDirectory() && "r".equals(mode)) {
            // a device opens a folder read-only (O_RDONLY); Robolectric's descriptors are files, so a folder
            // gets a descriptor of its own, which stands for the folder in fstatvfs
            try {
                ParcelFileDescriptor d = ParcelFileDescriptor.createPipe()[0];
                openFolders.put(d.getFileDescriptor(), f);
                return d;
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
        }
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) {
        try {
            return mime(file(DocumentsContract.getDocumentId(uri)));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }

    private Cursor queryDocument(String id, String[] projection) throws FileNotFoundException {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : DOCUMENT);
        File f = file(id);
        if (!f.exists()) throw new FileNotFoundException(id);
        row(c, id, f);
        return c;
    }

    private Cursor queryChildDocuments(String parentId, String[] projection) throws FileNotFoundException {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : DOCUMENT);
        File[] children = file(parentId).listFiles();
        if (children != null) for (File f : children) row(c, child(parentId, f.getName()), f);
        return c;
    }

    private String createDocument(String parentId, String mimeType, String displayName) throws FileNotFoundException {
        File f = new File(file(parentId), displayName);
        try {
            if (!(Document.MIME_TYPE_DIR.equals(mimeType) ? f.mkdir() : f.createNewFile())) throw new FileNotFoundException(f + " exists");
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return child(parentId, displayName);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

}
