/*
 * Fills a system-information screen in the settings menu with the device model, the Android
 * release and a battery percentage. When the container activity reports one, it also shows the
 * drive's vendor id, product id and firmware version. The back button returns the parent
 * SettingsFragment to its menu. Views come from a cache that is emptied when the view is
 * destroyed.
 */
package kr.co.obbelix.udlink.settings.info;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.activity.container.DiscMode;
import kr.co.obbelix.udlink.onboarding.CategoryFragment;
import kr.co.obbelix.udlink.settings.menu.SettingsFragment;
import kr.co.obbelix.udlink.util.Utils;

public final class SystemInfoFragment extends CategoryFragment {
    public static final SystemInfoFragment.Factory factory = new SystemInfoFragment.Factory();
    /**
     * Maps view ids to views in the current layout; findViewCached creates it lazily.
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
        // Only a SettingsFragment parent can show the menu; with any other parent, or none,
        // nothing happens.
        SettingsFragment fragment = parentFrag instanceof SettingsFragment ? (SettingsFragment) parentFrag : null;
        if (fragment != null)
            fragment.showMenu();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cached views belong to the destroyed hierarchy, so they are dropped before a new view is
        // created.
        clearCache();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextView tvDeviceName = (TextView) findViewCached(R.id.tvDeviceName);
        tvDeviceName.setText(Build.MODEL);
        TextView tvDeviceAndroidVersion = (TextView) findViewCached(
                R.id.tvDeviceAndroidVersion);
        tvDeviceAndroidVersion.setText(Build.VERSION.RELEASE);
        // When isContainerReady() is true, the level shown is fixed at 100; otherwise it is read
        // from the activity through Utils.getBatteryLevel. For example, a level of 57 is shown as
        // "57%".
        int mBatteryLevel = isContainerReady() ? 100 : Utils.getBatteryLevel((Context) getActivity());
        TextView tvDeviceBattery = (TextView) findViewCached(R.id.tvDeviceBattery);
        tvDeviceBattery.setText(mBatteryLevel + "%");
        ((LinearLayout) findViewCached(R.id.btnSettingsBack)).requestFocus();
        ContainerActivity container = getContainerActivity();
        if (container != null) {
            // The drive fields are set only when both a container and its identity map exist;
            // otherwise they keep the layout's text.
            Map<String, String> driveInfo = container.getDriveIdentity();
            if (driveInfo != null) {
                TextView tvVendorID = (TextView) findViewCached(R.id.tvVendorID);
                // A key missing from the map gives null, which the TextView shows as empty text.
                tvVendorID.setText(driveInfo.get("vendorID"));
                TextView tvProductID = (TextView) findViewCached(R.id.tvProductID);
                tvProductID.setText(driveInfo.get("productID"));
                TextView tvFWVersion = (TextView) findViewCached(R.id.tvFWVersion);
                tvFWVersion.setText(driveInfo.get("fwVersion"));
            }
        }
        // The back button's click mirrors notifyContainer: it asks a SettingsFragment parent to
        // show the menu.
        LinearLayout btnBack = (LinearLayout) findViewCached(R.id.btnSettingsBack);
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
    }

    /**
     * Creates instances for SettingsFragment, which reaches it through the static factory field.
     */
    public static final class Factory {
        public final SystemInfoFragment newInstance() {
            return new SystemInfoFragment();
        }

        private Factory() {
        }
    }

    public SystemInfoFragment() {
        super(R.layout.fragment_system_info);
    }
}
