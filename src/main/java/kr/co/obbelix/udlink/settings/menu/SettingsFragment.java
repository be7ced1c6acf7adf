/*
 * Hosts the settings menu: a list or grid of three titles, chosen by a landscape flag, plus a
 * container where a child detail fragment is shown in place of the menu. Picking an item adds the
 * matching detail fragment and hides the list; showMenu removes that fragment and shows the list
 * again. detailFragment records which screen is open. notifyContainer uses it to decide between
 * closing the detail and switching the activity to its main tab.
 */
package kr.co.obbelix.udlink.settings.menu;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.activity.container.DiscMode;
import kr.co.obbelix.udlink.onboarding.CategoryFragment;
import kr.co.obbelix.udlink.settings.info.AppInfoFragment;
import kr.co.obbelix.udlink.settings.info.PrivacySettingsFragment;
import kr.co.obbelix.udlink.settings.info.SystemInfoFragment;

public final class SettingsFragment extends CategoryFragment {

    public static final Factory factory = new Factory();

    private HashMap viewCache;
    /**
     * String resource ids for the menu; position 0 opens system info, 1 opens app info and 2 opens
     * privacy settings.
     */
    private Integer[] menuTitles = {
            R.string.settings_system_drive_info,
            R.string.settings_app_info,
            R.string.settings_privacy_info
    };

    private AbsListView listView;
    /**
     * Non-null only while a detail screen is added; showMenu clears it.
     */
    private CategoryFragment detailFragment;

    public SettingsFragment() {
        super(R.layout.fragment_settings);
    }

    @Override
    public void onReady() {
    }

    @Override
    public void bindContainer(DiscMode ejectType) {
    }

    @Override
    public void clearCache() {
        if (viewCache != null)
            viewCache.clear();
    }

    @Override
    public void notifyContainer() {
        super.notifyContainer();
        // With no detail open, the event leaves settings for the main tab; with one open, it only
        // goes back to the menu.
        if (detailFragment == null) {
            ContainerActivity container = getContainerActivity();
            if (container != null) {
                container.selectMainTab();
            }
        } else {
            showMenu();
        }
    }

    private void showDetail(CategoryFragment fragment) {
        FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
        transaction.add(R.id.layoutSettingContainer, fragment);
        // commitNow runs the add synchronously, before the list is hidden and the field is set.
        transaction.commitNow();
        if (listView != null)
            listView.setVisibility(View.GONE);
        detailFragment = fragment;
    }

    public final void showMenu() {
        if (detailFragment != null) {
            FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
            transaction.remove(detailFragment);
            // Removal is committed asynchronously, while the list becomes visible and the field is
            // cleared at once.
            transaction.commit();
        }
        if (listView != null)
            listView.setVisibility(View.VISIBLE);
        detailFragment = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.listView = view.findViewById(R.id.listViewSettings);
        if (listView != null)
            listView.setVisibility(View.VISIBLE);
        // The landscape_mode boolean resource picks the grid adapter; otherwise rows come from
        // ListAdapter2. Both adapters get the same titles.
        if (listView != null)
            listView.setAdapter(this.getResources().getBoolean(R.bool.landscape_mode) ? new GridAdapter(menuTitles) :
                    new ListAdapter2(menuTitles));
        if (listView != null)
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    CategoryFragment fragment;
                    // Position 0, and any position not listed, falls to the default and opens
                    // system info; position 3 yields no fragment, so that click does nothing.
                    switch (position) {
                        case 1: {
                            fragment = AppInfoFragment.factory.newInstance();
                            break;
                        }

                        case 2: {
                            fragment = PrivacySettingsFragment.Companion.newInstance();
                            break;
                        }

                        case 3: {
                            fragment = null;
                            break;
                        }

                        default: {
                            fragment = SystemInfoFragment.factory.newInstance();
                            break;
                        }
                    }

                    if (fragment != null)
                        showDetail(fragment);
                }
            });
        if (listView != null) {
            Drawable drawable = listView.getSelector();
            // A zero alpha makes the selector highlight invisible.
            if (drawable != null)
                drawable.setAlpha(0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops cached views along with the destroyed hierarchy.
        clearCache();
    }

    public static final class Factory {
        public final SettingsFragment newInstance() {
            return new SettingsFragment();
        }

        private Factory() {
        }
    }
}
