/*
 * Browses the user's cloud video folder in a grid, using either Google Drive or Dropbox.
 * onContainerReady picks the provider. If there is a Drive sign-in, it fetches the video folder on
 * a worker thread. Otherwise, if there is a Dropbox user id, it lists a fixed parent folder and
 * picks out the video entry. In both cases the folder is posted to the UI handler with code 10002.
 * When onFileListed receives a folder entry, it builds the adapter once, opens that folder and
 * wires up taps and long presses. reloadListing resets everything so the next listing starts over.
 */
package kr.co.obbelix.udlink.cloud.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.google.api.services.drive.model.File;

import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.util.HashMap;
import java.util.Iterator;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.DiscMode;
import kr.co.obbelix.udlink.dropbox.DbxAuth;
import kr.co.obbelix.udlink.dropbox.DbxFile;
import kr.co.obbelix.udlink.dropbox.DbxMusicListTask;
import kr.co.obbelix.udlink.dropbox.DbxUserClient;
import kr.co.obbelix.udlink.cloud.drive.DriveFile;
import kr.co.obbelix.udlink.cloud.drive.DriveServiceHelper;
import kr.co.obbelix.udlink.cloud2.CloudListFragment;
import kr.co.obbelix.udlink.cloud.adapter.CloudMediaGridAdapter;
import kr.co.obbelix.udlink.cloud.adapter.FileListAdapterBase;
import kr.co.obbelix.udlink.media.BrowseEntry;
import kr.co.obbelix.udlink.util.Utils;

public final class CloudVideoFragment extends CloudListFragment {
    /**
     * Empties the path stack and the file list, notifies the old adapter, then drops it; because
     * the adapter is now null, the next onFileListed call builds a new adapter and opens the
     * folder from scratch.
     */
    public final void reloadListing() {
        this.getPathStack().clear();
        this.getCloudFileList().clear();
        FileListAdapterBase fileAdapter = this.getFileAdapter();
        if (fileAdapter != null) {
            fileAdapter.notifyDataSetChanged();
        }

        this.setFileAdapter((FileListAdapterBase)null);
    }

    @Override
    public void onContainerReady() {
        super.onContainerReady();
        // If the device is offline, or has neither a Drive account nor a Dropbox user id, control
        // falls through to reloadListing and no folder is posted.
        if (Utils.isNetworkConnected()) {
            Object signedInAccount = com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(HLDS.getAppContext());
            Thread worker;
            if (signedInAccount != null) {
                // The Drive lookup runs on a new thread and hands its result back through the UI
                // handler.
                worker = new Thread(
                        new Runnable() {
                            @Override
                            public final void run() {
                                try {
                                    DriveServiceHelper helper = DriveServiceHelper.newInstance();
                                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(helper, "DriveServiceHelper.newInstance()");
                                    File dir = helper.getVideoFolder();
                                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(dir, "dir");
                                    String name = dir.getName();
                                    DriveFile driveFile = new DriveFile(name, dir);
                                    // The folder is wrapped as a DriveFile and posted with code
                                    // 10002, the same code the Dropbox branch uses.
                                    Message.obtain(CloudVideoFragment.this.getUiHandler(), 10002, driveFile).sendToTarget();
                                } catch (Exception e) {
                                    // On failure, the exception's message goes to
                                    // HLDS.onActivityError and nothing is posted.
                                    HLDS.onActivityError(e.getLocalizedMessage(), CloudVideoFragment.this.getContainerActivity());
                                }

                            }
                        }
                );
                worker.start();
                // Returns early, so reloadListing runs only when neither provider branch starts a
                // lookup.
                return;
            } else {
                Object userId = DbxAuth.getUserId();
                if (userId != null) {
                    // Dropbox is used only when there is no Google sign-in.
                    DbxMusicListTask task = new DbxMusicListTask(DbxUserClient.getClient(), new DbxMusicListTask.MusicListCallback() {
                        @Override
                        public void onResult(ListFolderResult result) {
                            // A null result is ignored without any report.
                            if (result != null) {
                                Iterator iterator = result.getEntries().iterator();

                                Metadata entry;
                                // Looks for the video folder among the listed entries
                                do {
                                    // If no entry is named UDLink_Video, the callback returns
                                    // without posting anything.
                                    if (!iterator.hasNext()) {
                                        return;
                                    }

                                    Object next = iterator.next();
                                    entry = (Metadata)next;
                                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(entry, "entry");
                                } while(!kotlin.jvm.internal.Intrinsics.areEqual(entry.getName(), "UDLink_Video"));

                                // The first entry with that exact name is the one used.
                                DbxFile dbxFile = new DbxFile(entry.getName(), entry);
                                Message.obtain(CloudVideoFragment.this.getUiHandler(), 10002, dbxFile).sendToTarget();
                            }

                        }

                        @Override
                        public void onError(Exception e) {
                            HLDS.onError(e);
                        }
                    });
                    // Lists the entries of /UDLink/ for the callback above to search.
                    task.execute(new String[]{"/UDLink/"});
                    return;
                }
            }
        }

        this.reloadListing();
    }

    @Override
    public void onReady() {
    }

    @Override
    public int getDefaultTabIndex() {
        // This matches the video page's position, third, in CloudPagerAdapter, just as the music
        // fragment's 0 matches its first position.
        return 2;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        this.setListView((AbsListView)view.findViewById(R.id.cloudVideoGridView));
    }

    @Override
    public void bindContainer(DiscMode ejectType) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(ejectType, "ejectType");
    }

    @Override
    public void onFileListed(BrowseEntry info) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(info, "info");
        // The adapter is built only on the first call after creation or after reloadListing; later
        // calls just wire up the list view again.
        if (this.getFileAdapter() == null) {
            this.showWaitProgress();
            this.setFileAdapter((FileListAdapterBase) (new CloudMediaGridAdapter(true)));
            this.openFolder(info);
        }

        final AbsListView listView = this.getListView();
        if (listView != null) {
            // The adapter and both listeners are set again on every call.
            listView.setAdapter(this.getFileAdapter());
            listView.setOnItemClickListener((AdapterView.OnItemClickListener)(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions index cloudFileList directly, so the adapter's rows must follow
                    // that list's order.
                    Object file = CloudVideoFragment.this.getCloudFileList().get(position);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(file, "cloudFileList[position]");
                    BrowseEntry entry = (BrowseEntry)file;
                    // Clicks on files do nothing. Below the top level (stack size over 1), the
                    // ".." row at 0 goes up one level; any other folder is opened.
                    if (entry.isDirectory) {
                        if (position == 0 && CloudVideoFragment.this.getPathStack().size() > 1) {
                            CloudVideoFragment.this.showCurrentListing();
                        } else {
                            CloudVideoFragment.this.openFolder(entry);
                        }
                    }

                }
            }));
            listView.setOnItemLongClickListener((AdapterView.OnItemLongClickListener)(new AdapterView.OnItemLongClickListener() {
                @Override
                public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Every long press, whether on a file or a folder, goes to the delete
                    // confirmation and is consumed.
                    CloudVideoFragment.this.showDeleteConfirm(position);
                    return true;
                }
            }));
            Drawable selector = listView.getSelector();
            if (selector != null) {
                // Alpha 0 hides the list's selection highlight.
                selector.setAlpha(0);
            }
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearCache();
    }

    /**
     * Maps view ids to views under the fragment's root view; it is cleared in onDestroyView.
     */
    private HashMap viewCache11;

    @Override
    public View findCachedView(int viewId) {
        if (this.viewCache11 == null) {
            this.viewCache11 = new HashMap();
        }

        View cached = (View)this.viewCache11.get(viewId);
        // A null entry triggers a fresh lookup, and if there is no root view yet, null is returned
        // and nothing is cached.
        if (cached == null) {
            View root = this.getView();
            if (root == null) {
                return null;
            }

            cached = root.findViewById(viewId);
            this.viewCache11.put(viewId, cached);
        }

        return cached;
    }

    @Override
    public void clearCache() {
        if (this.viewCache11 != null) {
            this.viewCache11.clear();
        }

    }

    public static final class CloudVideoFactory {
        public final CloudVideoFragment newInstance() {
            return new CloudVideoFragment();
        }

        private CloudVideoFactory() {
        }

        public CloudVideoFactory(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }

    public CloudVideoFragment() {
        super(R.layout.fragment_cloud_video);
    }

    /**
     * Shared factory that the pager adapter uses to create the video page.
     */
    public static final CloudVideoFactory FACTORY = new CloudVideoFactory((kotlin.jvm.internal.DefaultConstructorMarker) null);
}
