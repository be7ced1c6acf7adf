/*
 * Shows the user's cloud music albums in a grid. setupAdapter either creates a
 * CloudAlbumGridAdapter that is handed messageHandler, or reloads the existing one. messageHandler
 * reacts to codes 20, 21 and 2000 by switching the no-albums layout, reloading or redrawing the
 * grid, and hiding the wait progress. A tap loads an album into the player fragment when the
 * network is up, and a long press goes to CloudMusicItemLongClickListener for deletion. Views
 * found by id are cached in a map that onDestroyView clears.
 */
package kr.co.obbelix.udlink.cloud.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.HashMap;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.activity.container.DiscMode;
import kr.co.obbelix.udlink.cloud2.CloudListFragment;
import kr.co.obbelix.udlink.explorer.pager.ContainerFragment;
import kr.co.obbelix.udlink.fragment.audio.album.cloud.CloudAlbumGridAdapter;
import kr.co.obbelix.udlink.fragment.audio.album.cloud.CloudAudioAlbumInfoEntity;
import kr.co.obbelix.udlink.media.BrowseEntry;
import kr.co.obbelix.udlink.util.Utils;

public final class CloudMusicFragment extends CloudListFragment {
    /**
     * The handler is bound to the main looper, so handleMessage runs on the UI thread whichever
     * thread sends the message; codes other than 20, 21 and 2000 are ignored.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        /**
         * 핸들 메시지
         */
        @Override
        public void handleMessage(Message msg) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(msg, "msg");
            CloudAlbumGridAdapter gridAdapter;
            switch(msg.what) {
                // Code 20 sets the no-albums layout from the current count and only then starts
                // another album load, so the empty check sees the count from before that load.
                case 20:
                    gridAdapter = CloudMusicFragment.this.adapter;
                    if (gridAdapter != null) {
                        LinearLayout noAlbumLayout = (LinearLayout)CloudMusicFragment.this.findCachedView(R.id.layoutNoAudioCloudAlbum);
                        if (noAlbumLayout != null) {
                            boolean empty = gridAdapter.getCount() == 0;
                            noAlbumLayout.setVisibility(Utils.toVisibility(empty));
                        }
                    }

                    gridAdapter = CloudMusicFragment.this.adapter;
                    if (gridAdapter != null) {
                        gridAdapter.loadAlbums();
                    }

                    CloudMusicFragment.this.hideWaitProgress();
                    HLDS.logDebug("CloudMusicFragment", "dismissProgressDialog " + msg.what);
                    break;
                // Codes 21 and 2000 share one path: they update the no-albums layout and only
                // redraw the grid, without loading again.
                case 21:
                case 2000:
                    gridAdapter = CloudMusicFragment.this.adapter;
                    if (gridAdapter != null) {
                        LinearLayout noAlbumLayout = (LinearLayout)CloudMusicFragment.this.findCachedView(R.id.layoutNoAudioCloudAlbum);
                        if (noAlbumLayout != null) {
                            boolean empty = gridAdapter.getCount() == 0;
                            noAlbumLayout.setVisibility(Utils.toVisibility(empty));
                        }
                    }

                    gridAdapter = CloudMusicFragment.this.adapter;
                    if (gridAdapter != null) {
                        gridAdapter.notifyDataSetChanged();
                    }

                    CloudMusicFragment.this.hideWaitProgress();
                    HLDS.logDebug("CloudMusicFragment", "dismissProgressDialog " + msg.what);
            }

        }
    };
    /**
     * Created by the first setupAdapter call and reused after that; it is null before then, which
     * is why every user checks it.
     */
    private CloudAlbumGridAdapter adapter;
    /**
     * Set in onViewCreated; while it is null, setupAdapter skips all the grid wiring.
     */
    private GridView gridView;

    /**
     * Runs from both onActivityCreated and onContainerReady, so it can run several times. A second run reuses
     * the adapter, empties its album list and reloads. The grid listeners are set again on each
     * run.
     */
    private final void setupAdapter() {
        ContainerActivity containerActivity = this.getContainerActivity();
        if (containerActivity != null && containerActivity.isCloudSignedIn()) {
            // The wait progress is shown only for a signed-in user, and messageHandler hides it on
            // code 20, 21 or 2000.
            this.showWaitProgress();
        }

        CloudAlbumGridAdapter currentAdapter = this.adapter;
        if (currentAdapter == null) {
            this.adapter = new CloudAlbumGridAdapter(false, this.messageHandler);
        } else if (currentAdapter != null) {
            // The existing adapter object is kept across runs; its album list is emptied in place
            // before the new load.
            currentAdapter.getAlbumList().clear();
            currentAdapter.loadAlbums();
        }

        GridView grid = this.gridView;
        if (grid != null) {
            grid.setAdapter(this.adapter);
            grid.setOnItemClickListener((AdapterView.OnItemClickListener)(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CloudAlbumGridAdapter gridAdapter = CloudMusicFragment.this.adapter;
                    if (gridAdapter != null) {
                        // The network check comes first, so a tap while offline only shows a toast
                        // and never reaches the player.
                        if (Utils.isNetworkConnected()) {
                            // The cast requires every grid item to be a CloudAudioAlbumInfoEntity.
                            CloudAudioAlbumInfoEntity cloudAudioAlbumInfoEntity = (CloudAudioAlbumInfoEntity) gridAdapter.getItem(position);
                            ContainerActivity containerActivity = CloudMusicFragment.this.getContainerActivity();
                            if (containerActivity != null) {
                                // If either the activity or its player fragment is missing, the
                                // tap does nothing.
                                ContainerFragment principalFragment = containerActivity.getPlayerFragment();
                                if (principalFragment != null) {
                                    principalFragment.loadCloudAlbum(cloudAudioAlbumInfoEntity);
                                }
                            }
                        } else {
                            ContainerActivity ua = CloudMusicFragment.this.getContainerActivity();
                            if (ua != null) {
                                Toast.makeText(ua, R.string.checkInternet, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }));
            grid.setOnItemLongClickListener((AdapterView.OnItemLongClickListener)(new CloudMusicItemLongClickListener(this)));
            LinearLayout noAlbumLayout = (LinearLayout)this.findCachedView(R.id.layoutNoAudioCloudAlbum);
            if (noAlbumLayout != null) {
                // This uses the grid's own count, which reflects the adapter set just above.
                boolean empty = grid.getCount() == 0;
                noAlbumLayout.setVisibility(Utils.toVisibility(empty));
            }
        }

    }

    /**
     * A static accessor that lets CloudMusicItemLongClickListener reach the private adapter; it
     * returns null before setupAdapter has run.
     */
    public static final CloudAlbumGridAdapter getAdapter(CloudMusicFragment fragment) {
        return fragment.adapter;
    }

    /**
     * Only redraws from the adapter's current data and does not fetch albums again.
     */
    public final void reloadListing() {
        CloudAlbumGridAdapter currentAdapter = this.adapter;
        if (currentAdapter != null) {
            currentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        this.gridView = (GridView) view.findViewById(R.id.cloudAlbumGridView1);
        GridView grid = this.gridView;
        if (grid != null) {
            Drawable selector = grid.getSelector();
            if (selector != null) {
                // Setting alpha to 0 hides the grid's selection highlight.
                selector.setAlpha(0);
            }
        }

    }

    @Override
    public void onContainerReady() {
        super.onContainerReady();
        // Adapter setup runs again each time the container reports ready, for example through
        // CloudPagerAdapter.refreshFragments.
        setupAdapter();
    }

    @Override
    public void onReady() {

    }

    @Override
    public int getDefaultTabIndex() {
        return 0;
    }

    @Override
    public void bindContainer(DiscMode ejectType) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(ejectType, "ejectType");
    }

    @Override
    public void onFileListed(BrowseEntry info) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(info, "info");
        HLDS.logDebug("CloudMusicFragment", "initAdapterView with ListingFileInfo");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearCache();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            // Reads the flag that the factory writes; when there are no arguments, the
            // skip-tab-focus setting is left as it is.
            this.setSkipTabFocus(arguments.getBoolean("CREATED_FROM_CONTAINER", false));
        }

    }

    /**
     * Maps view ids to views found under the fragment's root view.
     */
    private HashMap viewCache10;

    @Override
    public View findCachedView(int viewId) {
        if (this.viewCache10 == null) {
            this.viewCache10 = new HashMap();
        }

        View cached = (View)this.viewCache10.get(viewId);
        // A null entry, whether cached or absent, triggers a fresh lookup, so an id that has not
        // been found yet is searched again on each call.
        if (cached == null) {
            View root = this.getView();
            // Before the view exists or after it is gone, this returns null and caches nothing.
            if (root == null) {
                return null;
            }

            cached = root.findViewById(viewId);
            this.viewCache10.put(viewId, cached);
        }

        return cached;
    }

    @Override
    public void clearCache() {
        if (this.viewCache10 != null) {
            // The cache is cleared together with the view so old view references are not kept; the
            // next lookup fills it from the new view.
            this.viewCache10.clear();
        }

    }

    public static final class CloudMusicFactory {
        /**
         * The flag goes into the arguments bundle and is read back in onCreate.
         */
        public final CloudMusicFragment newInstance(boolean createdFromContainer) {
            CloudMusicFragment fragment = new CloudMusicFragment();
            Bundle args = new Bundle();
            args.putBoolean("CREATED_FROM_CONTAINER", createdFromContainer);
            fragment.setArguments(args);
            return fragment;
        }

        private CloudMusicFactory() {
        }

        public CloudMusicFactory(DefaultConstructorMarker marker) {
            this();
        }
    }

    public CloudMusicFragment() {
        super(R.layout.fragment_cloud_music);
    }

    /**
     * Shared factory; create fragments through it so the arguments bundle read in onCreate is
     * present.
     */
    public static final CloudMusicFactory FACTORY = new CloudMusicFactory((DefaultConstructorMarker)null);
}
