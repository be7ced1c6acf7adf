/*
 * Builds the list of photos to back up from the DCIM folder on external storage and shows it in a
 * list view. After the activity is created, the stored end time of the last disc backup is read
 * into BackupState, and loadBackupList then picks a path by destination type. Cloud and storage
 * take every photo. A disc takes every photo at once when no earlier backup is stored; otherwise a
 * two-button dialog asks for all photos or only newer ones, and the result is capped to the disc
 * capacity. Both paths fill the shared selectedItems list, reuse one adapter and toggle the
 * empty-list message, with views found through a per-id cache that is cleared when the view is
 * destroyed.
 */
package kr.co.obbelix.udlink.backup4;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import kotlin.collections.CollectionsKt;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.activity.container.DiscMode;
import kr.co.obbelix.udlink.backup.DiscCheckThread;
import kr.co.obbelix.udlink.dialog.TwoButtonDialog;
import kr.co.obbelix.udlink.backup3.BackupFragment2;
import kr.co.obbelix.udlink.backup3.BackupItemAdapter;
import kr.co.obbelix.udlink.backup2.FileBackupItem;
import kr.co.obbelix.udlink.util.Utils;
import kr.co.obbelix.udlink.util.VoidCallback;

public final class PhotoBackupFragment extends BackupFragment2 {
    /**
     * Shared entry point; the private Factory constructor keeps this the only factory instance,
     * and create returns a new fragment on every call.
     */
    public static final Factory FACTORY = new Factory();
    /**
     * Maps view ids to views found in the current root view; created lazily by findCachedView and
     * emptied by clearCache.
     */
    private HashMap viewCache;
    /**
     * Read by addFilesWithinCapacity: true takes every photo, false only those modified after
     * BackupState's end time. Set by the dialog callbacks just before each disc load.
     */
    private boolean useAllFiles = true;
    /**
     * Raw photo files gathered for the disc path; cleared and refilled on each
     * loadDcimPhotosForDisc call so earlier scans do not pile up.
     */
    private ArrayList<File> dcimFiles = new ArrayList<>();

    public static final class Factory {
        public final PhotoBackupFragment create() {
            return new PhotoBackupFragment();
        }

        private Factory() {
        }
    }

    /**
     * Walks the tree depth-first and wraps each matching file straight into selectedItems; a
     * folder named .thumbnails is skipped with everything under it, even when it is the starting
     * folder.
     */
    private final void collectPhotoItems(File file) {
        if (!".thumbnails".equals(file.getName())) {
            File[] listFiles = file.listFiles();
            // listFiles returns null for a missing path, a non-directory or a read error, so such
            // a branch adds nothing.
            if (listFiles != null) {
                for (File file2 : listFiles) {
                    if (file2.isDirectory()) {
                        collectPhotoItems(file2);
                    } else if (502 == Utils.getFileType(file2.getName())) {
                        selectedItems.add(new FileBackupItem(file2));
                    }
                }
            }
        }
    }

    /**
     * Given a list sorted oldest first, adds files to selectedItems newest first until the running
     * size total reaches the disc limit. Capacity is the dataBurner's getUsedSize value when both
     * the container and the burner exist.
     */
    private final void addFilesWithinCapacity(ArrayList<File> arrayList) {
        DiscCheckThread discCheckThread;
        ContainerActivity containerActivity = getContainerActivity();
        long capacity = 0;
        if (!(containerActivity == null || (discCheckThread = containerActivity.dataBurner) == null)) {
            capacity = discCheckThread.getUsedSize();
        }
        // Fall back to a single-layer DVD capacity when the disc size is unknown
        if (capacity == 0) {
            capacity = 4700372992L;
        }
        long total = 0;
        // Walking the ascending list in reverse puts the most recently modified files first, so
        // they get the limited space.
        Iterator it = CollectionsKt.reversed((Iterable) arrayList).iterator();
        while (it.hasNext()) {
            File file = (File) it.next();
            // Files that would leave less than 10 MB free on the disc are skipped
            if (useAllFiles) {
                total += file.length();
                // Worked example with the fallback: the limit is 4,700,372,992 − 10,485,760 =
                // 4,689,887,232 bytes. With files of 3 GB then 2 GB, the 3 GB file is added; the
                // total becomes 5 GB, so the 2 GB file is skipped. Because the total keeps that
                // skipped size, every later file is skipped too.
                if (total >= capacity - 10485760L) {
                    continue;
                } else {
                    selectedItems.add(new FileBackupItem(file));
                }
            } else if (file.lastModified() > BackupState.getBackupEndTime()) {
                total += file.length();
                if (total >= capacity - 10485760L) {
                    continue;
                } else {
                    selectedItems.add(new FileBackupItem(file));
                }
            }
        }
    }

    public final void setUseAllFiles(boolean useAllFiles) {
        this.useAllFiles = useAllFiles;
    }

    /**
     * Any destination other than disc, cloud or storage throws IllegalStateException.
     */
    public final void loadBackupList() {
        switch (getDestinationType()) {
            case DISC:
                showBackupRangeDialog();
                return;
            case CLOUD:
            case STORAGE:
                loadDcimPhotos();
                return;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Scans DCIM with no size cap and no date filter; used for cloud and storage, and for a disc
     * when no previous backup time is stored.
     */
    private final void loadDcimPhotos() {
        selectedItems.clear();
        collectPhotoItems(new File(Environment.getExternalStorageDirectory(), "DCIM"));
        // The adapter is built once over selectedItems and reused on later loads.
        if (leftAdapter == null) {
            leftAdapter = new BackupItemAdapter(selectedItems);
        }
        // Reports whether anything was found; the no-files message is shown only when the list is
        // empty.
        dispatchSizeCheck(selectedItems.size() > 0);
        ListView listView = (ListView) findCachedView(R.id.listViewPhotoBackup);
        if (listView != null) {
            listView.setAdapter(leftAdapter);
        }
        TextView textView = (TextView) findCachedView(R.id.tvPhotoBackupNoAddedFiles);
        if (textView != null) {
            textView.setVisibility(Utils.toVisibility(selectedItems.size() == 0));
        }
    }

    /**
     * Drops cached views so lookups after the view is recreated reach the new hierarchy rather
     * than old views.
     */
    @Override
    public void clearCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * Same walk and filter as collectPhotoItems, but keeps plain File objects so they can be
     * sorted by date and sized before being wrapped.
     */
    private final void collectPhotoFiles(File file) {
        if (!".thumbnails".equals(file.getName())) {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (File file2 : listFiles) {
                    if (file2.isDirectory()) {
                        collectPhotoFiles(file2);
                    } else if (502 == Utils.getFileType(file2.getName())) {
                        this.dcimFiles.add(file2);
                    }
                }
            }
        }
    }

    public PhotoBackupFragment() {
        super(R.layout.fragment_backup_photo);
    }

    @Override
    public void onReady() {
    }

    @Override
    public int getDefaultTabIndex() {
        return 3;
    }

    @Override
    public File getBackupDirectory() {
        // Resolves to <external storage>/UDLink/UDLink_Photo, creating the folders if they are
        // missing.
        File file = new File(new File(Environment.getExternalStorageDirectory(), "UDLink"), "UDLink_Photo");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
    }

    @Override
    public void bindContainer(DiscMode discMode) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing after the view is gone keeps findCachedView from returning views of the
        // destroyed layout.
        clearCache();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        Activity activity = getActivity();
        // Throws NullPointerException if the fragment is not attached.
        Objects.requireNonNull(activity);
        // Must run before loadBackupList, because the disc path reads this value to decide whether
        // to show the dialog and which time to print. A missing key yields 0, meaning no previous
        // disc backup.
        BackupState.setBackupEndTime(activity.getSharedPreferences("photo_cddvd_backup", 0).getLong("end", 0L));
        loadBackupList();
    }

    /**
     * Sorts in place, oldest first, and returns the same list; lists of zero or one file are left
     * as they are.
     */
    private final ArrayList<File> sortByLastModified(ArrayList<File> arrayList) {
        if (arrayList.size() > 1) {
            CollectionsKt.sortWith(arrayList, new LastModifiedComparator<>());
        }
        return arrayList;
    }

    /**
     * Disc path after the dialog: rescans DCIM into dcimFiles, sorts it oldest first and lets
     * addFilesWithinCapacity pick what fits, following useAllFiles.
     */
    private final void loadDcimPhotosForDisc() {
        selectedItems.clear();
        dcimFiles.clear();
        collectPhotoFiles(new File(Environment.getExternalStorageDirectory(), "DCIM"));
        ArrayList<File> arrayList = this.dcimFiles;
        sortByLastModified(arrayList);
        addFilesWithinCapacity(arrayList);
        if (leftAdapter == null) {
            leftAdapter = new BackupItemAdapter(selectedItems);
        }
        dispatchSizeCheck(selectedItems.size() > 0);
        ListView listView = (ListView) findCachedView(R.id.listViewPhotoBackup);
        if (listView != null) {
            listView.setAdapter(leftAdapter);
        }
        TextView textView = (TextView) findCachedView(R.id.tvPhotoBackupNoAddedFiles);
        if (textView != null) {
            textView.setVisibility(Utils.toVisibility(selectedItems.size() == 0));
        }
    }

    private final void showBackupRangeDialog() {
        // An end time of 0 means no disc backup is recorded, so there is nothing to compare
        // against and all photos are loaded without a capacity cap.
        if (BackupState.getBackupEndTime() == 0L) {
            useAllFiles = true;
            loadDcimPhotos();
        } else {
            FragmentActivity activity = getActivity();
            // If the fragment is detached, no dialog appears and the list is not loaded.
            if (activity != null) {
                TwoButtonDialog twoButtonDialog = new TwoButtonDialog(activity);
                // Only files modified after the last backup
                twoButtonDialog.setConfirmCallback(new VoidCallback() {
                    @Override
                    public void onComplete() {
                        PhotoBackupFragment.this.setUseAllFiles(false);
                        PhotoBackupFragment.this.loadDcimPhotosForDisc();
                    }
                });
                // All files
                twoButtonDialog.setCancelCallback(new VoidCallback() {
                    @Override
                    public void onComplete() {
                        PhotoBackupFragment.this.setUseAllFiles(true);
                        PhotoBackupFragment.this.loadDcimPhotosForDisc();
                    }
                });
                twoButtonDialog.show();
                twoButtonDialog.setDialogTitle(HLDS.getStringById(R.string.dialog_photo_backup_message));
                // The stored end time, in milliseconds, is shown as the dialog message using a
                // year_month_day hours:minutes:seconds pattern.
                twoButtonDialog.setMessage(new SimpleDateFormat("yyyy_MM_dd HH:mm:ss").format(Long.valueOf(BackupState.getBackupEndTime())));
            }
        }
    }

    /**
     * Returns the cached view for the id and searches the root view on a miss. With no root view
     * it returns null without caching. A failed findViewById stores null, so that id is searched
     * again on the next call.
     */
    public View findCachedView(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view == null) {
            View rootView = getView();
            if (rootView == null) {
                return null;
            }
            view = rootView.findViewById(i);
            this.viewCache.put(Integer.valueOf(i), view);
        }
        return view;
    }
}
