package kr.co.obbelix.udlink.settings.info;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.DiscMode;
import kr.co.obbelix.udlink.onboarding.CategoryFragment;
import kr.co.obbelix.udlink.settings.menu.SettingsFragment;

public final class AppInfoFragment extends CategoryFragment {
    public static final Factory factory = new Factory();
    /**
     * Maps view ids to views found in the current layout; it is created on the first lookup.
     */
    private HashMap viewCache;

    // Looks up a view by id, caching it until the cache is cleared.
    public View findViewCached(int id) {
        if (this.viewCache == null)
            this.viewCache = new HashMap();
        // A view missing from the layout is cached as null and looked up again on the next call;
        // when getView() yields no view, null is returned and nothing is cached.
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            View v = getView();
            if (v == null)
                return null;
            view = v.findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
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
        Fragment parentFrag = getParentFragment();
        // Only a SettingsFragment parent can show the menu; with any other parent, or none, the
        // call does nothing.
        SettingsFragment fragment = parentFrag instanceof SettingsFragment ? (SettingsFragment) parentFrag : null;
        if (fragment != null)
            fragment.showMenu();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cached views belong to the destroyed view hierarchy, so they are dropped before a new
        // view is created.
        clearCache();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((LinearLayout) findViewCached(R.id.btnSettingsBack)).requestFocus();
        LinearLayout btnBack = (LinearLayout) findViewCached(R.id.btnSettingsBack);
        // Clicking back returns a SettingsFragment parent to its menu, the same as
        // notifyContainer.
        if (btnBack != null)
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    Fragment parentFrag = getParentFragment();
                    SettingsFragment fragment = parentFrag instanceof SettingsFragment ? (SettingsFragment) parentFrag : null;
                    if (fragment != null)
                        fragment.showMenu();
                }
            });
        View v = getView();
        android.view.View copyRightView = v.findViewById(R.id.tvCopyRight);
        TextView tvCopyRight = (TextView) copyRightView;
        // The about_copyright resource is used as a format string, with the fixed version text as
        // its one argument.
        String format = java.lang.String.format(getString(R.string.about_copyright), "2.17.1075b");
        tvCopyRight.setText(format);
    }

    /**
     * Creates instances for SettingsFragment, which reaches it through the static factory field.
     */
    public static final class Factory {
        public final AppInfoFragment newInstance() {
            return new AppInfoFragment();
        }

        private Factory() {
        }
    }

    public AppInfoFragment() {
        super(R.layout.fragment_settings_appinfo);
    }
}
