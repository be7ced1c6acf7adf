/*
 * One test browses the Drive explorer: it plays a track, opens an image, creates a folder, copies
 * a photo to Drive and to local storage, deletes another, then walks back up with system Back. All
 * steps act on one DriveTransferFragment list whose current folder carries over from step to step,
 * so each step relies on where the last one left it. The selection state of rows also carries
 * over, which is why the code checks or clears it before the second copy and the delete.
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

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.cloud.transfer.DriveTransferFragment;
import kr.co.obbelix.udlink.dialog.FileSelectFragment;
import kr.co.obbelix.udlink.explorer.storage.ExplorerDeviceStorageFragment;
import kr.co.obbelix.udlink.media.BrowseEntry;
import standin.drive.ShadowUsbDrive;
import standin.google.*;

/** The Drive explorer: browse, play music, open an image, create a folder, copy (Drive, local), delete. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUsbDrive.class, ShadowGoogleAuthUtil.class, ShadowGoogleApiAvailability.class, ShadowGoogleSignInClient.class})
public class DriveExplorerTest {
    @Test
    public void browsesCopiesAndDeletes() throws Exception {
        CloudHost h = new CloudHost();
        // A data disc is inserted because the explorer opens on one.
        h.dataDisc();
        ContainerActivity a = h.boot();
        h.signIn();
        String p2 = h.server.find("UDLink/UDLink_Photo/Trip/p2.jpg").id;
        ((com.google.android.material.navigation.NavigationView) a.findViewById(R.id.navigationView)).getMenu()
                .performIdentifierAction(R.id.navigation_item_explorer, 0);
        assertTrue(h.host.runUntil(10000, () -> h.fragment(ExplorerDeviceStorageFragment.class) != null));
        AbsListView clouds = h.fragment(ExplorerDeviceStorageFragment.class).requireView().findViewById(R.id.adapterViewExplorerCloud);
        assertTrue(h.host.runUntil(8000, () -> h.row(clouds, "Google Drive") >= 0));
        clouds.performItemClick(null, h.row(clouds, "Google Drive"), 0);
        assertTrue(h.host.runUntil(8000, () -> h.fragment(DriveTransferFragment.class) != null));
        DriveTransferFragment drive = h.fragment(DriveTransferFragment.class);
        AbsListView list = drive.requireView().findViewById(R.id.listViewExplorer);
        // The Drive root lists the two top folders CloudHost created: Documents and UDLink.
        assertTrue(h.host.runUntil(8000, () -> h.row(list, "Documents") >= 0 && h.row(list, "UDLink") >= 0));

        // The last name is a file, and clicking a WAV file hands it to the player.
        h.open(list, "UDLink", "UDLink_Music", "Red Album", "01 One.wav");          // play music
        // A single entry means only the clicked file is queued, not the rest of Red Album.
        assertTrue(h.host.runUntil(8000, () -> a.audioFileService.getPlaylist() != null && a.audioFileService.getPlaylist().size() == 1));
        h.host.run(1000);
        while (h.row(list, "UDLink_Photo") < 0 && h.row(list, "..") >= 0) h.open(list, "..");
        // The loop above climbs until UDLink_Photo is a row. From Red Album that takes two ".."
        // clicks, through UDLink_Music to UDLink.
        h.open(list, "UDLink_Photo", "Trip", "p1.jpg");                            // open an image
        assertTrue(h.host.runUntil(8000, () -> h.fragment(kr.co.obbelix.udlink.viewer.ImageViewerFragment.class) != null));
        // Back closes the image viewer and returns to the Trip folder.
        a.onBackPressed();
        h.host.run(500);

        h.click(drive.requireView().findViewById(R.id.btnExplorerDirectory));      // create a folder
        android.app.Dialog named = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) named.findViewById(R.id.editTextDirectoryName)).setText("Made");
        h.click(named.findViewById(R.id.btnOk));
        // The new folder is created inside the current folder, Trip, and must appear both on the
        // server and in the list.
        assertTrue(h.host.runUntil(5000, () -> h.server.find("UDLink/UDLink_Photo/Trip/Made") != null && h.row(list, "Made") >= 0));

        list.getOnItemLongClickListener().onItemLongClick(list, null, h.row(list, "p1.jpg"), 0);   // copy to another Drive folder
        h.click(drive.requireView().findViewById(R.id.btnExplorerCopy));
        h.pick("Google Drive", "Documents");
        h.click(h.fragment(FileSelectFragment.class).getDialog().findViewById(R.id.btnOK));
        // A copy between Drive folders shows up as a new entry under Documents on the server.
        assertTrue(h.host.runUntil(8000, () -> h.server.find("Documents/p1.jpg") != null));
        h.host.run(1000);
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();

        // p1 may have lost its selection after the copy, and a long click toggles selection, so it
        // is clicked only when unselected.
        if (!((BrowseEntry) list.getAdapter().getItem(h.row(list, "p1.jpg"))).selected)     // copy to local storage
            list.getOnItemLongClickListener().onItemLongClick(list, null, h.row(list, "p1.jpg"), 0);
        // Download is created first, so the picker has a folder of that name to open.
        new File(h.sdcard, "Download").mkdirs();
        h.click(drive.requireView().findViewById(R.id.btnExplorerCopy));
        // Local storage is listed under the name of its temp directory, so that name is what pick
        // looks for.
        h.pick(h.sdcard.getName(), "Download");
        h.click(h.fragment(FileSelectFragment.class).getDialog().findViewById(R.id.btnOK));
        File p1 = new File(h.drive, "UDLink/UDLink_Photo/Trip/p1.jpg");
        assertTrue(h.host.runUntil(8000, () -> new File(h.sdcard, "Download/p1.jpg").length() == p1.length()));
        h.host.run(1000);
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();

        // Every selected row is toggled off first, so the Delete button acts on p2 only.
        for (int i = 0; i < list.getAdapter().getCount(); i++)                       // delete p2 only
            if (((BrowseEntry) list.getAdapter().getItem(i)).selected) list.getOnItemLongClickListener().onItemLongClick(list, null, i, 0);
        list.getOnItemLongClickListener().onItemLongClick(list, null, h.row(list, "p2.jpg"), 0);
        h.click(drive.requireView().findViewById(R.id.btnExplorerDelete));
        h.confirm();
        assertTrue(h.host.runUntil(5000, () -> h.server.trashed(p2)));
        // p1 must still be on the Drive side, which shows that the delete touched only the
        // selected file.
        assertTrue(new File(h.drive, "UDLink/UDLink_Photo/Trip/p1.jpg").isFile());

        // Each Back goes up one level, and the wait checks that the folder just left appears as a
        // row of its parent.
        for (String up : new String[]{"Trip", "UDLink_Photo", "UDLink"}) {        // system Back: up one folder each time
            a.onBackPressed();
            assertTrue(up, h.host.runUntil(5000, () -> h.row(list, up) >= 0));
        }
        a.onBackPressed();                                                         // Back at the root: the storage list
        assertTrue(h.host.runUntil(5000, () -> h.fragment(ExplorerDeviceStorageFragment.class) != null));
    }
}
