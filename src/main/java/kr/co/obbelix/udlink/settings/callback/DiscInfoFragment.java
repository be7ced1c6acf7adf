package kr.co.obbelix.udlink.settings.callback;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.activity.container.DiscMode;
import kr.co.obbelix.udlink.onboarding.CategoryFragment;
import kr.co.obbelix.udlink.usb.UsbPermissionHelper;

/**
 * Menu page 0 (device search): whether a USB drive is attached, the drive's vendor ID, product ID
 * and firmware version from the container, and the mode of the disc in it.
 */
public final class DiscInfoFragment extends CategoryFragment {
    public static final Factory FACTORY = new Factory();

    public static DiscInfoFragment newInstance() {
        return FACTORY.create();
    }

    public DiscInfoFragment() {
        super(R.layout.fragment_disc_info);
    }

    @Override
    public void onReady() {
        showDriveState();
    }

    @Override
    public void bindContainer(DiscMode ejectType) {
        showDiscState(ejectType);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showDriveState();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
            showDriveState();
    }

    /**
     * Does nothing before the view exists. The drive fields are filled only while a device is
     * attached and the container can read the drive's identity.
     */
    private void showDriveState() {
        View root = getView();
        if (root == null)
            return;

        boolean attached = UsbPermissionHelper.getInstance(requireContext()).getDevice() != null;
        TextView tvDriveState = root.findViewById(R.id.tvDriveState);
        tvDriveState.setText(attached ? R.string.drive_connected : R.string.drive_not_connected);

        ContainerActivity container = getContainerActivity();
        if (container == null)
            return;

        showDiscState(container.getDiscState());
        Map<String, String> driveInfo = attached ? container.getDriveIdentity() : null;
        if (driveInfo != null) {
            ((TextView) root.findViewById(R.id.tvVendorID)).setText(driveInfo.get("vendorID"));
            ((TextView) root.findViewById(R.id.tvProductID)).setText(driveInfo.get("productID"));
            ((TextView) root.findViewById(R.id.tvFWVersion)).setText(driveInfo.get("fwVersion"));
        }
    }

    private void showDiscState(DiscMode mode) {
        View root = getView();
        if (root != null)
            ((TextView) root.findViewById(R.id.tvDiscState)).setText(mode.getLabel());
    }

    public static final class Factory {
        public final DiscInfoFragment create() {
            return new DiscInfoFragment();
        }

        private Factory() {
        }
    }
}
