/*
 * Hosts one child category fragment at a time in its container layout and relays the shared
 * category events to it. showChild records the child in currentChild and, if this fragment is
 * added, replaces the layout's content through the child fragment manager; the show methods choose
 * which child. The event relays forward to currentChild only while this fragment is added, except
 * bindContainer, which skips that check. On activity creation the root child is shown, and a true
 * INSERTED argument also triggers runWhenReady.
 */
package kr.co.obbelix.udlink.explorer2;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.DiscMode;
import kr.co.obbelix.udlink.onboarding.CategoryFragment;
import kr.co.obbelix.udlink.cloud.transfer.DriveTransferFragment;
import kr.co.obbelix.udlink.cloud.transfer.DropboxFragment;
import kr.co.obbelix.udlink.explorer.storage.ExplorerDeviceStorageFragment;

public final class ExplorerContainerFragment extends CategoryFragment {
    public static final ContainerFragmentFactory FACTORY = new ContainerFragmentFactory();
    /**
     * clearCache empties this map when the view is destroyed. A null map means there is nothing to
     * clear.
     */
    private HashMap cache;
    /**
     * This is set before the isAdded check in showChild, so it names the last requested child even
     * when no transaction was committed.
     */
    private CategoryFragment currentChild;

    public ExplorerContainerFragment() {
        super(R.layout.fragment_explorer_container);
    }

    @Override
    public void bindContainer(DiscMode ejectType) {
        CategoryFragment categoryFragment = this.currentChild;
        if (categoryFragment != null) {
            categoryFragment.bindContainer(ejectType);
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // This runs on every activity creation, so a recreated fragment replaces any restored
        // child with a fresh root child.
        showRootChild();
        Bundle arguments = getArguments();
        // Missing arguments and a missing key both count as false, which skips runWhenReady.
        if (arguments != null && arguments.getBoolean("INSERTED", false)) {
            runWhenReady();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearCache();
    }

    private final void showChild(CategoryFragment categoryFragment) {
        this.currentChild = categoryFragment;
        // The child fragment manager can't be used before attachment, so in that case only
        // currentChild is updated and this call shows nothing.
        if (isAdded()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.layoutExplorerContainer, categoryFragment);
            // commit schedules the replacement on the main thread instead of running it at once.
            transaction.commit();
        }
    }

    @Override
    public void clearCache() {
        HashMap hashMap = this.cache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public void notifyContainer() {
        // Passing null removes any log listener set on HLDS.
        HLDS.setLogListener((HLDS.LogListener) null);
    }

    @Override
    public void onContainerReady() {
        if (!isAdded()) {
            return;
        }
        CategoryFragment categoryFragment = this.currentChild;
        if (categoryFragment != null) {
            categoryFragment.onContainerReady();
        }
    }

    @Override
    public void onNetworkChanged(boolean z) {
        if (!isAdded()) {
            return;
        }
        CategoryFragment categoryFragment = this.currentChild;
        if (categoryFragment != null) {
            categoryFragment.onNetworkChanged(z);
        }
    }

    @Override
    public void onReady() {
        // Switch to the device storage view on the main thread once attached
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                // This is checked again inside the posted task because the fragment can be
                // detached between posting and running. Without the check, a detached fragment
                // would still record a new currentChild.
                if (ExplorerContainerFragment.this.isAdded()) {
                    ExplorerContainerFragment.this.showHomeChild();
                }
            }
        });
    }

    /**
     * ExplorerFragment is the first child shown. showHomeChild swaps in the device storage child,
     * and onReady uses it.
     */
    public final void showRootChild() {
        showChild(ExplorerFragment.Companion.newInstance());
    }

    public final void showHomeChild() {
        showChild(ExplorerDeviceStorageFragment.Companion.newInstance());
    }

    public final void showMediaChild() {
        showChild(DropboxFragment.FACTORY.create());
    }

    public final void showDiscChild() {
        showChild(DriveTransferFragment.Companion.newInstance());
    }

    @Override
    public void onUriChanged(Uri uri) {
        if (!isAdded()) {
            return;
        }
        CategoryFragment categoryFragment = this.currentChild;
        if (categoryFragment != null) {
            categoryFragment.onUriChanged(uri);
        }
    }

    @Override
    public void setName(String name) {
        if (!isAdded()) {
            return;
        }
        CategoryFragment categoryFragment = this.currentChild;
        if (categoryFragment != null) {
            categoryFragment.setName(name);
        }
    }

    /**
     * Each detail call builds a new child carrying its arguments and replaces the current one. No
     * back stack entry is added, so going back does not return to the previous child.
     */
    public final void showFileDetail(String path, Uri uri, String deviceName) {
        showChild(ExplorerFragment2.Companion.newInstance(path, uri, deviceName));
    }

    public final void showFolderDetail(String path, String deviceName) {
        showChild(ExplorerFragment3.Companion.newInstance(path, deviceName));
    }

    /**
     * The private constructor leaves FACTORY as the only instance. create returns a fragment
     * without arguments, so the INSERTED path in onActivityCreated stays off.
     */
    public static final class ContainerFragmentFactory {
        private ContainerFragmentFactory() {
        }

        public final ExplorerContainerFragment create() {
            return new ExplorerContainerFragment();
        }
    }
}
