/*
 * Supplies the six category pages of a ViewPager and fans shared events out to them. The
 * constructor builds one fragment per category in a fixed order, and that order sets each page's
 * index. instantiateItem stores whatever instance the FragmentManager hands back, so the list
 * keeps pointing at the attached fragments, including ones restored after recreation. The dispatch
 * methods and refreshAll forward a URI, a name, a disc mode, a network flag or a ready signal to
 * every entry.
 */
package kr.co.obbelix.udlink.explorer.pager;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

import kr.co.obbelix.udlink.activity.container.DiscMode;
import kr.co.obbelix.udlink.onboarding.CategoryFragment;
import kr.co.obbelix.udlink.audio.container.AudioContainerFragment;
import kr.co.obbelix.udlink.backup3.BackupFragment;
import kr.co.obbelix.udlink.cloud2.ContainerFragment;
import kr.co.obbelix.udlink.settings.callback.DiscInfoFragment;
import kr.co.obbelix.udlink.explorer2.ExplorerContainerFragment;
import kr.co.obbelix.udlink.settings.menu.SettingsFragment;

public final class ExplorerPagerAdapter extends FragmentPagerAdapter {
    /**
     * An entry's index in this list is its page position. getItem, getFragment and instantiateItem
     * all depend on that alignment.
     */
    private final ArrayList<CategoryFragment> fragments = new ArrayList<>();

    public ExplorerPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.fragments.add(DiscInfoFragment.FACTORY.create());
        this.fragments.add(ExplorerContainerFragment.FACTORY.create());
        this.fragments.add(AudioContainerFragment.FACTORY.create());
        this.fragments.add(BackupFragment.Companion.create());
        this.fragments.add(ContainerFragment.Factory.create());
        this.fragments.add(SettingsFragment.factory.newInstance());
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    /**
     * Each dispatch reaches every page, including ones never attached. Receivers guard themselves,
     * as ExplorerContainerFragment does with isAdded.
     */
    public final void dispatchUri(Uri uri) {
        for (CategoryFragment fragment : this.fragments) {
            fragment.onUriChanged(uri);
        }
    }

    public final void dispatchName(String name) {
        for (CategoryFragment fragment : this.fragments) {
            fragment.setName(name);
        }
    }

    public final void dispatchDiscType(DiscMode discType) {
        for (CategoryFragment fragment : this.fragments) {
            fragment.bindContainer(discType);
        }
    }

    public final void dispatchOnlineStatus(boolean online) {
        for (CategoryFragment fragment : this.fragments) {
            fragment.onNetworkChanged(online);
        }
    }

    @Override
    public CategoryFragment getItem(int position) {
        return this.fragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super may return an existing fragment found in the FragmentManager instead of the one
        // from getItem. Storing it keeps later dispatches aimed at the live instance.
        Object item = super.instantiateItem(container, position);
        this.fragments.set(position, (CategoryFragment) item);
        return item;
    }

    public final void refreshAll() {
        for (CategoryFragment fragment : this.fragments) {
            fragment.onContainerReady();
        }
    }

    /**
     * Valid positions are 0 to 5. Any other position throws from ArrayList.get.
     */
    public final CategoryFragment getFragment(int position) {
        return this.fragments.get(position);
    }
}
