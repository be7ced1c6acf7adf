/*
 * Hosts the backup screen in one of two modes, chosen by whether the inflated layout contains a
 * view pager: tabbed pages built by BackupPagerAdapter, or a single child fragment swapped into
 * layoutAudioContainer. Setup runs through startOrSelectTarget. While the activity's cloudFlag is
 * false it opens the source dialog, and BackupTargetCallback then records sourceId and targetId,
 * builds the view and sets cloudFlag true. With cloudFlag true, later calls reuse the stored ids
 * without any dialog. Readiness, disc-mode and network events are forwarded to the pager adapter's
 * pages or to the current child fragment, whichever exists. The start and restart buttons clear
 * cloudFlag so that the dialogs run again.
 */
package kr.co.obbelix.udlink.backup3;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.activity.container.DiscMode;
import kr.co.obbelix.udlink.onboarding.CategoryFragment;
import kr.co.obbelix.udlink.backup.dialog.BackupSourceDialog;
import kr.co.obbelix.udlink.backup4.BackupCloudFragment;
import kr.co.obbelix.udlink.backup4.BackupDiscFragment;
import kr.co.obbelix.udlink.backup4.BackupFilesFragment;
import kr.co.obbelix.udlink.backup4.PhotoBackupFragment;
import kr.co.obbelix.udlink.backup4.SnsBackupFragment;
import kr.co.obbelix.udlink.util.Utils;

public final class BackupFragment extends CategoryFragment {
    public static final Factory Companion = new Factory();
    /**
     * Written by BackupTargetCallback from the chosen target radio id. It stays DISC until a
     * target is chosen, and any unrecognised target id also maps to DISC.
     */
    public SourceType backupTarget = SourceType.DISC;
    /**
     * Created lazily by setupPager and reused on later calls. It stays null in single-container
     * mode, so every forwarding method checks it first.
     */
    private BackupPagerAdapter pagerAdapter;
    /**
     * The child most recently placed by bindContainer(BackupBaseFragment). It receives
     * runWhenReady and disc-mode events.
     */
    private @Nullable
    CategoryFragment currentFragment;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private FrameLayout startLayout;
    private LinearLayout selectStartButton;
    private ImageView reStartButton;
    private ImageView reStartLandButton;
    /**
     * Radio id of the chosen backup source. It selects both the child in showSourceFragment and
     * the tab in setupPager; the default opens the files fragment, or page 0.
     */
    private int sourceId = R.id.radioBackupSourceDeviceStorage;
    /**
     * Starts as the group id rather than a target radio, which keeps the start layout shown. Once
     * a target radio id is stored, the equality test fails and the layout is hidden.
     */
    private int targetId = R.id.radioGroupBackupTarget;
    private HashMap viewCache;

    public BackupFragment() {
        super(R.layout.fragment_container_backup_light);
    }

    /**
     * These static accessors let BackupTargetCallback read and write the private selection fields
     * and the pager.
     */
    public static final int getSourceId(BackupFragment fragment) {
        return fragment.sourceId;
    }

    public static final void setSourceId(BackupFragment fragment, int id) {
        fragment.sourceId = id;
    }

    public static final int getTargetId(BackupFragment fragment) {
        return fragment.targetId;
    }

    public static final void setTargetId(BackupFragment fragment, int id) {
        fragment.targetId = id;
    }

    public static final ViewPager getViewPager(BackupFragment fragment) {
        return fragment.viewPager;
    }

    /**
     * The child is recorded before the transaction commits, so events forwarded right away reach
     * it even though the replacement happens later. Any child already in the container is
     * replaced.
     */
    private final void bindContainer(BackupBaseFragment f) {
        this.currentFragment = f;
        FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.layoutAudioContainer, f);
        transaction.commit();
    }

    @Override
    public void onContainerReady() {
        if (this.isAdded()) {
            if (this.viewPager != null) {
                BackupPagerAdapter adapter = this.pagerAdapter;
                if (adapter != null) {
                    adapter.resumeAll();
                }
            }
        }
    }

    @Override
    public void onReady() {
        BackupPagerAdapter adapter = this.pagerAdapter;
        if (adapter != null) {
            adapter.pauseAll();
        }

        CategoryFragment fragment = this.currentFragment;
        if (fragment != null) {
            fragment.runWhenReady();
        }
    }

    public static final class Factory {
        private Factory() {
        }

        /**
         * Both factory methods simply construct a fresh fragment with the default selection
         * fields.
         */
        public BackupFragment newInstance() {
            return new BackupFragment();
        }

        public BackupFragment create() {
            return newInstance();
        }
    }

    public static BackupFragment newInstance() {
        return Companion.newInstance();
    }

    /**
     * Each open method is guarded by isAdded because getChildFragmentManager throws when the
     * fragment is not attached to a host.
     */
    public final void openCloudBackup() {
        if (isAdded()) {
            bindContainer(BackupCloudFragment.factory.create());
        }
    }

    public final void openDeviceBackup() {
        if (isAdded()) {
            bindContainer(BackupDiscFragment.factory.create());
        }
    }

    /**
     * Used for the device-storage source and for any unrecognised source id. It builds the files
     * fragment with its flag set to true.
     */
    public final void openDiscBackup() {
        if (isAdded()) {
            BackupFilesFragment fragment = BackupFilesFragment.newInstance(true);
            bindContainer(fragment);
        }
    }

    public final void openPhotoBackup() {
        if (isAdded()) {
            bindContainer(PhotoBackupFragment.FACTORY.create());
        }
    }

    public final void openSnsBackup() {
        if (isAdded()) {
            bindContainer(SnsBackupFragment.FACTORY.create());
        }
    }

    /**
     * Does nothing without a host activity. When cloudFlag is true, no dialog appears and the view
     * is rebuilt from the current sourceId and targetId.
     */
    public final void startOrSelectTarget() {
        ContainerActivity activity = this.getContainerActivity();
        if (activity != null) {
            if(activity.cloudFlag == false)
                new BackupSourceDialog(activity, isContainerReady(), new BackupTargetCallback(activity, this)).show();
            else
            {
                if (viewPager != null) this.setupPager();
                else showSourceFragment();
            }
        }
    }

    /**
     * Clearing cloudFlag forces the source and target dialogs to reappear.
     */
    public final void resetAndSelectTarget() {
        ContainerActivity activity = getContainerActivity();
        if (activity != null)
        {
            activity.cloudFlag = false;
        }
        startOrSelectTarget();
    }

    /**
     * Maps the source id to a child fragment. For example, radioBackupSourceSNS opens the SNS
     * fragment, and an unknown id opens the files fragment.
     */
    public final void showSourceFragment()
    {
        if (isAdded()) {
            switch (sourceId) {
                case R.id.radioBackupSourceCDDVD:
                    openDeviceBackup();
                    break;
                case R.id.radioBackupSourceCloud:
                    openCloudBackup();
                    break;
                case R.id.radioBackupSourcePhoto:
                    openPhotoBackup();
                    break;
                case R.id.radioBackupSourceSNS:
                    openSnsBackup();
                    break;
                case R.id.radioBackupSourceDeviceStorage:
                default:
                    openDiscBackup();
                    break;
            }
        }
    }

    /**
     * setAdapter comes before setupWithViewPager so that the tabs are built from the adapter's
     * pages.
     */
    public final void setupPager() {
        ViewPager pager = this.viewPager;
        if (pager != null) {
            BackupPagerAdapter adapter;
            if (this.pagerAdapter == null) {
                FragmentManager fragmentManager = this.getChildFragmentManager();
                adapter = new BackupPagerAdapter(fragmentManager);
                this.pagerAdapter = adapter;
            }

            pager.setAdapter(this.pagerAdapter);
            TabLayout tabs = this.tabLayout;
            if (tabs != null) {
                tabs.setupWithViewPager(pager);
            }

            tabs = this.tabLayout;
            // fixed tab mode
            if (tabs != null) {
                tabs.setTabMode(1);
            }

            // Tab index for the chosen source. For example, radioBackupSourceCloud selects page 1,
            // radioBackupSourceCDDVD selects page 4, and unknown ids select page 0.
            byte page;
            switch (this.sourceId) {
                case R.id.radioBackupSourceCDDVD:
                    page = 4;
                    break;
                case R.id.radioBackupSourceCloud:
                    page = 1;
                    break;
                case R.id.radioBackupSourcePhoto:
                    page = 3;
                    break;
                case R.id.radioBackupSourceSNS:
                    page = 2;
                    break;
                case R.id.radioBackupSourceDeviceStorage:
                default:
                    page = 0;
            }

            pager.setCurrentItem(page);
        }

        // This runs even in single-container mode, so choosing a target hides the start layout in
        // both modes.
        FrameLayout v = this.startLayout;
        if (v != null) {
            v.setVisibility(Utils.toVisibility(this.targetId == R.id.radioGroupBackupTarget));
        }
    }

    @Override
    public void bindContainer(@NonNull DiscMode ejectType) {
        if (this.pagerAdapter != null) {
            BackupPagerAdapter adapter = this.pagerAdapter;
            if (adapter == null) {
                return;
            }

            adapter.applyDiscCheckType(ejectType);
        }

        CategoryFragment currentFragment = this.currentFragment;
        if (currentFragment != null) {
            currentFragment.bindContainer(ejectType);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearCache();
    }

    @Override
    public void clearCache() {
        if (this.viewCache != null) {
            HashMap cache = this.viewCache;
            if (cache == null) {
                return;
            }

            cache.clear();
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.viewPager = (ViewPager)view.findViewById(R.id.view_pager);
        this.tabLayout = (TabLayout)view.findViewById(R.id.tabs);
        this.startLayout = (FrameLayout)view.findViewById(R.id.layoutBackupStart);
        this.selectStartButton = (LinearLayout)view.findViewById(R.id.btnBackupSelectStart);
        this.reStartButton = (ImageView)view.findViewById(R.id.btnBackupSelectReStart);
        this.reStartLandButton = (ImageView)view.findViewById(R.id.btnBackupSelectReStartLand);
        final TabLayout tabs = this.tabLayout;
        if (tabs != null) {
            // Tab text uses the light color when unselected and the focused backup color when
            // selected; the indicator uses the same focused color.
            tabs.setTabTextColors(HLDS.getColorById(R.color.textcolor_light), HLDS.getColorById(R.color.backup_focused));
        }

        final TabLayout indicator = this.tabLayout;
        if (indicator != null)
        {
            indicator.setSelectedTabIndicatorColor(HLDS.getColorById(R.color.backup_focused));
        }

        final FrameLayout layout = this.startLayout;
        if (layout != null) {
            layout.setVisibility(Utils.toVisibility( this.targetId == R.id.radioGroupBackupTarget));
        }

        // The start and restart buttons clear cloudFlag before restarting, so the source dialog
        // always opens on tap.
        final LinearLayout button = this.selectStartButton;
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    ContainerActivity activity = BackupFragment.this.getContainerActivity();
                    if (activity != null) {
                        activity.cloudFlag = false;
                    }
                    BackupFragment.this.startOrSelectTarget();
                }
            });
        }

        ImageView reStart = this.reStartButton;
        if (reStart != null) {
            reStart.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    ContainerActivity activity = BackupFragment.this.getContainerActivity();
                    if (activity != null) {
                        activity.cloudFlag = false;
                    }
                    BackupFragment.this.startOrSelectTarget();
                }
            });
        }

    }

    @Override
    public void onNetworkChanged(boolean checked) {
        if (isAdded()) {
            if (viewPager != null) {
                final BackupPagerAdapter adapter = this.pagerAdapter;
                if (adapter != null) {
                    adapter.setAllChecked(checked);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (this.viewPager != null) {
            setupPager();
        } else {
            this.startOrSelectTarget();
        }

        final Bundle argument = this.getArguments();
        // An INSERTED argument set to true triggers the ready work as soon as the activity exists.
        if (argument != null && argument.getBoolean("INSERTED", false)) {
            this.runWhenReady();
        }

        // The landscape restart button is wired here rather than in onViewCreated, with the same
        // cloudFlag reset and restart.
        final ImageView reStartLand = this.reStartLandButton;
        if (reStartLand != null) {
            reStartLand.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    ContainerActivity activity = BackupFragment.this.getContainerActivity();
                    if (activity != null) {
                        activity.cloudFlag = false;
                    }
                    BackupFragment.this.startOrSelectTarget();
                }
            });
        }

    }

}
