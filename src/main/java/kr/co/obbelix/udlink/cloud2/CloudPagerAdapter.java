/*
 * Supplies three cloud pages to a pager, music, photo and video in that order, with a title taken
 * from string resources at the same index. The constructor builds one fragment per page.
 * instantiateItem then swaps in whichever fragment the fragment manager actually returns, which
 * can be a restored instance. That way refreshFragments reaches the live fragments and tells each
 * one that its container is ready.
 */
package kr.co.obbelix.udlink.cloud2;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.cloud.fragment.CloudMusicFragment;
import kr.co.obbelix.udlink.cloud.fragment.CloudPhotoFragment;
import kr.co.obbelix.udlink.cloud.fragment.CloudVideoFragment;

public final class CloudPagerAdapter extends FragmentPagerAdapter{
    /**
     * Title indexes line up with the fragments list, so a position above 2 throws.
     */
    private final Integer titles[];

    public CloudPagerAdapter(FragmentManager fm) {
        super(fm);
        titles = new Integer[]{R.string.title_cloud_music, R.string.title_cloud_photo, R.string.title_cloud_video};
        // Passing false means the music page is not created from the container, so its
        // skip-tab-focus setting is false.
        fragments.add(CloudMusicFragment.FACTORY.newInstance(false));
        fragments.add(CloudPhotoFragment.Companion.newInstance());
        fragments.add(CloudVideoFragment.FACTORY.newInstance());
    }

    /**
     * Field initializers run before the constructor body, so the list already exists for the adds
     * above.
     */
    private final ArrayList<CloudListFragment> fragments = new ArrayList<>();

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return HLDS.getStringById(titles[position]);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment result = fragments.get(position);

        return result;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        // Storing the returned fragment keeps the list pointing at live, possibly restored
        // fragments; the cast requires every page fragment to be a CloudListFragment.
        fragments.set(position, (CloudListFragment) item);
        return item;
    }

    public final void refreshFragments() {
        for ( CloudListFragment f : fragments ) {
            // For the music page this runs setupAdapter again, and for the video page it repeats
            // the provider lookup.
            f.onContainerReady();
        }
    }
}
