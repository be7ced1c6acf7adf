/*
 * Lets the user browse storage volumes, Storage Access Framework document trees, Google Drive and
 * Dropbox, and pick folders or files, with the rules chosen by the caller name passed in the
 * ACTIVITY_FROM argument. onCreateView reads the arguments, picks the starting folder (a null
 * currentPath means the list of storage roots), wires all listeners and calls refreshList.
 * refreshList fills the shared items list through one caller-specific add* helper and notifies
 * FileAdapter. Clicking a cloud root swaps the one list view over to DriveAdapter or
 * DropboxAdapter, which fetch folder contents asynchronously into driveItems or dropboxItems and
 * each keep their own folder stack. The back key and the '..' rows walk upward through this same
 * state, and the OK button hands the result out through SharedHelper posts or the
 * FileEntryCallback before dismissing.
 */
package kr.co.obbelix.udlink.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.services.drive.model.FileList;
import com.squareup.picasso.RequestCreator;

import androidx.documentfile.provider.DocumentFile;

import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.cloud.drive.DriveFile;
import kr.co.obbelix.udlink.cloud.drive.DriveServiceHelper;
import kr.co.obbelix.udlink.dropbox.DbxAuth;
import kr.co.obbelix.udlink.dropbox.DbxFile;
import kr.co.obbelix.udlink.dropbox.DbxMusicListTask;
import kr.co.obbelix.udlink.dropbox.DbxPicassoHolder;
import kr.co.obbelix.udlink.dropbox.DbxPicassoRequestHandler;
import kr.co.obbelix.udlink.dropbox.DbxUserClient;
import kr.co.obbelix.udlink.lookup.AlbumDatabase;
import kr.co.obbelix.udlink.media.BrowseEntry;
import kr.co.obbelix.udlink.media.DocumentWrapper;
import kr.co.obbelix.udlink.media.Label;
import kr.co.obbelix.udlink.media.MediaFile;
import kr.co.obbelix.udlink.util.FileEntry;
import kr.co.obbelix.udlink.util.FileEntryCallback;
import kr.co.obbelix.udlink.util.SharedHelper;
import kr.co.obbelix.udlink.util.StorageAccessUtils;
import kr.co.obbelix.udlink.util.ThumbnailTask;
import kr.co.obbelix.udlink.util.Utils;
import kr.co.obbelix.udlink.util.VoidCallback;

/**
 * The three adapters read the fragment's own lists: FileAdapter uses items, DriveAdapter uses
 * driveItems and DropboxAdapter uses dropboxItems. Whichever adapter is attached to listView
 * decides which list the OK, select-all and sort buttons and the back key act on.
 */
public class FileSelectFragment extends androidx.fragment.app.DialogFragment {

    /**
     * The single list view for all modes. Its adapter and click listeners are swapped together,
     * and the other handlers test getAdapter() with instanceof to learn which mode is active.
     */
    private AbsListView listView;
    private FileAdapter fileAdapter;
    private DriveAdapter driveAdapter;
    private DropboxAdapter dropboxAdapter;

    /**
     * Set through setCallback. The local ExplorerBaseFragment branch of the OK button checks it
     * for null before calling it.
     */
    private FileEntryCallback callback = null;

    View rootView;

    /**
     * Compared by exact string equality all through the class to choose the listing rules, the
     * title, checkbox visibility and what OK delivers. The empty default matches none of the named
     * callers.
     */
    String activityFrom = ""; // 어디에서 열었는가?
    /**
     * Absolute path of the local folder being shown, or a tree URI string after loadDocumentTree.
     * Null means the roots list, and refreshList tests that case first.
     */
    String currentPath = null;
    /**
     * Volume path whose access request is in flight. The activity-result listener saves the
     * granted tree URI under this key, and enterDocument looks the URI up with it.
     */
    String pendingPath;
    /**
     * Extra volume paths, listed after primary external storage in the roots list and treated as
     * volume tops by refreshList. Stays null when no caller name was passed.
     */
    List<String> storageRoots = null;
    /**
     * Document-tree folder being shown. When it is non-null, the OK button delivers it instead of
     * currentPath.
     */
    DocumentFile currentDocument = null;

    /**
     * Rows for FileAdapter. refreshList and enterDocument add a '..' row first, and the back key
     * reads items.get(0) expecting to find it there.
     */
    ArrayList<BrowseEntry> items;
    /**
     * Filled only by the OK button in BurnerFragment mode, from the selected audio entries.
     */
    ArrayList<MediaFile> selectedTracks;

    /**
     * Row passed to setSelectionFromTop in onCreateView. Several add* helpers overwrite it when a
     * listed entry matches the current folder.
     */
    int scrollPosition = 0;

    /**
     * True while the roots list is shown. The main click listener looks for volume and cloud roots
     * only in this state, and the back key then closes the dialog. Drive and Dropbox getView set
     * it to false.
     */
    boolean atRoots;

    /**
     * Applies the results carried by ThumbnailTask messages. The task's width field holds the list
     * position, and a result is applied only while that row is still visible, so a row that was
     * recycled for another entry keeps its own image.
     */
    class ThumbnailHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Hides the overlay view and sets the bitmap into the row image. A null bitmap
                // leaves the image as it was.
                case 502:
                    ThumbnailTask taskSmall = (ThumbnailTask) msg.obj;
                    int posSmall = taskSmall.width;
                    if (listView.getFirstVisiblePosition() <= posSmall &&
                            posSmall <= listView.getLastVisiblePosition()) {

                        taskSmall.thumbView.clearAnimation();
                        taskSmall.thumbView.setVisibility(View.INVISIBLE);

                        if (taskSmall.bitmap != null) {
                            taskSmall.imageView.setImageBitmap(taskSmall.bitmap);
                        }
                    }
                    break;

                // Like 502, but a loaded bitmap also puts the play icon on the overlay and sets
                // the entry's checked flag. FileAdapter.getView reads that flag on a later bind to
                // show the overlay again. A null bitmap clears the flag.
                case 501:
                    ThumbnailTask taskLarge = (ThumbnailTask) msg.obj;
                    int posLarge = taskLarge.width;
                    if (listView.getFirstVisiblePosition() <= posLarge &&
                            posLarge <= listView.getLastVisiblePosition()) {

                        taskLarge.thumbView.clearAnimation();
                        taskLarge.thumbView.setVisibility(View.INVISIBLE);
                        if (taskLarge.bitmap != null) {
                            taskLarge.thumbView.setImageResource(android.R.drawable.ic_media_play);
                            taskLarge.thumbView.setVisibility(View.VISIBLE);
                            taskLarge.imageView.setImageBitmap(taskLarge.bitmap);
                            items.get(posLarge).checked = true;
                        } else {
                            items.get(posLarge).checked = false;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Fragments need a public no-argument constructor so the system can re-create them; arguments
     * are supplied through newInstance or newInstanceFrom instead.
     */
    public FileSelectFragment() {
        // the handler is created but not kept
        new ThumbnailHandler();
        atRoots = false;
    } // end of FileSelectFragment

    /**
     * Builds the roots list: primary external storage, then each storageRoots path, then Google
     * Drive and Dropbox rows for RipperFragment and ExplorerBaseFragment. Cloud rows carry the
     * path 'root' and the click listener recognises them by name. The caller is responsible for
     * notifying the adapter.
     */
    private void populateRoots() {
        atRoots = true;

        items.clear();
        // Primary storage is always at position 0, which the labels built in FileAdapter.getView
        // before Android 7 rely on.
        items.add(new BrowseEntry(Environment.getExternalStorageDirectory().getName(),
                Environment.getExternalStorageDirectory().toString()));

        if (storageRoots != null) {
            for (String path : storageRoots) {
                items.add(new BrowseEntry(new File(path).getName(), path));
            }
        }

        if (activityFrom.equals("RipperFragment")
                || activityFrom.equals("ExplorerBaseFragment")) {

            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getActivity());

            // Google Drive is offered only when GoogleSignIn already has a last signed-in account;
            // no sign-in happens here.
            if (account != null) {
                items.add(new BrowseEntry("Google Drive", "root"));
            }

            // Dropbox is offered only when the host is a ContainerActivity and DbxAuth holds a
            // user id; DropboxAdapter's loading dialog is built on that activity.
            if (activity != null && DbxAuth.getUserId() != null) {
                items.add(new BrowseEntry("Dropbox", "root"));
            }
        }
    } // end of populateRoots

    /**
     * Stores the caller name together with a previous path. onCreateView reads 'path' only for
     * RipperFragment when no Google account is signed in, and then drops its last character.
     */
    public static FileSelectFragment newInstance(String activityName, String oldPath) {

        FileSelectFragment fragment = new FileSelectFragment();

        Bundle argument = new Bundle();
        argument.putString("ACTIVITY_FROM", activityName);
        argument.putString("path", oldPath);

        fragment.setArguments(argument);

        return fragment;
    } // end of newInstance

    /**
     * Builds a MediaFile for a document URI. The artist falls back to an unknown-artist string.
     * The duration from Utils.getDuration is divided by 1000 with truncation, so 185400 becomes
     * 185.
     */
    private MediaFile buildTrack(DocumentFile document) {

        Uri uri = document.getUri();

        // lastIndexOf returns -1 when there is no dot and 0 for a leading dot. The index > 0 test
        // sends both cases to the unknown-track title, so 'Song.mp3' gives 'Song' and '.mp3' gives
        // the fallback.
        int index = document.getName().lastIndexOf(".");

        String title = null;

        if (index > 0) {
            title = document.getName().substring(0, index);
        } else {
            title = HLDS.getStringById(R.string.dialog_burner_unknown_track);
        }

        String artist = Utils.getAudioUriArtist(uri);

        if (artist == null) {
            artist = HLDS.getStringById(R.string.player_unknown_artist);
        }

        long duration = Utils.getDuration(uri);

        MediaFile track = new MediaFile(title, artist, duration / 1000, document.getUri().toString(), 0);

        return track;
    } // end of buildTrack

    /**
     * Opens the top of a tree URI as soon as one is available, enables OK and stores the URI
     * string in currentPath. Unlike enterDocument, its '..' row has no document and no path, so
     * clicking it returns to the roots list.
     */
    private void loadDocumentTree(Uri uri) {

        atRoots = false;

        if (okButton != null) {
            okButton.setEnabled(true);
        }

        // fromTreeUri may return null. In that case items and currentPath keep their previous
        // contents and nothing is refreshed.
        currentDocument = DocumentFile.fromTreeUri(getActivity(), uri);

        if (currentDocument != null) {

            currentPath = uri.toString();

            DocumentFile[] children = currentDocument.listFiles();

            // currentPath has already been replaced at this point, but the old rows stay visible
            // because the method returns before clearing items.
            if (children == null) {
                return;
            }

            items.clear();
            items.add(new BrowseEntry(".."));

            for (DocumentFile child : children) {
                items.add(new BrowseEntry(child.getName(), child));
            }

            BrowseEntry.sortEntries(items, sortOrder);

            fileAdapter.notifyDataSetChanged();
        }
    } // end of loadDocumentTree

    /**
     * AlbumCreateDialog listing: visible subfolders first, then the files whose type code is 502,
     * both in raw listFiles order with no sorting. The hidden-name test covers folders only.
     */
    private void addFoldersAndImages(File currentFolder) {
        File[] files = currentFolder.listFiles();

        if (files == null) {
            return;
        }

        for (File file : files) {
            if (!file.isDirectory()) {
                continue;
            }

            if(file.getName().substring(0, 1).equals(".")) {
                continue;
            }

            BrowseEntry entry = new BrowseEntry(file.getName(), file.getAbsolutePath());
            items.add(entry);
        }

        for (File file : files) {
            // 502: image file
            if (Utils.getFileType(file.getName()) != 502) {
                continue;
            }

            BrowseEntry entry = new BrowseEntry(file.getName(), file.getAbsolutePath());
            items.add(entry);
        }
    } // end of addFoldersAndImages

    /**
     * Sorts the array in place and returns it. Directories come before files; within each group,
     * names not starting with '.' come before hidden ones; ties go to the full path compared
     * ignoring case. Sibling folder 'a', folder '.git' and files 'B.txt' and 'c.mp3' come out in
     * that same order. Null input returns null.
     */
    private File[] sortFiles(File[] files) {
        if (files == null) {
            return null;
        }

        Arrays.sort(files, new Comparator() {
            public int compare(Object o1, Object o2) {

                File f1 = (File) o1;
                File f2 = (File) o2;

                if (f1.isDirectory() && !f2.isDirectory()) {
                    return -1;
                }

                if (!f1.isDirectory() && f2.isDirectory()) {
                    return 1;
                }

                String n1 = f1.getName().substring(0, 1);
                String n2 = f2.getName().substring(0, 1);

                if (n1.equals(".") && !n2.equals(".")) {
                    return 1;
                }

                if (!n1.equals(".") && n2.equals(".")) {
                    return -1;
                }

                // Comparing full paths rather than bare names gives the same order for siblings,
                // because they share the parent prefix.
                return f1.toString().compareToIgnoreCase(f2.toString());
            }
        });

        return files;
    } // end of sortFiles

    /**
     * Finds title, artist and whole-second duration for a path. It first looks for the path in the
     * _data column of MediaStore's external audio table; when no row matches, it reads the file's
     * own tags. It returns null for a null path or when the tag reading throws, for example when
     * the duration tag is missing and Long.parseLong gets null.
     */
    private MediaFile loadTrack(String path) {

        if (path == null) {
            return null;
        }

        Uri uri = MediaStore.Audio.Media.getContentUri("external");
        String[] projection = {MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA};

        Cursor cursor = getActivity().getContentResolver().query(uri, projection, "_data LIKE ?", new String[]{path}, null);

        String title;
        String artist;
        long durationMilliSeconds;

        // No MediaStore row for this path, so MediaMetadataRetriever reads the tags straight from
        // the file.
        if (cursor.getCount() == 0) {

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);

                // The title is taken from the album tag in this branch, and from the file name
                // only when that tag is absent.
                title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                if (title == null) {
                    int start = path.lastIndexOf("/");
                    int end = path.lastIndexOf(".");
                    // For '/music/Song.flac', start is 6 and end is 11, giving 'Song'. With no dot
                    // in the path, substring throws and the catch returns null.
                    title = path.substring(start + 1, end);
                }
                if (artist == null) {
                    artist = getString(R.string.player_unknown_artist);
                }
                durationMilliSeconds = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

            } catch (Exception e) {

                // The error is reported, the cursor is closed here because the return skips the
                // close further down, and the finally block still releases the retriever.
                HLDS.onError(e);
                cursor.close();
                return null;
            } finally {
                // Errors thrown by release are ignored so that they cannot replace the result or
                // the error that was already handled.
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }

        } else {

            // When several rows match, only the first is read.
            cursor.moveToFirst();

            title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            durationMilliSeconds = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
        }

        cursor.close();

        MediaFile track = new MediaFile(title, artist, durationMilliSeconds / 1000, path, 0);

        return track;
    } // end of loadTrack

    /**
     * BurnerFragment listing for document trees. It keeps every visible folder and every visible
     * file whose name ends with one of the suffixes, then sorts all of items, '..' included, by
     * sortOrder. The match is case-sensitive, so 'Track.MP3' is left out.
     */
    private void addAudioDocuments(DocumentFile documentFile) {

        DocumentFile[] children = documentFile.listFiles();

        String[] suffixes = {".wav", ".m4a", ".flac", ".ogg", ".aac", ".mid", "mp3"};

        if (children != null) {

            for (DocumentFile child : children) {

                if (child.getName().startsWith(".")) {
                    continue;
                }

                if (!child.isDirectory()) {
                    boolean found = false;

                    for (String suffix : suffixes) {
                        if (child.getName().endsWith(suffix)) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        continue;
                    }

                    items.add(new BrowseEntry(child.getName(), child));
                } else {
                    items.add(new BrowseEntry(child.getName(), child));
                }
            }
        }

        BrowseEntry.sortEntries(items, sortOrder);
    } // end of addAudioDocuments

    /**
     * BurnerFragment listing for plain folders. Visible subfolders are appended first, then
     * visible files with an audio suffix, each group ordered by sortFiles rather than sortOrder.
     * The two separate listFiles passes are what keep folders ahead of files.
     */
    private void addDirectoriesAndAudio(final File currentFolder) {
        File[] sorteddirs = sortFiles(currentFolder.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (new File(dir, name).isDirectory()) {
                    return true;
                } else {
                    return false;
                }
            }
        }));

        int index;

        if (sorteddirs != null) {
            for (index = 0; index < sorteddirs.length; index++) {

                if(sorteddirs[index].getName().substring(0, 1).equals(".")) {
                    continue;
                }

                items.add(new BrowseEntry(sorteddirs[index].getName(), sorteddirs[index].getAbsolutePath()));
            }
        }

        // The filter is case-sensitive: 'a.wav' passes and 'a.WAV' does not.
        File[] sortedfiles = sortFiles(currentFolder.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                String[] suffixes = {".wav", ".m4a", ".flac", ".ogg", ".aac", ".mid", "mp3"};

                for (String suffix : suffixes) {
                    if (name.endsWith(suffix)) {
                        return true;
                    }
                }

                return false;
            }
        }));

        if (sortedfiles != null) {
            for (index = 0; index < sortedfiles.length; index++) {
                if (sortedfiles[index].isFile()) {
                }

                if(sortedfiles[index].getName().substring(0, 1).equals(".")) {
                    continue;
                }
                items.add(new BrowseEntry(sortedfiles[index].getName(), sortedfiles[index].getAbsolutePath()));
            }
        }
    } // end of addDirectoriesAndAudio

    /**
     * Same as newInstance without the 'path' argument. Callers that reach the RipperFragment
     * branch of onCreateView with no signed-in Google account read that argument, so they need
     * newInstance.
     */
    public static FileSelectFragment newInstanceFrom(String activityFrom) {

        FileSelectFragment fragment = new FileSelectFragment();

        Bundle argument = new Bundle();
        argument.putString("ACTIVITY_FROM", activityFrom);

        fragment.setArguments(argument);

        return fragment;
    } // end of newInstanceFrom

    /**
     * BurnerDataBackupFragment listing for document trees: every child, hidden ones included,
     * followed by a sort of items by sortOrder. scrollPosition takes the listFiles index of the
     * child whose URI equals currentDocument's.
     */
    private void addDocuments(DocumentFile documetnFile) {

        DocumentFile[] children = documetnFile.listFiles();

        if (children == null) {
            return;
        }

        int i = 0;

        for (DocumentFile child : children) {

            BrowseEntry item = new BrowseEntry(child.getName(), child);
            items.add(item);

            if (currentDocument != null &&
                    child.getUri().toString().equals(currentDocument.getUri().toString())) {
                scrollPosition = i;
            }
            i++;
        }

        BrowseEntry.sortEntries(items, sortOrder);
    } // end of addDocuments

    /**
     * BurnerDataBackupFragment listing for plain folders: every entry in sortFiles order, hidden
     * ones included. scrollPosition takes the sorted index of an entry whose bare name equals
     * currentPath.
     */
    private void addFiles(File currentFolder) {

        int index;
        File[] files = sortFiles(currentFolder.listFiles());

        if (files == null) {
            return;
        }

        for (index = 0; index < files.length; index++) {
            File listitem = files[index];
            BrowseEntry entry = new BrowseEntry(listitem.getName(), listitem.getAbsolutePath());
            items.add(entry);

            if (listitem.getName().equals(currentPath)) {
                scrollPosition = index;
            }
        }
    } // end of addFiles

    /**
     * ExplorerBaseFragment listing for document trees: all children, unfiltered. enterDocument
     * sorts the result afterwards. A null listing adds nothing.
     */
    private void addAllDocuments(DocumentFile documentFile) {

        DocumentFile[] children = documentFile.listFiles();

        if (children != null) {
            for (DocumentFile child : children) {
                items.add(new BrowseEntry(child.getName(), child));
            }
        }
    } // end of addAllDocuments

    /**
     * ExplorerBaseFragment listing for plain folders: every non-hidden entry in sortFiles order.
     * The stored scrollPosition is the index in the sorted array, and that index also counts the
     * hidden entries that were skipped.
     */
    private void addVisibleFiles(File currentFolder) {

        int index;
        File[] files = sortFiles(currentFolder.listFiles());

        if (files == null) {
            return;
        }

        for (index = 0; index < files.length; index++) {
            File listitem = files[index];

            if (listitem.getName().substring(0, 1).equals(".")) {
                continue;
            }
            BrowseEntry entry = new BrowseEntry(listitem.getName(), listitem.getAbsolutePath());
            items.add(entry);

            if (listitem.getName().equals(currentPath)) {
                scrollPosition = index;
            }
        }
    } // end of addVisibleFiles

    /**
     * Shows the children of a document-tree folder. The folder is treated as the root when it
     * equals the tree URI saved for pendingPath, or when none is saved. The root's ".." carries no
     * document, so it leads back to the roots list. Deeper folders get a ".." holding
     * document.getParentFile(), which both the click and the back key re-enter.
     */
    private void enterDocument(DocumentFile document) {

        currentDocument = document;
        boolean isRoot;

        // With nothing saved for pendingPath, every folder opened this way counts as the root, so
        // its '..' always goes back to the roots list.
        String savedPath = StorageAccessUtils.getSavedTreeUri(getActivity(), pendingPath);

        if (savedPath != null) {
            isRoot = savedPath.equals(document.getUri().toString());
        } else {
            isRoot = true;
        }

        items.clear();

        if (isRoot) {
            items.add(new BrowseEntry(".."));
        } else {
            items.add(new BrowseEntry("..", document.getParentFile()));
        }

        // Folders only for RipperFragment, folders and audio for BurnerFragment, and all children
        // for the other two callers. Any other caller, AlbumCreateDialog included, sees just the
        // '..' row.
        if (activityFrom.equals("RipperFragment")) {
            addDocumentDirectories(document);
        } else if (activityFrom.equals("BurnerFragment")) {
            addAudioDocuments(document);
        } else if (activityFrom.equals("BurnerDataBackupFragment")) {
            addDocuments(document);
        } else if (activityFrom.equals("ExplorerBaseFragment")) {
            addAllDocuments(document);
        }

        // Runs after every helper; it orders the listings from addDocumentDirectories and
        // addAllDocuments, which do not sort themselves.
        BrowseEntry.sortEntries(items, sortOrder);

        fileAdapter.notifyDataSetChanged();
    } // end of enterDocument

    /**
     * RipperFragment listing for plain folders: non-hidden subfolders only, in sortFiles order, so
     * that caller only ever sees directories. scrollPosition uses the sorted index of a name equal
     * to currentPath.
     */
    private void addVisibleDirectories(File currentFolder) {
        int index;

        File[] files = sortFiles(currentFolder.listFiles());

        if (files == null) {
            return;
        }

        for (index = 0; index < files.length; index++) {
            File file = files[index];

            if (!file.isDirectory()) {
                continue;
            }

            if (file.getName().substring(0, 1).equals(".")) {
                continue;
            }

            BrowseEntry entry = new BrowseEntry(file.getName(), file.getAbsolutePath());
            items.add(entry);

            if (file.getName().equals(currentPath)) {
                scrollPosition = index;
            }
        }
    } // end of addVisibleDirectories

    /**
     * Document-tree version of addVisibleDirectories: non-hidden child folders in listFiles order,
     * left for enterDocument to sort. scrollPosition takes the index of the child whose URI
     * matches currentDocument.
     */
    private void addDocumentDirectories(DocumentFile documentFile) {
        DocumentFile[] children = documentFile.listFiles();

        int i;
        if (children != null) {
            for (i = 0; i < children.length; i++) {

                DocumentFile child = children[i];
                if (!child.isDirectory()) {
                    continue;
                }

                if (child.getName().startsWith(".")) {
                    continue;
                }

                items.add(new BrowseEntry(child.getName(), child));

                if (currentDocument != null && child.getUri().toString().equals(currentDocument.getUri().toString())) {
                    scrollPosition = i;
                }
            }
        }
    } // end of addDocumentDirectories

    /**
     * Rebuilds items from currentPath. A null path shows the roots with OK disabled, because no
     * folder has been chosen. Otherwise it adds a '..' row and hands off to the caller-specific
     * helper. The adapter is notified in both cases.
     */
    private void refreshList() {

        items.clear();

        if (currentPath == null) {
            if (okButton != null) {
                okButton.setEnabled(false);
            }
            populateRoots();
        } else {

            if (okButton != null) {
                okButton.setEnabled(true);
            }

            atRoots = false;
            boolean atRoot = false;
            File currentFolder = new File(currentPath);

            if (!currentFolder.exists()) {
                // Creates the folder and any missing parents so the listing starts from a real
                // directory, for example the default directory set in onCreateView on first use.
                currentFolder.mkdirs();
            }

            // A volume top is the primary storage path or any storageRoots entry, matched as exact
            // strings, so 'x/' and 'x' count as different paths.
            if (currentPath.equals(Environment.getExternalStorageDirectory().toString())) {
                atRoot = true;
            } else if (storageRoots != null) {
                for (String path : storageRoots) {
                    if (currentPath.equals(path)) {
                        atRoot = true;
                    }
                }
            }

            if (atRoot) {
                // At a volume top the '..' row has no path, so both a click and the back key lead
                // to the roots list.
                items.add(new BrowseEntry(".."));
            } else {
                // The parent's absolute path lets a click or the back key load it through
                // refreshList.
                items.add(new BrowseEntry("..", currentFolder.getParentFile().getAbsolutePath()));
            }

            if (activityFrom.equals("RipperFragment")) {
                addVisibleDirectories(currentFolder);
            } else if (activityFrom.equals("ExplorerBaseFragment")) {
                addVisibleFiles(currentFolder);
            } else if (activityFrom.equals("BurnerFragment")) {
                addDirectoriesAndAudio(currentFolder);
            } else if (activityFrom.equals("AlbumCreateDialog")) {
                addFoldersAndImages(currentFolder);
            } else if (activityFrom.equals("BurnerDataBackupFragment")) {
                addFiles(currentFolder);
            }
        }

        fileAdapter.notifyDataSetChanged();
    } // refreshList

    /**
     * Removes the result listener that onCreateView added, so the host stops calling into this
     * fragment once it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (activityResultListener != null && activity != null) {
            activity.removeListener(activityResultListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Pairs with Utils.updateSystemUi in dismiss.
        Utils.updateSystemUi(getActivity());

        try {
            // The cast fails when the host is not a ContainerActivity. A null activity hides
            // Dropbox, skips the sizing in onStart and skips the dismiss notification in dismiss.
            activity = (ContainerActivity) getActivity();
        } catch (Exception e) {
            activity = null;
        }

        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_file_select_list, container, false);

        View topback = rootView.findViewById(R.id.btnFileSelectBack);
        if (topback != null) {
            topback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   dismiss();
                }
            });
        }

        // A transparent window background lets the layout's own background show through. The
        // no-title feature is also requested in onCreateDialog.
        if (getDialog() != null && getDialog().getWindow() != null){
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Both factory methods set arguments, so getArguments is expected to be non-null. Storage
        // roots are loaded only when a caller name is present.
        if (getArguments().containsKey("ACTIVITY_FROM")) {
            activityFrom = getArguments().getString("ACTIVITY_FROM");
            storageRoots = Utils.getExternalStoragePaths(getActivity());
        }

        View btnScrollUp = rootView.findViewById(R.id.btnScrollTop);
        if (btnScrollUp != null) {
            btnScrollUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listView.smoothScrollToPosition(0);
                }
            });
        }

        // Picks the starting folder. ExplorerBaseFragment and BurnerFragment start at the roots
        // whenever storageRoots is non-null (even if empty) or a Google account is signed in, and
        // otherwise at primary storage. RipperFragment starts at the roots when signed in, and
        // otherwise at the passed path if Utils.isAccessiblePath accepts it. Every other caller
        // starts at the default directory under primary storage.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getActivity());
        if (activityFrom.equals("ExplorerBaseFragment") || activityFrom.equals("BurnerFragment")) {
            if (storageRoots != null || account != null) {
                currentPath = null;
            } else {
                currentPath = Environment.getExternalStorageDirectory().toString();
            }
        } else if (activityFrom.equals("RipperFragment")) {
            if (account != null) {
                HLDS.logDebug("FileSelectionFragment", activityFrom + " " + account.toString());
                currentPath = null;
            } else {

                String bundlePath = getArguments().getString("path");
                // Drops the final character, so '/storage/emulated/0/Music/' becomes
                // '/storage/emulated/0/Music'. This matches the trailing '/' that OK adds when it
                // posts a path.
                String path = bundlePath.substring(0, bundlePath.length() - 1);

                if (!Utils.isAccessiblePath(path)) {
                    currentPath = null;
                } else {
                    currentPath = path;
                }
            }
        } else {
            currentPath = Environment.getExternalStorageDirectory() + getString(R.string.default_directory);
        }

        TextView tvFileSelect = (TextView) rootView.findViewById(R.id.tvTitleSelect);
        if (activityFrom.equals("ExplorerBaseFragment") || activityFrom.equals("RipperFragment")) {
            tvFileSelect.setText(R.string.directory_select);
        } else{
            tvFileSelect.setText(R.string.file_select);
        }

        // Created after the starting folder is chosen and before refreshList fills items. The
        // adapters hold no copies; they read these fields directly.
        items = new ArrayList<>();
        selectedTracks = new ArrayList<>();
        fileAdapter = new FileAdapter();
        driveAdapter = new DriveAdapter();
        dropboxAdapter = new DropboxAdapter();

        listView = (AbsListView) rootView.findViewById(R.id.myExplorerListView);
        listView.setAdapter(fileAdapter);
        listView.setFastScrollEnabled(true);
        // Applied before refreshList runs, so it uses whatever value an earlier listing of this
        // instance left behind.
        listView.setSelectionFromTop(scrollPosition, 0);

        // A long press toggles selection on any local row, folders and '..' included, without
        // navigating.
        mainItemLongClickListener = new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapter, View view, int pos, long arg3) {

                BrowseEntry selected = (BrowseEntry) items.get(pos);
                selected.toggleSelected();
                fileAdapter.notifyDataSetChanged();
                return true;
            }
        };

        driveItemLongClickListener = new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapter, View view, int pos, long arg3) {

                DriveFile selected = (DriveFile) driveAdapter.getItem(pos);
                selected.toggleSelected();
                driveAdapter.notifyDataSetChanged();
                return true;
            }
        };

        // In Drive mode, a '..' row leaves the folder it holds, a folder row enters it, and a file
        // row toggles selection. Rows without a Drive file are ignored. OK stays enabled only when
        // folderStack holds more than the null root entry, that is, below the Drive root.
        driveItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int pos, long arg3) {

                DriveFile item = (DriveFile) driveAdapter.getItem(pos);

                if (item.getDriveFile() != null) {
                    if (item.name.equals("..")) {
                        driveAdapter.exitFolder(item.getDriveFile());
                    } else if (item.isDirectory) {
                        driveAdapter.enterFolder(item.getDriveFile());
                    } else {
                        item.toggleSelected();
                        driveAdapter.notifyDataSetChanged();
                    }
                }

                if (okButton != null) {
                    okButton.setEnabled(driveAdapter.folderStack.size() > 1);
                }
            }
        };

        dropboxItemLongClickListener = new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapter, View view, int pos, long arg3) {

                DbxFile selected = (DbxFile) dropboxItems.get(pos);
                selected.toggleSelected();
                dropboxAdapter.notifyDataSetChanged();
                return true;
            }
        };

        // Same rules as the Drive listener. '..' and folder rows are cast to FolderMetadata, and
        // the '..' row holds the folder being shown, which exitFolder removes from the stack.
        dropboxItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int pos, long arg3) {

                DbxFile item = (DbxFile) dropboxItems.get(pos);

                if (item.getItem() != null) {
                    if (item.name.equals("..")) {
                        FolderMetadata data = (FolderMetadata) item.getItem();
                        dropboxAdapter.exitFolder(data);
                    } else if (item.isDirectory) {
                        FolderMetadata data = (FolderMetadata) item.getItem();
                        dropboxAdapter.enterFolder(data);
                    } else {
                        item.toggleSelected();
                        dropboxAdapter.notifyDataSetChanged();
                    }
                }

                if (okButton != null) {
                    okButton.setEnabled(dropboxAdapter.folderStack.size() > 1);
                }
            }
        };

        // Local-mode click. At the roots list, a cloud row swaps in its adapter and listeners and
        // loads that cloud's root, and a volume may first ask for Storage Access Framework access
        // depending on the platform level. After that check, the row type decides what happens: a
        // row without path or document returns to the roots, a document folder is entered, a
        // document file toggles, a local folder becomes currentPath, and a local file is either
        // posted (AlbumCreateDialog) or toggled.
        mainItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int pos, long arg3) {

                BrowseEntry entry = (BrowseEntry) items.get(pos);
                if (atRoots) {
                    if (entry.path != null && Utils.isValidPath(entry.path)) {
                        if (entry.name.equals("Google Drive")) {
                            listView.setAdapter(driveAdapter);
                            listView.setOnItemClickListener(driveItemClickListener);
                            listView.setOnItemLongClickListener(driveItemLongClickListener);
                            driveAdapter.enterFolder(null);
                            return;
                        } else if (entry.name.equals("Dropbox")) {
                            listView.setAdapter(dropboxAdapter);
                            listView.setOnItemClickListener(dropboxItemClickListener);
                            listView.setOnItemLongClickListener(dropboxItemLongClickListener);
                            dropboxAdapter.enterFolder(null);
                            return;
                        }

                        // Handed to the access request. On completion it returns to the roots
                        // list. This local variable shadows the fragment's callback field.
                        VoidCallback callback = new VoidCallback() {
                            @Override
                            public void onComplete() {
                                currentPath = null;
                                refreshList();
                            }
                        };

                        // On Android 10, every valid volume goes through requestTreeAccess. A
                        // returned URI is opened at once; either way the click ends here. A result
                        // that arrives later is handled by the listener registered below under
                        // request code 5001.
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                            if (entry.path != null && Utils.isValidPath(entry.path)) {
                                pendingPath = entry.path;
                                Uri uri = StorageAccessUtils.requestTreeAccess(getActivity(), entry.path, 5001, callback);
                                if (uri != null) {
                                    loadDocumentTree(uri);
                                }
                                return;
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            if (entry.path != null && getActivity() != null && StorageAccessUtils.isVolumeMissing(getActivity(), entry.name)) {
                                pendingPath = entry.path;
                                Uri uri = StorageAccessUtils.requestTreeAccess(getActivity(), entry.path, 5001, callback);
                                if (uri != null) {
                                    loadDocumentTree(uri);
                                }
                                return;
                            }
                        } else if (StorageAccessUtils.hasSavedAccess(getActivity(), entry.path)) {
                            pendingPath = entry.path;
                            StorageAccessUtils.requestVolumeAccess(getActivity(), new File(entry.path), 5001, callback);
                        }
                    }
                }

                // A '..' row at a volume top or a tree top carries neither path nor document, so
                // it leads back to the roots list.
                if (entry.path == null && entry.document == null) {
                    currentPath = null;
                    refreshList();
                } else if (entry.document != null) {
                    if (!entry.document.canRead()) {
                        // The dialog's button returns to the roots list, because a folder that
                        // cannot be read cannot be listed.
                        CommonMsgDialog dialog = new CommonMsgDialog(getActivity(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                currentPath = null;
                                refreshList();
                            }
                        });
                        dialog.setDialogTitle(HLDS.getStringById(R.string.dialog_explorer_reading_files));
                        dialog.setMessage(HLDS.getStringById(R.string.unknown_error));
                        dialog.show();
                        return;
                    } else if (entry.document.isDirectory()) {
                        enterDocument(entry.document);
                    } else {
                        entry.toggleSelected();
                        fileAdapter.notifyDataSetChanged();
                    }
                } else if (new File(entry.path).isDirectory()) {
                    currentPath = entry.path;
                    refreshList();
                } else {
                    // Picking a file finishes AlbumCreateDialog's flow: the path is posted wrapped
                    // in a Label through SharedHelper, and the dialog closes without OK.
                    if (activityFrom.equals("AlbumCreateDialog")) {
                        String addFile = currentPath + "/";

                        Label path = new Label(entry.path);
                        SharedHelper.getInstance().post(path);

                        dismiss();
                    } else {
                        entry.toggleSelected();
                        fileAdapter.notifyDataSetChanged();
                    }
                }
            }
        };

        listView.setOnItemClickListener(mainItemClickListener);
        listView.setOnItemLongClickListener(mainItemLongClickListener);

        LinearLayout okLayout = (LinearLayout) rootView.findViewById(R.id.layoutOkButton);

        // OK dispatches by caller. BurnerDataBackupFragment receives the whole items list and
        // checks the selections itself. BurnerFragment gets its selected tracks written to
        // AlbumDatabase and then a posted true. The remaining callers receive the current folder
        // from Drive, Dropbox, a document tree or a plain path. The dialog closes in every case.
        okButton = rootView.findViewById(R.id.btnOK);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activityFrom.equals("BurnerDataBackupFragment")) {
                    SharedHelper.getInstance().post(items);
                } else if (activityFrom.equals("BurnerFragment")) {

                    // Only selected files count; folders and '..' rows are skipped. Document rows
                    // become tracks through buildTrack and plain files through loadTrack, whose
                    // null results are left out.
                    for (int i = 0; i < items.size(); i++) {

                        BrowseEntry entry = items.get(i);

                        if (!entry.selected) {
                            continue;
                        } else if (entry.document != null) {
                            if (!entry.document.isFile()) {
                                continue;
                            } else if (buildTrack(entry.document) != null) {
                                selectedTracks.add(buildTrack(entry.document));
                            }
                        } else {
                            String path = entry.path;
                            File file = new File(path);

                            if (!file.isFile()) {
                                continue;
                            } else {
                                MediaFile track = loadTrack(path);

                                if (track != null) {
                                    selectedTracks.add(track);
                                }
                            }
                        }
                    }

                    // The tracks themselves go to AlbumDatabase; the post that follows carries
                    // only the value true.
                    AlbumDatabase.getInstance(getActivity()).
                            saveTemporaryTracks(selectedTracks);

                    SharedHelper.getInstance().post(Boolean.valueOf(true));
                } else {

                    if (listView.getAdapter() instanceof DriveAdapter) {
                        FileEntry fileEntry;

                        // The current Drive folder is read from the '..' row, which holds the
                        // folder being shown. At the Drive root there is no such row, so nothing
                        // is delivered.
                        if (driveItems.size() > 0 && driveItems.get(0).name.equals("..")) {
                            fileEntry = new FileEntry();
                            fileEntry.setDriveFile(((DriveFile) driveItems.get(0)).getDriveFile());
                            callback.onFileEntry(fileEntry);
                        }
                    } else if (listView.getAdapter() instanceof DropboxAdapter) {
                        FileEntry fileEntry;

                        // Dropbox works the same way: the '..' row's FolderMetadata is the folder
                        // being shown.
                        if (dropboxItems.size() > 0 && dropboxItems.get(0).name.equals("..")) {
                            fileEntry = new FileEntry();
                            fileEntry.setInfo((FolderMetadata) ((DbxFile) dropboxItems.get(0)).getItem());
                            callback.onFileEntry(fileEntry);
                        }
                    } else {
                        String newPath;
                        FileEntry fileEntry;
                        // An open document tree takes priority over currentPath. RipperFragment
                        // receives it wrapped in a DocumentWrapper through SharedHelper, and
                        // ExplorerBaseFragment receives it through the callback.
                        DocumentFile document = currentDocument;

                        if (document != null) {
                            if (activityFrom.equals("RipperFragment")) {
                                SharedHelper.getInstance().post(
                                        new DocumentWrapper(currentDocument));
                            } else if (activityFrom.equals("ExplorerBaseFragment")) {

                                if (callback != null) {
                                    fileEntry = new FileEntry();
                                    fileEntry.setDocumentFile(currentDocument);
                                    callback.onFileEntry(fileEntry);
                                }
                            }
                        } else {
                            // Plain paths are delivered with a trailing '/', such as
                            // '/storage/emulated/0/Music/'. This is the form that onCreateView
                            // trims when it reads the RipperFragment path argument.
                            newPath = currentPath + "/";

                            if (activityFrom.equals("RipperFragment")) {
                                SharedHelper.getInstance().post(newPath);
                            } else if (activityFrom.equals("ExplorerBaseFragment")) {

                                if (callback != null) {
                                    fileEntry = new FileEntry();
                                    fileEntry.setFile(new File(newPath));
                                    callback.onFileEntry(fileEntry);
                                }
                            }
                        }
                    }
                }

                dismiss();
            } // end of onClick
        });

        selectedTracks.clear();

        // The first fill of items. It runs after okButton is assigned, so the OK enabled state set
        // by refreshList takes effect.
        refreshList();

        listView.requestFocus();

        // Handles the Storage Access Framework result for request code 5001. A granted URI at a
        // volume top is saved under pendingPath, its read and write grants are made persistable,
        // and the current list is rebuilt. A URI below the top brings a toast and a new request
        // for the same volume. Cancelling in ExplorerBaseFragment or RipperFragment shows a dialog
        // whose button returns to the roots.
        activityResultListener = new ContainerActivity.ActivityResultListener() {
            @Override
            public void onActivityResultReceived(int requestCode, int resultCode, Intent data, ContainerActivity activity) {
                if (requestCode == 5001) {
                    if (resultCode == Activity.RESULT_OK) {
                        if (data == null) {
                            return;
                        }
                        Uri treeUri = data.getData();

                        if (StorageAccessUtils.isVolumeRootUri(treeUri)) {
                            StorageAccessUtils.saveTreeUri(getActivity(), pendingPath, treeUri);
                            // Keeps only the read and write bits of the returned flags, since
                            // takePersistableUriPermission accepts only those.
                            int takeFlags = data.getFlags();
                            takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                getActivity().getContentResolver().takePersistableUriPermission(treeUri,
                                        takeFlags);
                            }
                            // currentPath is not changed here, so the list that was already
                            // showing is simply rebuilt.
                            refreshList();
                        } else {
                            // The URI is not saved in this case; the completion of the repeated
                            // request returns to the roots list.
                            Toast.makeText(getActivity(), "You should choose top level storage.",
                                    Toast.LENGTH_LONG).show();
                            VoidCallback callback = new VoidCallback() {
                                @Override
                                public void onComplete() {
                                    currentPath = null;
                                    refreshList();
                                }
                            };
                            StorageAccessUtils.requestVolumeAccess(getActivity(),
                                    new File(pendingPath),
                                    5001, callback);
                        }
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        // Only the folder-picking callers explain the cancel. The dialog needs the
                        // ContainerActivity host, so other hosts see nothing.
                        if (activityFrom.equals("ExplorerBaseFragment") || activityFrom.equals("RipperFragment")) {
                            if (FileSelectFragment.this.activity != null) {
                                CommonMsgDialog dialog = new CommonMsgDialog(FileSelectFragment.this.activity, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            currentPath = null;
                                            refreshList();
                                        }
                                });

                                dialog.setDialogTitle(HLDS.getStringById(R.string.ext_storage_title));
                                dialog.setMessage(HLDS.getStringById(R.string.ext_storage_not_support));
                                dialog.show();
                            }
                        }
                    }
                }
            }
        };

        // Registration pairs with the removal in onDestroy. When the host is not a
        // ContainerActivity, nothing is registered and access results never reach this dialog.
        if (activityResultListener != null && activity != null) {
            activity.addListener(activityResultListener);
        }

        LinearLayout btnSelectAll = (LinearLayout) rootView.findViewById(R.id.btnSelectAllSelectionDlg);

        // ExplorerBaseFragment picks a folder rather than files, so select-all is hidden for it.
        if (activityFrom.equals("ExplorerBaseFragment")) {
            btnSelectAll.setVisibility(View.GONE);
        } else {
            btnSelectAll.setVisibility(View.VISIBLE);
        }

        // Works on the list behind the visible adapter. If every row except '..' is already
        // selected, all of them are cleared; otherwise all are selected. With three rows of which
        // two are selected, one click selects the third, and a second click clears all three.
        btnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<BrowseEntry> targets = items;
                if (listView.getAdapter() instanceof DriveAdapter) {
                    targets = driveItems;
                } else if (listView.getAdapter() instanceof DropboxAdapter) {
                    targets = dropboxItems;
                }
                boolean allIsSelected = true;
                for (BrowseEntry entry : targets) {
                    if (entry.name.equals("..")) {
                        continue;
                    }

                    if (!entry.selected) {
                        allIsSelected = false;
                        break;
                    }
                }

                for (BrowseEntry entry : targets) {
                    if (entry.name.equals("..")) {
                        continue;
                    }
                    entry.selected = !allIsSelected;
                }

                BaseAdapter adapter;
                if (listView.getAdapter() instanceof DriveAdapter) {
                    adapter = driveAdapter;
                } else if (listView.getAdapter() instanceof DropboxAdapter) {
                    adapter = dropboxAdapter;
                } else {
                    adapter = fileAdapter;
                }
                adapter.notifyDataSetChanged();
            }
        });

        sortTypeButton = (TextView)rootView.findViewById(R.id.btnSortTypeSelectionDlg);
        sortTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips sortOrder between 0 and 1. The label shows sort_by_name for 0 and
                // sort_by_date for 1.
                sortOrder = (sortOrder == 0) ? 1 : 0;
                applySortOrder();
            }
        });

        sortTypeButton.setText((sortOrder == 0) ? R.string.sort_by_name : R.string.sort_by_date);

        return rootView;
    } // end of onCreateView

    /**
     * Must be called before OK is pressed. The callback is not stored in arguments, so an instance
     * re-created by the system comes back without it.
     */
    public void setCallback(FileEntryCallback callback) {
        this.callback = callback;
    }

    /**
     * Sizes the window to 90% of display width (80% in landscape) and 95% of height. A 1080x2340
     * portrait display gives 972x2223. Hosts that are not a ContainerActivity keep the default
     * size.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (activity != null) {
            Display display = activity.getWindowManager().getDefaultDisplay();

            int screenOrientation = this.getResources().getConfiguration().orientation;

            float deviceWidthRatio = 0.9f;
            if(screenOrientation == Configuration.ORIENTATION_LANDSCAPE){
                deviceWidthRatio = 0.8f;
            }
            float deviceHeightRatio = 0.95f;

            Point size = new Point();
            display.getSize(size);

            int dialogWidth = (int) (size.x * deviceWidthRatio);
            int dialogHeight = (int) (size.y * deviceHeightRatio);

            this.getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
        }
    }

    /**
     * Handles the back key when it is released. At the roots it closes the dialog. In cloud mode
     * it leaves the folder held by the '..' row, or at the cloud root swaps back to the local
     * adapter. In local mode it follows a '..' in items.get(0) into its document or path.
     * Returning true consumes the release, so the dialog does not cancel on its own.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {

            boolean ok = false;

            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

                if (atRoots) {
                    dismiss();
                } else if (listView.getAdapter() instanceof DriveAdapter) {
                    // exitFolder updates folderStack before its asynchronous listing returns, so
                    // the OK state below already reflects the new level.
                    if (!driveItems.isEmpty() && driveItems.get(0).name.equals("..")) {
                        DriveFile item = (DriveFile) driveItems.get(0);
                        driveAdapter.exitFolder(item.getDriveFile());
                    } else {
                        // items is not rebuilt. It still holds the roots list from which the cloud
                        // row was picked.
                        atRoots = true;
                        listView.setAdapter(fileAdapter);
                        listView.setOnItemClickListener(mainItemClickListener);
                        listView.setOnItemLongClickListener(mainItemLongClickListener);
                    }
                    if (okButton != null) {
                        okButton.setEnabled(driveAdapter.folderStack.size() > 1);
                    }
                } else if (listView.getAdapter() instanceof DropboxAdapter) {
                    if (!dropboxItems.isEmpty() && dropboxItems.get(0).name.equals("..")) {
                        DbxFile item = (DbxFile) dropboxItems.get(0);
                        dropboxAdapter.exitFolder((FolderMetadata) item.getItem());
                    } else {
                        atRoots = true;
                        listView.setAdapter(fileAdapter);
                        listView.setOnItemClickListener(mainItemClickListener);
                        listView.setOnItemLongClickListener(mainItemLongClickListener);
                    }
                    if (okButton != null) {
                        okButton.setEnabled(dropboxAdapter.folderStack.size() > 1);
                    }
                } else {
                    // A '..' row without document or path sets currentPath to null, and
                    // refreshList then shows the roots.
                    BrowseEntry entry = items.get(0);
                    if (entry.name.equals("..")) {
                        if (entry.document != null) {
                            enterDocument(entry.document);
                        } else {
                            currentPath = entry.path;
                            refreshList();
                        }
                    } else {
                        // No '..' at the top means the roots list is showing, so the state is
                        // reset to it.
                        atRoots = true;
                        listView.setAdapter(fileAdapter);
                        listView.setOnItemClickListener(mainItemClickListener);
                    }
                }

                ok = true;
            }

            return ok;
        });

        return dialog;
    }

    /**
     * Restores the system UI after closing, pairing with the call in onCreateView. This needs the
     * ContainerActivity reference, so other hosts skip it.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        if (activity != null) {
            Utils.updateSystemUi(activity);
        }
    }

    /**
     * Updates the sort label and re-sorts, in place, the list behind the visible adapter. Plain
     * local listings built in sortFiles order are re-ordered here by sortOrder as well.
     */
    void applySortOrder() {

        sortTypeButton.setText((sortOrder == 0) ? R.string.sort_by_name : R.string.sort_by_date);

        BaseAdapter adapter;

        if (listView.getAdapter() instanceof DriveAdapter) {
            BrowseEntry.sortEntries(driveItems, sortOrder);
            adapter = driveAdapter;
        } else if (listView.getAdapter() instanceof DropboxAdapter) {
            BrowseEntry.sortEntries(dropboxItems, sortOrder);
            adapter = dropboxAdapter;
        } else {
            BrowseEntry.sortEntries(items, sortOrder);
            adapter = fileAdapter;
        }

        adapter.notifyDataSetChanged();
    } // end of applySortOrder

    /**
     * Binds rows from items. Views are recycled through convertView, so every visibility and text
     * that can differ between rows is set again on each bind.
     */
    class FileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int pos) {
            return items.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup group) {

            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.item_explorer_list, null);
            }

            BrowseEntry entry = (BrowseEntry) items.get(pos);

            View layout = (View) convertView.findViewById(R.id.itemExplorerListBg);
            TextView tvName = (TextView) convertView.findViewById(R.id.tvItemName);
            TextView tvInfo = (TextView) convertView.findViewById(R.id.tvItemInfo);

            ImageView item = (ImageView) convertView.findViewById(R.id.ivItemImage);
            ImageView override = (ImageView) convertView.findViewById(R.id.ivItemMovieOverride);
            override.setVisibility(View.INVISIBLE);

            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox_copy);
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(entry.selected);

            // USB device rows show the product name with no checkbox and return early.
            if (entry.usbDevice != null) {

                Glide.with(item).load(R.drawable.ic_60_folder).into(item);
                tvName.setText(entry.usbDevice.getProductName());
                tvInfo.setText("");

                checkBox.setVisibility(View.INVISIBLE);

                return convertView;
            } else if (entry.path == null && entry.document == null) {

                Glide.with(item).load(R.drawable.ic_60_folder).into(item);
                tvName.setText("..");
                tvInfo.setText("");

                return convertView;
            }

            boolean directory;
            long fileSize;
            String cat, name;

            // Document rows leave cat empty, so the Glide thumbnail loads further down happen only
            // for plain paths.
            if (entry.document != null) { // document file

                directory = entry.document.isDirectory();

                cat = "";
                name = entry.document.getName();
                fileSize = entry.document.length();
            } else { // normal file

                File file = new File(entry.path);

                cat = entry.path;
                directory = file.isDirectory();
                name = file.getName();
                fileSize = file.length();
            }

            // Folders, and the Google Drive root row (whose path 'root' is not a local folder),
            // get the folder icon. Only BurnerDataBackupFragment lets folders be checked.
            if (directory || entry.name.equals("Google Drive")) {

                Glide.with(item).load(R.drawable.ic_60_folder).into(item);

                if (activityFrom.equals("BurnerDataBackupFragment")) {
                    checkBox.setVisibility(View.VISIBLE);
                } else {
                    checkBox.setVisibility(View.INVISIBLE);
                }
            } else {

                checkBox.setVisibility(activityFrom.equals("ExplorerBaseFragment") ? View.INVISIBLE : View.VISIBLE);

                switch (Utils.getFileType(name)) {
                    case 500: // audio

                        Glide.with(item).load(R.drawable.ic_60_music).into(item);
                        break;
                    case 501: // video

                        // tvName still holds the text from the previous bind, because it is set
                        // later in this method. A recycled row already showing this name therefore
                        // skips reloading, and for a video it shows the play overlay if
                        // ThumbnailHandler set the entry's checked flag.
                        if (!tvName.getText().toString().equals(name)) {
                            Glide.with(item).load(R.drawable.ic_60_video).into(item);
                            if (!TextUtils.isEmpty(cat)) {
                                Glide.with(item).load(cat).centerCrop().into(item);
                            }
                        } else if (entry.checked) {
                            override.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 502: // image

                        if (!tvName.getText().toString().equals(name)) {
                            Glide.with(item).load(R.drawable.ic_60_img).into(item);
                            if (!TextUtils.isEmpty(cat)) {
                                Glide.with(item).load(cat).centerCrop().into(item);
                            }
                        }
                        break;
                    case 503:
                    case 504: // documents

                        Glide.with(item).load(R.drawable.ic_item_document_light).into(item);
                        break;
                }
            }

            // In the roots list every row gets the directory icon and no checkbox. The two cloud
            // rows keep their names. From Android 7, volumes are labelled by getVolumeDescription;
            // on older versions position 0 gets the device_storage string and every other position
            // gets ext_storage followed by its position, so position 1 ends in '1'.
            if (currentPath == null) {

                Glide.with(item).load(R.drawable.ic_item_directory).into(item);
                checkBox.setVisibility(View.INVISIBLE);

                if (!name.equals("Google Drive")) {
                    if (entry.name.equals("Google Drive") || entry.name.equals("Dropbox")) {
                        name = entry.name;
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            name = StorageAccessUtils.getVolumeDescription(getContext(), entry.name);
                        } else {
                            if (pos == 0) {
                                name = HLDS.getStringById(R.string.device_storage);
                            } else {
                                name = HLDS.getStringById(R.string.ext_storage) + pos;
                            }
                        }
                    }
                }
                tvName.setText(name);
            } else {

                if (entry.name.equals("..")) {
                    checkBox.setVisibility(View.INVISIBLE);
                }
                tvName.setText(entry.name);
            }

            tvInfo.setText("");

            // Info text: for BurnerFragment files, the duration from loadTrack (a MediaStore query
            // or file read on each bind); for BurnerDataBackupFragment files, the formatted size;
            // otherwise blank.
            if (!entry.name.equals("Google Drive")) {
                if (!directory) {
                    if (activityFrom.equals("BurnerFragment")) {
                        MediaFile track = loadTrack(entry.path);
                        if (track != null) {
                            tvInfo.setText(track.durationText);
                        }
                    } else if (activityFrom.equals("BurnerDataBackupFragment")) {
                        tvInfo.setText(Utils.formatSize((double) fileSize));
                    }
                }
            }

            // The row background follows the checkbox, which was set from entry.selected earlier
            // in this method.
            layout.setBackgroundResource((checkBox.isChecked()) ? R.color.listview_item_select : android.R.color.transparent);

            return convertView;
        } // end of getView
    } // end of FileAdapter

    /**
     * Shows driveItems for Google Drive. folderStack holds the chain of folders from the root,
     * which is stored as null, down to the current folder. enterFolder pushes onto it and
     * exitFolder pops, and both refill driveItems asynchronously through DriveServiceHelper.
     */
    class DriveAdapter extends BaseAdapter {

        ArrayList<com.google.api.services.drive.model.File> folderStack = new ArrayList<>();

        /**
         * Clears driveItems at once, so the list shows only '..' until the listing succeeds. A
         * loading dialog covers only the first load at the root, whose folder id is 'root'. On
         * failure the error goes to HLDS with the folder id.
         */
        void enterFolder(com.google.api.services.drive.model.File folder) {
            folderStack.add(folder);

            driveItems.clear();
            if (folder != null) {
                driveItems.add(new DriveFile("..", folder));
            }

            LoadingDialog loadingDialog = null;

            if (folder == null) {
                loadingDialog = new LoadingDialog(activity);
                loadingDialog.show();
            }

            String targetFolderId = (folder == null) ? "root" : folder.getId();
            LoadingDialog finalLoadingDialog = loadingDialog;
            DriveServiceHelper.getInstance().listFolderAsync(targetFolderId)
                    .addOnSuccessListener(new OnSuccessListener<FileList>() {
                        @Override
                        public void onSuccess(FileList result) {

                            ArrayList<BrowseEntry> files = new ArrayList<>();

                            List<com.google.api.services.drive.model.File> it = result.getFiles();

                            for (com.google.api.services.drive.model.File f : it) {
                                files.add(new DriveFile(f.getName(), f));
                            }

                            // Only the fetched files are sorted, so the '..' row added earlier
                            // stays first.
                            BrowseEntry.sortEntries(files, sortOrder);
                            for (BrowseEntry item : files) {
                                driveItems.add((DriveFile) item);
                            }

                            notifyDataSetChanged();

                            if (finalLoadingDialog != null) {
                                finalLoadingDialog.dismiss();

                                listView.requestFocus();
                                listView.setSelection(0);
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            if (finalLoadingDialog != null) {
                                finalLoadingDialog.dismiss();
                            }
                            HLDS.onActivityError("Cannot get file list in " + targetFolderId,
                                    activity);
                        }
                    });
        }

        /**
         * Removes the folder being left and puts a '..' row for the new stack top. The listing is
         * fetched by the first parent id of the folder being left. After the removal the stack
         * must still hold the null root entry, which is the case when every folder was entered
         * through enterFolder.
         */
        void exitFolder(com.google.api.services.drive.model.File folder) {
            folderStack.remove(folder);

            driveItems.clear();

            com.google.api.services.drive.model.File parentFolder = folderStack.get(folderStack.size() - 1);

            if (parentFolder != null) {
                driveItems.add(new DriveFile("..", parentFolder));
            }

            String targetFolderId = (String) folder.getParents().get(0);
            DriveServiceHelper.getInstance().listFolderAsync(targetFolderId)
                    .addOnSuccessListener(new OnSuccessListener<FileList>() {
                        @Override
                        public void onSuccess(FileList result) {

                            ArrayList<BrowseEntry> files = new ArrayList<>();

                            List<com.google.api.services.drive.model.File> it = result.getFiles();

                            for (com.google.api.services.drive.model.File f : it) {
                                files.add(new DriveFile(f.getName(), f));
                            }

                            BrowseEntry.sortEntries(files, sortOrder);
                            for (BrowseEntry item : files) {
                                driveItems.add((DriveFile) item);
                            }

                            notifyDataSetChanged();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            HLDS.onActivityError("Cannot get file list in " + targetFolderId,
                                    activity);
                        }
                    });
        }

        @Override
        public int getCount() {
            return driveItems.size();
        }

        @Override
        public Object getItem(int pos) {
            return driveItems.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Binding also clears atRoots so the back key treats Drive as being browsed. The checkbox
         * toggles the entry directly.
         */
        @Override
        public View getView(int pos, View convertView, ViewGroup group) {
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.item_explorer_list, null);
            }

            DriveFile entry = (DriveFile) driveItems.get(pos);
            TextView tvName = (TextView) convertView.findViewById(R.id.tvItemName);
            TextView tvInfo = (TextView) convertView.findViewById(R.id.tvItemInfo);
            ImageView item = (ImageView) convertView.findViewById(R.id.ivItemImage);
            ImageView override = (ImageView) convertView.findViewById(R.id.ivItemMovieOverride);
            override.setVisibility(View.INVISIBLE);

            View.OnClickListener itemCheckListener;

            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox_copy);

            atRoots = false;

            if (entry.name.equals("..")) {

                checkBox.setVisibility(View.INVISIBLE);
            } else {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(entry.selected);

                itemCheckListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        entry.toggleSelected();
                        fileAdapter.notifyDataSetChanged();
                    }
                };

                checkBox.setOnClickListener(itemCheckListener);
            }

            tvInfo.setText("");
            tvName.setText(entry.name);

            // Files get an icon by type code. Video and image rows load the file's Drive thumbnail
            // link, with the type icon shown while it loads.
            if (!entry.isDirectory) {
                RequestBuilder<Drawable> request;

                switch (Utils.getFileType(entry.getDriveFile().getName())) {
                    case 500: // audio
                        request = Glide.with(item).load(R.drawable.ic_60_music);
                        break;
                    case 501: // video
                        request = Glide.with(item)
                                .load(entry.getDriveFile().getThumbnailLink())
                                .placeholder(R.drawable.ic_60_video).centerCrop();
                        break;
                    case 502: // image
                        request = Glide.with(item)
                                .load(entry.getDriveFile().getThumbnailLink())
                                .placeholder(R.drawable.ic_60_img).centerCrop();
                        break;
                    default:
                        request = Glide.with(item).load(R.drawable.ic_item_document_light);
                        break;
                }

                request.into(item);
            } else {
                Glide.with(item).load(R.drawable.ic_60_folder).into(item);
            }

            return convertView;
        }
    } /// end of DriveAdapter

    /**
     * Dropbox version of DriveAdapter. folderStack holds FolderMetadata, with null for the root.
     * Folders are addressed by lower-case path, with '' for the root, and listings arrive through
     * DbxMusicListTask callbacks.
     */
    class DropboxAdapter extends BaseAdapter {

        ArrayList<FolderMetadata> folderStack = new ArrayList<>();

        void enterFolder(FolderMetadata folder) {
            folderStack.add(folder);
            dropboxItems.clear();

            if (folder != null) {
                dropboxItems.add(new DbxFile("..", folder));
            }

            LoadingDialog loadingDialog = null;

            if (folder == null) {
                loadingDialog = new LoadingDialog(activity);
                loadingDialog.show();
            }

            String targetFolderId = (folder == null) ? "" : folder.getPathLower();
            LoadingDialog finalLoadingDialog = loadingDialog;
            new DbxMusicListTask(DbxUserClient.getClient(),
                    new DbxMusicListTask.MusicListCallback() {
                        @Override
                        public void onResult(ListFolderResult result) {

                            for (Metadata it : result.getEntries()) {
                                dropboxItems.add(new DbxFile(it.getName(), it));
                            }

                            // Unlike the Drive listing, the whole dropboxItems list is sorted
                            // here, '..' row included.
                            BrowseEntry.sortEntries(dropboxItems, sortOrder);
                            notifyDataSetChanged();

                            if (finalLoadingDialog != null) {
                                finalLoadingDialog.dismiss();

                                listView.requestFocus();
                                listView.setSelection(0);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            if (finalLoadingDialog != null) {
                                finalLoadingDialog.dismiss();
                            }
                            HLDS.onError(e);
                        }
                    }).execute(targetFolderId);
        }

        /**
         * Pops the folder being left and lists the new stack top by its lower-case path, or ''
         * when the top is the null root entry.
         */
        void exitFolder(FolderMetadata folder) {
            folderStack.remove(folder);

            dropboxItems.clear();

            FolderMetadata parentFolder = folderStack.get(folderStack.size() - 1);

            if (parentFolder != null) {
                dropboxItems.add(new DbxFile("..", parentFolder));
            }

            String targetFolderId = (parentFolder == null) ? "" : parentFolder.getPathLower();
            new DbxMusicListTask(DbxUserClient.getClient(),
                    new DbxMusicListTask.MusicListCallback() {
                        @Override
                        public void onResult(ListFolderResult result) {

                            for (Metadata it : result.getEntries()) {
                                dropboxItems.add(new DbxFile(it.getName(), it));
                            }

                            BrowseEntry.sortEntries(dropboxItems, sortOrder);
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onError(Exception e) {
                            HLDS.onError(e);
                        }
                    }).execute(targetFolderId);
        }

        @Override
        public int getCount() {
            return dropboxItems.size();
        }

        @Override
        public Object getItem(int pos) {
            return dropboxItems.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup group) {
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.item_explorer_list, null);
            }

            DbxFile entry = (DbxFile) dropboxItems.get(pos);
            TextView tvName = (TextView) convertView.findViewById(R.id.tvItemName);
            TextView tvInfo = (TextView) convertView.findViewById(R.id.tvItemInfo);
            ImageView item = (ImageView) convertView.findViewById(R.id.ivItemImage);
            ImageView override = (ImageView) convertView.findViewById(R.id.ivItemMovieOverride);
            override.setVisibility(View.INVISIBLE);

            View.OnClickListener itemCheckListener;

            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox_copy);

            // Clears atRoots for the back key, as DriveAdapter.getView does.
            atRoots = false;

            if (entry.name.equals("..")) {
                checkBox.setVisibility(View.INVISIBLE);
            } else {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(entry.selected);

                itemCheckListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        entry.toggleSelected();
                        fileAdapter.notifyDataSetChanged();
                    }
                };

                checkBox.setOnClickListener(itemCheckListener);
            }

            tvInfo.setText("");
            tvName.setText(entry.name);

            // Video and image thumbnails are loaded by the Picasso instance from DbxPicassoHolder,
            // using a URI built by DbxPicassoRequestHandler from the file's metadata. Other rows
            // get fixed Glide icons.
            if (!entry.isDirectory) {
                RequestCreator request;
                Uri uri;

                switch (Utils.getFileType(entry.name)) {
                    case 500: // audio

                        Glide.with(item)
                                .load(R.drawable.ic_60_music)
                                .into(item);
                        break;
                    case 501: // video

                        uri = DbxPicassoRequestHandler.uriFor((com.dropbox.core.v2.files.FileMetadata) entry.getItem());
                        request = DbxPicassoHolder.getPicasso().load(uri);
                        request.placeholder(R.drawable.ic_60_video);
                        request.into(item);

                        break;
                    case 502: // image

                        uri = DbxPicassoRequestHandler.uriFor((com.dropbox.core.v2.files.FileMetadata) entry.getItem());
                        request = DbxPicassoHolder.getPicasso().load(uri);
                        request.placeholder(R.drawable.ic_60_img);
                        request.into(item);

                        break;
                    default:

                        Glide.with(item)
                                .load(R.drawable.ic_item_document_light)
                                .into(item);
                        break;
                }
            } else {
                Glide.with(item)
                        .load(R.drawable.ic_60_folder)
                        .into(item);
            }

            return convertView;
        }
    } // end of DroboxAdapter

    /**
     * Listener sets for the local, Drive and Dropbox modes. They are built in onCreateView and set
     * on listView together with the matching adapter.
     */
    AdapterView.OnItemClickListener mainItemClickListener ;
    AdapterView.OnItemClickListener driveItemClickListener;
    AdapterView.OnItemClickListener dropboxItemClickListener;

    AdapterView.OnItemLongClickListener mainItemLongClickListener;
    AdapterView.OnItemLongClickListener driveItemLongClickListener;
    AdapterView.OnItemLongClickListener dropboxItemLongClickListener;

    /**
     * The host, cast in onCreateView, or null when the host is not a ContainerActivity.
     */
    ContainerActivity activity;

    ContainerActivity.ActivityResultListener activityResultListener;

    /**
     * Backing lists for DriveAdapter and DropboxAdapter. They are typed as BrowseEntry so that
     * select-all and sorting can treat them like items.
     */
    ArrayList<BrowseEntry> driveItems = new ArrayList<>();
    ArrayList<BrowseEntry> dropboxItems = new ArrayList<>();

    TextView sortTypeButton;
    /**
     * Enabled only while a folder is shown: refreshList disables it at the roots, and the cloud
     * listeners enable it below their root.
     */
    View okButton;

    /**
     * Either 0 or 1, passed to BrowseEntry.sortEntries. It is not saved, so every new instance
     * starts at 0.
     */
    int sortOrder = 0;
    // end of FileSelectFragement
}
