/*
 * One test copies a Drive file to Dropbox and then to an SD card's document tree, and uploads a
 * local file to Drive. Before boot it clears the app's static Dropbox clients and points the
 * Dropbox host preference at a local server. It also stores a credential and user id, so the app
 * starts signed in to Dropbox. Each copy uses the same selection of report.txt in the Drive list.
 * The done helper restores that selection between copies, so the next Copy press has a source.
 */
package kr.co.obbelix.udlink.cloud;

import static org.junit.Assert.*;

import android.widget.AbsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.cloud.transfer.DriveTransferFragment;
import kr.co.obbelix.udlink.dialog.FileSelectFragment;
import kr.co.obbelix.udlink.explorer.storage.ExplorerDeviceStorageFragment;
import kr.co.obbelix.udlink.media.BrowseEntry;
import standin.drive.ShadowUsbDrive;
import standin.google.*;

/** The Drive explorer copies to Dropbox and to a document tree; the local explorer uploads to Drive. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUsbDrive.class, ShadowGoogleAuthUtil.class, ShadowGoogleApiAvailability.class, ShadowGoogleSignInClient.class,
        standin.host.ShadowVolumes.class, standin.host.ShadowStatVfs.class})
public class DriveCopyTest {
    @Test
    public void copiesToDropboxAndUploadsFromLocal() throws Exception {
        CloudHost h = new CloudHost();
        // Each named Dropbox class has its static client set to null, so no client from an earlier
        // test in this JVM is reused.
        for (String c : new String[]{"DbxUserClient", "DbxClientProvider"})
            org.robolectric.util.ReflectionHelpers.setStaticField(Class.forName("kr.co.obbelix.udlink.dropbox." + c), "client", null);
        File dbx = Files.createTempDirectory("dropbox").toFile();
        // Docs must exist on the Dropbox side, or the destination picker has no folder of that
        // name to open.
        new File(dbx, "Docs").mkdirs();
        standin.dropbox.DropboxServer ds = new standin.dropbox.DropboxServer(dbx);
        // The app reads the Dropbox host from default preferences, which here is the local
        // server's host.
        android.preference.PreferenceManager.getDefaultSharedPreferences(h.host.app()).edit()
                .putString("dropbox_host", ds.host()).commit();
        // The credential built for the app key and the stored user id let the app treat Dropbox as
        // signed in, with no sign-in screen.
        kr.co.obbelix.udlink.dropbox.DbxAuth.getPreferences().edit().putString("DROPBOX_CREDENTIAL", ds.signedInBefore(kr.co.obbelix.udlink.util.Utils.getDropboxAppKey()))
                .putString("DROPBOX_USERID", ds.accountId).commit();
        // up.txt is 3000 bytes, and the final upload is checked by comparing lengths with this
        // file.
        File up = CloudHost.bytes(new File(h.sdcard, "Download/up.txt"), 3000);
        // The explorer opens on a data disc, so one is inserted before boot.
        h.dataDisc();
        ContainerActivity a = h.boot();
        h.signIn();
        ((com.google.android.material.navigation.NavigationView) a.findViewById(R.id.navigationView)).getMenu()
                .performIdentifierAction(R.id.navigation_item_explorer, 0);
        assertTrue(h.host.runUntil(10000, () -> h.fragment(ExplorerDeviceStorageFragment.class) != null));
        AbsListView clouds = h.fragment(ExplorerDeviceStorageFragment.class).requireView().findViewById(R.id.adapterViewExplorerCloud);
        assertTrue(h.host.runUntil(8000, () -> h.row(clouds, "Google Drive") >= 0));
        clouds.performItemClick(null, h.row(clouds, "Google Drive"), 0);
        assertTrue(h.host.runUntil(8000, () -> h.fragment(DriveTransferFragment.class) != null));
        DriveTransferFragment drive = h.fragment(DriveTransferFragment.class);
        AbsListView list = drive.requireView().findViewById(R.id.listViewExplorer);
        // Documents holds report.txt, the 1200-byte file CloudHost wrote on the Drive side.
        h.open(list, "Documents");
        assertTrue(h.host.runUntil(8000, () -> h.row(list, "report.txt") >= 0));

        // The long click selects report.txt as the source for the Copy button.
        list.getOnItemLongClickListener().onItemLongClick(list, null, h.row(list, "report.txt"), 0);
        h.click(drive.requireView().findViewById(R.id.btnExplorerCopy));            // to a Dropbox folder
        // pick climbs with ".." for up to six levels until a Dropbox row shows, then opens Dropbox
        // and Docs.
        h.pick("Dropbox", "Docs");
        h.click(h.fragment(FileSelectFragment.class).getDialog().findViewById(R.id.btnOK));
        // 1200 is the size CloudHost gave report.txt, so equal length means the whole file
        // arrived.
        assertTrue(h.host.runUntil(8000, () -> new File(dbx, "Docs/report.txt").length() == 1200));
        done(h, list);

        File card = new File(Files.createTempDirectory("storage").toFile(), "1234-ABCD");  // to an SD card's document tree
        card.mkdirs();
        // The volume is registered under its id, and that id is the row name the picker shows.
        h.host.addVolume("1234-ABCD", card, "SD card", false, true);
        h.click(drive.requireView().findViewById(R.id.btnExplorerCopy));
        h.pick("1234-ABCD");                                                      // the app asks for the volume: continue
        ShadowDialog.getLatestDialog().findViewById(R.id.btnExtPermissionDlgContinue).performClick();
        h.host.run(1000);
        // After the permission step the picker is back on a list showing the volume, which is
        // opened again to enter its tree.
        h.open(h.fragment(FileSelectFragment.class).getDialog().findViewById(R.id.myExplorerListView), "1234-ABCD");
        h.click(h.fragment(FileSelectFragment.class).getDialog().findViewById(R.id.btnOK));
        assertTrue(h.host.runUntil(8000, () -> new File(card, "report.txt").length() == 1200));
        done(h, list);

        h.open(list, "..", "..");                                                 // the storage list, then local storage
        AbsListView devices = h.fragment(ExplorerDeviceStorageFragment.class).requireView().findViewById(R.id.adapterViewExplorerDevice);
        // Devices are matched by path rather than by row name, because the entry for local storage
        // is the temp sdcard directory.
        for (int i = 0; i < devices.getAdapter().getCount(); i++)
            if (h.sdcard.getPath().equals(((BrowseEntry) devices.getAdapter().getItem(i)).path)) devices.performItemClick(null, i, i);
        assertTrue(h.host.runUntil(5000, () -> h.fragment(kr.co.obbelix.udlink.explorer2.ExplorerFragment3.class) != null));
        android.view.View page = h.fragment(kr.co.obbelix.udlink.explorer2.ExplorerFragment3.class).requireView();
        AbsListView local = page.findViewById(R.id.listViewExplorer);
        h.open(local, "Download");
        assertTrue(h.host.runUntil(5000, () -> h.row(local, "up.txt") >= 0));
        local.getOnItemLongClickListener().onItemLongClick(local, null, h.row(local, "up.txt"), 0);
        h.click(page.findViewById(R.id.btnExplorerCopy));
        // The destination is the Drive root's Documents folder, where the upload is expected.
        h.pick("Google Drive", "Documents");
        h.click(h.fragment(FileSelectFragment.class).getDialog().findViewById(R.id.btnOK));
        // Equal length with up.txt means all 3000 bytes reached the Drive folder.
        assertTrue(h.host.runUntil(10000, () -> new File(h.drive, "Documents/up.txt").length() == up.length()));
        ds.close();
    }

    // Closes every dialog still shown after a copy. If report.txt is no longer selected, a long
    // click selects it again; a long click toggles selection, so it runs only when the row is
    // unselected.
    private static void done(CloudHost h, AbsListView list) throws Exception {
        h.host.run(1000);
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
        if (!((BrowseEntry) list.getAdapter().getItem(h.row(list, "report.txt"))).selected)
            list.getOnItemLongClickListener().onItemLongClick(list, null, h.row(list, "report.txt"), 0);
    }
}
