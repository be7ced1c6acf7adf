package kr.co.obbelix.udlink.shell;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import standin.drive.OpticalDrive;
import standin.host.Host;
import standin.host.StartApp;

/** Boot lines the shell tests share: an app that has been through onboarding, past its splash. */
final class Shell {
    /**
     * A boot is a new process on a device: the app's USB singleton starts empty, not holding the
     * device and context of an earlier test in this JVM.
     */
    static void freshProcess() throws Exception {
        java.lang.reflect.Field f = kr.co.obbelix.udlink.usb.UsbPermissionHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    static ContainerActivity start(Host host, OpticalDrive drive) throws Exception {
        host.app().getSharedPreferences("PREFERENCES_FILE", 0).edit().putBoolean("ONBOARD_DONE", true).commit();
        host.boot(drive == null ? StartApp.newDrive() : drive, false, null);
        ContainerActivity a = (ContainerActivity) host.top();
        if (!host.runUntil(20000, () -> !shown(a.findViewById(kr.co.obbelix.udlink.R.id.layoutSplash))))
            throw new AssertionError("the splash stays");
        return a;
    }

    /** The fragment of the given class shown anywhere under the activity, or null. */
    static <T extends Fragment> T find(FragmentActivity a, Class<T> cls) {
        return find(a.getSupportFragmentManager(), cls);
    }

    private static <T extends Fragment> T find(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f) && f.isAdded() && f.getView() != null) return cls.cast(f);
            T inner = f.isAdded() ? find(f.getChildFragmentManager(), cls) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** Whether the view and all its parents are visible. */
    static boolean shown(View v) {
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            if (v.getVisibility() != View.VISIBLE) return false;
        return true;
    }

    /**
     * Runs the app until the condition holds (at most the given time), drawing the window as the screen would: a drawer slides by
     * the frames drawn (Robolectric draws none of its own).
     */
    static boolean frames(Host host, android.app.Activity a, long millis, java.util.function.BooleanSupplier until) throws Exception {
        View root = a.getWindow().getDecorView();
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(Math.max(1, root.getWidth()),
                Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        long end = System.currentTimeMillis() + millis;
        do {
            host.run(30);
            root.draw(new android.graphics.Canvas(b));
            if (until.getAsBoolean()) return true;
        } while (System.currentTimeMillis() < end);
        return false;
    }

    static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }
}
