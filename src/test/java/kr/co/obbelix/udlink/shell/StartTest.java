/*
 * Covers the start of the app: the timed splash with the version, the portrait and landscape
 * containers, the onboarding pager with its skip and done paths, and a refused storage permission.
 * Most tests set the ONBOARD_DONE preference before booting so the container shows first; the
 * onboarding tests leave it unset so OnBoardActivity comes first. inquired scans the drive's
 * command log for an INQUIRY to show that the app went on to talk to the drive.
 */
package kr.co.obbelix.udlink.shell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.activity.onboarding.OnBoardActivity;
import kr.co.obbelix.udlink.explorer.pager.ContainerLandscapeFragment;
import kr.co.obbelix.udlink.explorer.pager.PortraitContainerFragment;
import standin.drive.OpticalDrive;
import standin.drive.ShadowUsbDrive;
import standin.host.Host;
import standin.host.ShadowVolumes;
import standin.host.StartApp;

/** Splash, onboarding, the main host, the storage permission. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUsbDrive.class, ShadowVolumes.class})
public class StartTest {
    private final Host host = new Host();

    // Resets the USB permission singleton before each test, so no test inherits an earlier boot's
    // device.
    @Before
    public void freshProcess() throws Exception { Shell.freshProcess(); }

    /** Whether the drive was sent an INQUIRY after its first `from` commands. */
    private static boolean inquired(OpticalDrive drive, int from) {
        // Holds the drive's monitor while walking the log, so the size and the entries are read
        // under the drive's lock.
        synchronized (drive) {
            // Byte 0 of each logged command is its SCSI opcode, and 0x12 is INQUIRY; entries
            // before from are skipped.
            for (int i = from; i < drive.log.size(); i++) if (drive.log.get(i)[0] == 0x12) return true;
        }
        return false;
    }

    @Test
    public void splashWithVersionThenPortraitHostWithDrawer() throws Exception {
        // Marks onboarding done so the boot goes straight to the container.
        host.app().getSharedPreferences("PREFERENCES_FILE", 0).edit().putBoolean("ONBOARD_DONE", true).commit();
        OpticalDrive drive = StartApp.newDrive();
        host.boot(drive, false, null);
        Activity a = host.top();
        assertTrue(a instanceof ContainerActivity);
        // Right after boot the splash is up and shows the app version.
        assertTrue(Shell.shown(a.findViewById(R.id.layoutSplash)));
        assertEquals("2.17.1075b", ((TextView) a.findViewById(R.id.tvAppVersion)).getText().toString());
        host.run(4000);
        // After 4000 of run time the splash is still shown; the runUntil that follows then allows
        // up to 15000 more for it to go.
        assertTrue("the splash stays 5 s", Shell.shown(a.findViewById(R.id.layoutSplash)));
        assertTrue(host.runUntil(15000, () -> !Shell.shown(a.findViewById(R.id.layoutSplash))));
        // Portrait gives a PortraitContainerFragment whose first title is the disc explorer.
        Fragment f = ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(String.valueOf(f), f instanceof PortraitContainerFragment);
        assertEquals(a.getString(R.string.title_activity_disc_explorer),
                ((TextView) a.findViewById(R.id.tvFragmentTitle)).getText().toString());
        a.findViewById(R.id.btnShowNavigationView).performClick();
        androidx.drawerlayout.widget.DrawerLayout drawer = a.findViewById(R.id.drawerLayout);
        // Shell.frames draws frames so the drawer can finish sliding open.
        assertTrue(Shell.frames(host, a, 4000, () -> drawer.isDrawerOpen(android.view.Gravity.START)));
        // Counts an INQUIRY anywhere in the log since boot.
        assertTrue("the drive is asked who it is", host.runUntil(20000, () -> inquired(drive, 0)));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeHostWithMenu() throws Exception {
        Activity a = Shell.start(host, null);
        Fragment f = ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(String.valueOf(f), f instanceof ContainerLandscapeFragment);
        // Landscape shows the menu buttons and starts with the explorer page added.
        assertTrue(Shell.shown(a.findViewById(R.id.btnMenuSettings)));
        assertTrue(Shell.find((FragmentActivity) a, kr.co.obbelix.udlink.explorer2.ExplorerContainerFragment.class) != null);
    }

    @Test
    public void onboardingFourPagesThenDoneGoesOnWithTheDrive() throws Exception {
        // ONBOARD_DONE is not set here, so the boot must reach OnBoardActivity.
        OpticalDrive drive = StartApp.newDrive();
        host.boot(drive, false, null);
        assertTrue(host.runUntil(20000, () -> host.top() instanceof OnBoardActivity));
        Activity ob = host.top();
        ViewPager pager = ob.findViewById(R.id.container);
        assertEquals(4, pager.getAdapter().getCount());
        // Lets the dot indicator lay out before its children are counted.
        host.run(300);
        ViewGroup dots = ob.findViewById(R.id.dots_indicator);
        // The indicator's first child holds one dot per page, 4 in all.
        assertEquals(4, ((ViewGroup) dots.getChildAt(0)).getChildCount());
        assertTrue(Shell.shown(ob.findViewById(R.id.intro_btn_skip)));
        assertFalse(Shell.shown(ob.findViewById(R.id.btnOnboardingDone)));
        // On the last page, index 3, the skip button gives way to the done button.
        pager.setCurrentItem(3);
        host.run(300);
        assertFalse(Shell.shown(ob.findViewById(R.id.intro_btn_skip)));
        assertTrue(Shell.shown(ob.findViewById(R.id.btnOnboardingDone)));
        // Only an INQUIRY logged after this point counts, so an earlier one cannot pass the test.
        int before = drive.log.size();

        ob.findViewById(R.id.btnOnboardingDone).performClick();
        host.run(500);
        // Done must persist ONBOARD_DONE as true.
        assertTrue(host.app().getSharedPreferences("PREFERENCES_FILE", 0).getBoolean("ONBOARD_DONE", false));
        Activity a = host.top();
        assertTrue(String.valueOf(a), a instanceof ContainerActivity);
        // Coming from onboarding, the container shows no splash.
        assertFalse(Shell.shown(a.findViewById(R.id.layoutSplash)));
        assertTrue(host.runUntil(30000, () -> inquired(drive, before)));
    }

    @Test
    public void onboardingSkipReturnsToTheApp() throws Exception {
        host.boot(StartApp.newDrive(), false, null);
        assertTrue(host.runUntil(20000, () -> host.top() instanceof OnBoardActivity));
        Activity ob = host.top();
        // Skip must also lead to the container with no splash.
        ob.findViewById(R.id.intro_btn_skip).performClick();
        host.run(500);
        Activity a = host.top();
        assertTrue(String.valueOf(a), a instanceof ContainerActivity);
        assertFalse(Shell.shown(a.findViewById(R.id.layoutSplash)));
    }

    @Test
    public void storageRefusedLeadsToSettings() throws Exception {
        // A device whose user has not yet let the app at its files: boot without Host.grantStorage.
        host.app().getSharedPreferences("PREFERENCES_FILE", 0).edit().putBoolean("ONBOARD_DONE", true).commit();
        // Boots step by step without granting storage, so the activity has to ask for it.
        host.mountStorage(null);
        host.registerServices();
        ContainerActivity a = (ContainerActivity) host.launch();
        assertTrue(host.runUntil(20000, () -> shadowOf(a).getLastRequestedPermission() != null));
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // Read and write storage must both be among the requested permissions; others may be
        // requested too.
        assertTrue(Arrays.asList(req.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)));

        // One denial for each requested permission, in the same order.
        int[] refused = new int[req.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // Feeds the refusal straight to the activity, which must respond with a showing
        // AlertDialog.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, refused);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(d), d instanceof AlertDialog && d.isShowing());
        shadowOf(host.app()).clearNextStartedActivities();
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the click's work runs and the started intent is recorded.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent settings = shadowOf(host.app()).getNextStartedActivity();
        // The positive button opens this app's details screen in system settings through a
        // package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + host.app().getPackageName(), settings.getData().toString());
    }
}
