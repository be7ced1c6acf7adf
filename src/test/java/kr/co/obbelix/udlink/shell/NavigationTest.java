/*
 * Drives the main container activity in portrait and landscape and checks that each of the six
 * navigation entries lands on the page class at the same index of PAGES. It also checks that the
 * settings sub-pages open from the settings list and close again. Every test boots through
 * Shell.start, which marks onboarding done and waits for the splash to go. freshProcess runs
 * before each test so the app's USB permission singleton starts empty. Host.run and runUntil
 * advance the app, and Shell.frames also draws the window so the drawer can slide.
 */
package kr.co.obbelix.udlink.shell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.audio.container.AudioContainerFragment;
import kr.co.obbelix.udlink.backup3.BackupFragment;
import kr.co.obbelix.udlink.explorer.pager.ContainerLandscapeFragment;
import kr.co.obbelix.udlink.explorer2.ExplorerContainerFragment;
import kr.co.obbelix.udlink.settings.callback.DiscInfoFragment;
import kr.co.obbelix.udlink.settings.info.AppInfoFragment;
import kr.co.obbelix.udlink.settings.info.PrivacySettingsFragment;
import kr.co.obbelix.udlink.settings.info.SystemInfoFragment;
import kr.co.obbelix.udlink.settings.menu.SettingsFragment;
import standin.drive.ShadowUsbDrive;
import standin.host.Host;
import standin.host.ShadowVolumes;

/** The six pages from the drawer and the menu buttons, the account header, settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUsbDrive.class, ShadowVolumes.class})
public class NavigationTest {
    // JUnit builds a new test instance for each test method, so each test gets its own Host.
    private final Host host = new Host();

    // Clears UsbPermissionHelper's static instance by reflection, so no device or context is
    // carried over from a test that ran earlier in the same JVM.
    @Before
    public void freshProcess() throws Exception { Shell.freshProcess(); }
    // Indexed like the items, titles and buttons arrays below: pager or menu position i must hold
    // an instance of PAGES[i], so reordering one array without the others breaks both navigation
    // tests.
    private static final Class<?>[] PAGES = {DiscInfoFragment.class, ExplorerContainerFragment.class,
            AudioContainerFragment.class, BackupFragment.class, kr.co.obbelix.udlink.cloud2.ContainerFragment.class,
            SettingsFragment.class};

    @Test
    public void drawerSwitchesTheSixPagesAndShowsTheAccount() throws Exception {
        // A null drive makes Shell.start boot with StartApp.newDrive().
        ContainerActivity a = Shell.start(host, null);
        // Waits for the activity to hold a drive object, because page 0's drive fields are checked
        // further down.
        assertTrue(host.runUntil(20000, () -> a.opticalDrive != null));
        NavigationView nav = a.findViewById(R.id.navigationView);
        View header = nav.getHeaderView(0);
        // With no account signed in, the header shows the account_login string as the name and
        // hides the email line.
        assertEquals(a.getString(R.string.account_login), Shell.text(header, R.id.tvLoginAccountName));
        assertFalse(Shell.shown(header.findViewById(R.id.tvLoginAccountEmail)));

        DrawerLayout drawer = a.findViewById(R.id.drawerLayout);
        ViewPager pager = a.findViewById(R.id.container_viewpager);
        int[] items = {R.id.navigation_item_search, R.id.navigation_item_explorer, R.id.navigation_item_audio,
                R.id.navigation_item_data_backup, R.id.navigation_item_cloud, R.id.navigation_item_setting};
        int[] titles = {R.string.title_activity_device_search, R.string.title_activity_disc_explorer,
                R.string.title_activity_player, R.string.title_activity_data_backup, R.string.title_cloud,
                R.string.action_settings};
        // Visits every index once in a shuffled order, so each switch leaves a different page
        // rather than stepping to a neighbour.
        for (int i : new int[]{0, 5, 2, 4, 3, 1}) {
            a.findViewById(R.id.btnShowNavigationView).performClick();
            // The drawer only slides as frames are drawn, so Shell.frames draws the window on each
            // step; plain host.run would leave it shut.
            assertTrue(Shell.frames(host, a, 4000, () -> drawer.isDrawerOpen(Gravity.START)));
            // performIdentifierAction returns true only when the item's action was handled.
            assertTrue(nav.getMenu().performIdentifierAction(items[i], 0));
            // Waits until the drawer is fully hidden, not merely no longer open, before checking
            // the pager.
            assertTrue(Shell.frames(host, a, 4000, () -> !drawer.isDrawerVisible(Gravity.START)));
            assertEquals(i, pager.getCurrentItem());
            assertEquals(a.getString(titles[i]), Shell.text(a.findViewById(R.id.container), R.id.tvFragmentTitle));
            // The assertion below needs getItem to return a fragment that already has a view, that
            // is, the instance the pager shows.
            Fragment page = ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(i);
            assertTrue(page.getClass().getName(), PAGES[i].isInstance(page) && page.getView() != null);
            if (i == 0) { // the page made before the drive was ready shows its INQUIRY answer (StartApp.newDrive)
                assertEquals(a.getString(R.string.drive_connected), Shell.text(page.getView(), R.id.tvDriveState));
                // IDs are trimmed because the page shows them with the padding the drive sends;
                // the firmware version is compared as is.
                assertEquals("HL-DT-ST", Shell.text(page.getView(), R.id.tvVendorID).trim());
                assertEquals("DVDRAM GP0STAND", Shell.text(page.getView(), R.id.tvProductID).trim());
                assertEquals("1.00", Shell.text(page.getView(), R.id.tvFWVersion));
            }
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void menuButtonsSwitchTheSixPagesAndBackLeavesADetail() throws Exception {
        // The land qualifier puts a ContainerLandscapeFragment in R.id.container, and its child
        // manager holds the current page in layoutContainerLandscape.
        ContainerActivity a = Shell.start(host, null);
        ContainerLandscapeFragment host0 = (ContainerLandscapeFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
        int[] buttons = {R.id.btnMenuDeviceSearch, R.id.btnMenuExplorer, R.id.btnMenuAudio, R.id.btnMenuBackup,
                R.id.btnMenuCloud, R.id.btnMenuSettings};
        // The order ends on index 5, so the settings page is showing for the back-press check that
        // follows.
        for (int i : new int[]{0, 2, 3, 4, 1, 5}) {
            a.findViewById(buttons[i]).performClick();
            // Gives the fragment transaction time to commit before the child manager is queried.
            host.run(300);
            Fragment page = host0.getChildFragmentManager().findFragmentById(R.id.layoutContainerLandscape);
            assertTrue(String.valueOf(page), PAGES[i].isInstance(page) && page.getView() != null);
            // The activity's selected menu index must follow the button that was pressed.
            assertEquals(i, a.getSelectedMenuIndex());
        }
        SettingsFragment settings = Shell.find(a, SettingsFragment.class);
        // Position 1 is the app info row.
        open(settings, 1);
        assertNotNull(Shell.find(a, AppInfoFragment.class));
        // System back must close only the detail and bring the settings list back, not leave the
        // settings page.
        a.onBackPressed();
        host.run(300);
        assertNull(Shell.find(a, AppInfoFragment.class));
        assertTrue(Shell.shown(settings.getView().findViewById(R.id.listViewSettings)));
    }

    // Requires exactly three settings rows, clicks one with its position as the id, and expects
    // the list to be hidden once the detail replaces it.
    private void open(SettingsFragment settings, int position) throws Exception {
        AbsListView list = settings.getView().findViewById(R.id.listViewSettings);
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.run(300);
        assertFalse(Shell.shown(list));
    }

    // Closes a detail with its own back button rather than system back, then expects the detail
    // gone and the list shown again.
    private void back(ContainerActivity a, SettingsFragment settings, Class<? extends Fragment> detail) throws Exception {
        Fragment f = Shell.find(a, detail);
        f.getView().findViewById(R.id.btnSettingsBack).performClick();
        host.run(300);
        assertNull(Shell.find(a, detail));
        assertTrue(Shell.shown(settings.getView().findViewById(R.id.listViewSettings)));
    }

    @Test
    public void settingsShowSystemDriveAppAndPrivacy() throws Exception {
        ContainerActivity a = Shell.start(host, null);
        ((NavigationView) a.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.navigation_item_setting, 0);
        // Lets the drawer action switch to the settings page before it is looked up.
        host.run(300);
        SettingsFragment settings = Shell.find(a, SettingsFragment.class);

        // Rows map to system info (0), app info (1) and privacy (2).
        open(settings, 0);
        View info = Shell.find(a, SystemInfoFragment.class).getView();
        assertEquals(Build.MODEL, Shell.text(info, R.id.tvDeviceName));
        assertEquals(Build.VERSION.RELEASE, Shell.text(info, R.id.tvDeviceAndroidVersion));
        // The battery level must be digits followed by a percent sign, for example "85%"; on
        // failure the message shows the actual text.
        assertTrue(Shell.text(info, R.id.tvDeviceBattery), Shell.text(info, R.id.tvDeviceBattery).matches("\\d+%"));
        // The stand-in drive's INQUIRY answer (StartApp.newDrive), padding kept as the drive sends it.
        assertEquals("HL-DT-ST", Shell.text(info, R.id.tvVendorID).trim());
        assertEquals("DVDRAM GP0STAND", Shell.text(info, R.id.tvProductID).trim());
        assertEquals("1.00", Shell.text(info, R.id.tvFWVersion));
        back(a, settings, SystemInfoFragment.class);

        open(settings, 1);
        assertTrue(Shell.text(Shell.find(a, AppInfoFragment.class).getView(), R.id.tvCopyRight).contains("2.17.1075b"));
        back(a, settings, AppInfoFragment.class);

        open(settings, 2);
        // Clears earlier intents so the next started activity is the one this click starts.
        shadowOf(host.app()).clearNextStartedActivities();
        Shell.find(a, PrivacySettingsFragment.class).getView().findViewById(R.id.btnMorePrivacyPolicy).performClick();
        Intent browser = shadowOf(host.app()).getNextStartedActivity();
        // The policy button must start a browsable VIEW intent for the fixed policy address.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("http://acme.example/v2/privacy.php", browser.getDataString());
        back(a, settings, PrivacySettingsFragment.class);
    }
}
