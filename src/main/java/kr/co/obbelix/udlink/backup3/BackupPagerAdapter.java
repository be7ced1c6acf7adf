/*
 * Feeds the backup ViewPager five category pages, with titles in the same order as the fragments.
 * It also forwards bulk calls to all five fragments at once. instantiateItem keeps the list
 * pointing at the fragment instances the FragmentManager actually attached, so the bulk calls
 * reach the pages on screen.
 */
package kr.co.obbelix.udlink.backup3;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.DiscMode;
import kr.co.obbelix.udlink.backup4.BackupCloudFragment;
import kr.co.obbelix.udlink.backup4.BackupDiscFragment;
import kr.co.obbelix.udlink.backup4.BackupFilesFragment;
import kr.co.obbelix.udlink.backup4.PhotoBackupFragment;
import kr.co.obbelix.udlink.backup4.SnsBackupFragment;
import kr.co.obbelix.udlink.onboarding.CategoryFragment;

public final class BackupPagerAdapter extends FragmentPagerAdapter {

    /**
     * Must stay in the same order and have the same length as the fragments added in the
     * constructor, because getPageTitle indexes it by page position.
     */
    private final Integer[] titleIds = {
            R.string.file, R.string.cloud, R.string.sns, R.string.photo, R.string.disc
    };
    
    /**
     * The list always holds exactly five fragments. Entries are swapped for attached instances but
     * never added or removed after the constructor.
     */
    private final ArrayList<CategoryFragment> fragments = new ArrayList<CategoryFragment>();
    
    public BackupPagerAdapter(FragmentManager fm) {
        super(fm);
        // The add order here sets the page positions 0 to 4.
        fragments.add(BackupFilesFragment.newInstance(false));
        fragments.add(BackupCloudFragment.factory.create());
        fragments.add(SnsBackupFragment.FACTORY.create());
        fragments.add(PhotoBackupFragment.FACTORY.create());
        fragments.add(BackupDiscFragment.factory.create());
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // FragmentPagerAdapter can return a fragment the FragmentManager already holds instead of
        // calling getItem. Storing that result keeps the bulk methods working on live instances.
        Object item = super.instantiateItem(container, position);
        fragments.set(position, (CategoryFragment) item);
        return item;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
    
    /**
     * Positions outside 0 to 4 throw, because the title array has only five entries.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return HLDS.getStringById(titleIds[position]);
    }

    /**
     * Calls onContainerReady on each of the five fragments.
     */
    public final void pauseAll() {
        for (CategoryFragment frag : fragments) {
            frag.onContainerReady();
        }
    }

    public final void resumeAll() {
        for (CategoryFragment frag : fragments) {
            frag.runWhenReady();
        }
    }

    /**
     * Passes the flag to each fragment's onNetworkChanged.
     */
    public final void setAllChecked(boolean checked) {
        for (CategoryFragment frag : fragments) {
            frag.onNetworkChanged(checked);
        }
    }

    /**
     * Hands the same DiscMode to each fragment through bindContainer.
     */
    public final void applyDiscCheckType(DiscMode discCheckType) {
        for (CategoryFragment frag : fragments) {
            frag.bindContainer(discCheckType);
        }
    }
    
}
