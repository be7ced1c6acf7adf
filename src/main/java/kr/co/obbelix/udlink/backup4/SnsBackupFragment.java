/*
 * Lets the user pick a social app and lists the contents of that app's media folders on external
 * storage for backup. onViewCreated wires six buttons, two per app, to one click listener and
 * creates the list adapter. Each click reloads selectedItems from that app's folders, hides the
 * app picker, shows the empty message and a toast when nothing was found, then records the app in
 * selectedSns. getServiceName and getBackupDirectory map selectedSns to a name, so the backup
 * folder follows the last app clicked.
 */
package kr.co.obbelix.udlink.backup4;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.activity.container.DiscMode;
import kr.co.obbelix.udlink.backup3.BackupFragment2;
import kr.co.obbelix.udlink.backup3.BackupItemAdapter;
import kr.co.obbelix.udlink.backup2.FileBackupItem;
import kr.co.obbelix.udlink.util.Utils;

public final class SnsBackupFragment extends BackupFragment2 {
    /**
     * Single shared factory; its private constructor keeps it the only instance.
     */
    public static final Factory FACTORY = new Factory();
    /**
     * Map from view id to view, created on the first findCachedView call and emptied in
     * onDestroyView.
     */
    private HashMap viewCache;
    /**
     * Instagram until a button is clicked; updated at the end of each click, after the file list
     * has been loaded.
     */
    private SnsType selectedSns = SnsType.Instagram;

    public enum SnsType {
        Instagram,
        FaceBook,
        Twitter
    }

    public static final class Factory {
        public final SnsBackupFragment create() {
            return new SnsBackupFragment();
        }

        private Factory() {
        }
    }

    /**
     * Returns the display name of selectedSns. selectedSns must not be null, because a switch on a
     * null enum throws NullPointerException.
     */
    public final String getServiceName() {
        String str;
        switch (this.selectedSns) {
            case Instagram:
                str = "Instagram";
                break;
            case FaceBook:
                str = "FaceBook";
                break;
            case Twitter:
                str = "Twitter";
                break;
            default:
                throw new IllegalStateException();
        }
        return str;
    }

    @Override
    public void clearCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * Replaces selectedItems with the direct entries of each folder, given as paths relative to
     * external storage. Entries are not filtered by type, and subfolders are added as entries
     * rather than walked. A missing or unreadable folder gives null from listFiles and is skipped.
     */
    private final void loadFilesFromFolders(String[] strArr) {
        selectedItems.clear();
        int length = strArr.length;
        int i = 0;
        while (i < length) {
            File[] listFiles = new File(Environment.getExternalStorageDirectory(), strArr[i]).listFiles();
            if (listFiles != null) {
                int length2 = listFiles.length;
                int i2 = 0;
                while (i2 < length2) {
                    selectedItems.add(new FileBackupItem(listFiles[i2]));
                    i2++;
                }
            }
            i++;
        }
        // The adapter already exists when a click arrives, since onViewCreated creates it before
        // any button can be pressed.
        BackupItemAdapter backupItemAdapter = leftAdapter;
        if (backupItemAdapter != null) {
            backupItemAdapter.setItems(selectedItems);
        }
        // Tells the base class whether there is anything to back up.
        dispatchSizeCheck(selectedItems.size() > 0);
    }

    public final void setSelectedSns(SnsType snsType) {
        this.selectedSns = snsType;
    }

    /**
     * Builds one listener for all six app buttons, attaches it, then sets up the list adapter.
     * Each button and its header twin lead to the same folders and the same app.
     */
    private final void onClickListener() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                String[] strArr;
                String str = "";
                switch (view.getId()) {
                    case R.id.btnFaceBook:
                    case R.id.btnFaceBookHeader:
                        str = "DCIM/Facebook";
                        strArr = new String[]{str};
                        break;
                    case R.id.btnInstagram:
                    case R.id.btnInstagramHeader:
                        // Instagram and Twitter each use two folders, one for pictures and one for
                        // movies, so both kinds of media are listed together.
                        strArr = new String[]{"Pictures/Instagram", "Movies/Instagram"};
                        break;
                    case R.id.btnTwitter:
                    case R.id.btnTwitterHeader:
                        strArr = new String[]{"Pictures/Twitter", "Movies/Twitter"};
                        break;
                    default:
                        strArr = new String[]{str};
                        break;
                }
                loadFilesFromFolders(strArr);
                LinearLayout linearLayout = (LinearLayout) findCachedView(R.id.layoutBackupSNS);
                if (linearLayout != null) {
                    // 8 is View.GONE: once an app is chosen, the picker layout is hidden and takes
                    // no space.
                    linearLayout.setVisibility(8);
                }
                TextView textView = (TextView) findCachedView(R.id.tvSNSBackupNoAddedFiles);
                if (textView != null) {
                    textView.setVisibility(Utils.toVisibility(selectedItems.size() == 0));
                }
                // An empty result shows the no-files text and also a short toast.
                if (selectedItems.size() == 0) {
                    ContainerActivity containerActivity = getContainerActivity();
                    if (containerActivity != null) {
                        Toast.makeText(containerActivity, R.string.sns_file_add_desc, 0).show();
                    }
                }
                SnsBackupFragment snsBackupFragment = SnsBackupFragment.this;
                SnsType snsType;
                // This second switch runs after the load; any id not matched here, including the
                // Instagram buttons, sets Instagram.
                switch (view.getId()) {
                    case R.id.btnFaceBook:
                    case R.id.btnFaceBookHeader:
                        snsType = SnsType.FaceBook;
                        break;
                    case R.id.btnTwitter:
                    case R.id.btnTwitterHeader:
                        snsType = SnsType.Twitter;
                        break;
                    default:
                        snsType = SnsType.Instagram;
                        break;
                }
                snsBackupFragment.setSelectedSns(snsType);
            }
        };
        // Each lookup returns null if the view is not in the layout, and only views that are found
        // get the listener.
        LinearLayout linearLayout = (LinearLayout) findCachedView(R.id.btnInstagram);
        if (linearLayout != null) {
            linearLayout.setOnClickListener(listener);
        }
        linearLayout = (LinearLayout) findCachedView(R.id.btnInstagramHeader);
        if (linearLayout != null) {
            linearLayout.setOnClickListener(listener);
        }
        linearLayout = (LinearLayout) findCachedView(R.id.btnFaceBook);
        if (linearLayout != null) {
            linearLayout.setOnClickListener(listener);
        }
        linearLayout = (LinearLayout) findCachedView(R.id.btnFaceBookHeader);
        if (linearLayout != null) {
            linearLayout.setOnClickListener(listener);
        }
        linearLayout = (LinearLayout) findCachedView(R.id.btnTwitter);
        if (linearLayout != null) {
            linearLayout.setOnClickListener(listener);
        }
        linearLayout = (LinearLayout) findCachedView(R.id.btnTwitterHeader);
        if (linearLayout != null) {
            linearLayout.setOnClickListener(listener);
        }
        // Created here once, over selectedItems, so later clicks only need setItems.
        if (leftAdapter == null) {
            leftAdapter = new BackupItemAdapter(selectedItems);
        }
        ListView listView = (ListView) findCachedView(R.id.listViewSNSBackup);
        listView.setAdapter(leftAdapter);
    }

    public SnsBackupFragment() {
        super(R.layout.fragment_backup_sns);
    }

    @Override
    public void onReady() {
    }

    @Override
    public int getDefaultTabIndex() {
        return 2;
    }

    @Override
    public File getBackupDirectory() {
        // Resolves to <external storage>/UDLink/UDLink_Photo/<service>; for example, after a
        // Twitter click it is .../UDLink_Photo/Twitter. The folders are created if they are
        // missing.
        File file = new File(new File(Environment.getExternalStorageDirectory(), "UDLink"), "UDLink_Photo");
        String str;
        switch (this.selectedSns) {
            case Instagram:
                str = "Instagram";
                break;
            case FaceBook:
                str = "FaceBook";
                break;
            case Twitter:
                str = "Twitter";
                break;
            default:
                throw new IllegalStateException();
        }
        file = new File(file, str);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Listeners are attached only once the view exists, since findCachedView returns null
        // before then.
        onClickListener();
    }

    @Override
    public void bindContainer(DiscMode discMode) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the cache keeps the next view from reusing references to the destroyed layout.
        clearCache();
    }

    /**
     * Returns the cached view for the id, or searches the root view and caches the result. It
     * returns null without caching when there is no root view, and a stored null makes the same id
     * be searched again on the next call.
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
