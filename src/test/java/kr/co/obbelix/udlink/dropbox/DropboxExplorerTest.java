package kr.co.obbelix.udlink.dropbox;

import static org.junit.Assert.*;

import android.widget.AbsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.cloud.transfer.DropboxFragment;
import kr.co.obbelix.udlink.explorer.storage.ExplorerDeviceStorageFragment;
import kr.co.obbelix.udlink.media.BrowseEntry;
import standin.drive.ShadowUsbDrive;

/**
 * Job 3: the Dropbox explorer from the explorer's storage list: browse, play music, open an image, thumbnails,
 * create a folder, delete.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbDrive.class)
public class DropboxExplorerTest {
    @Test
    public void browsesPlaysOpensCreatesAndDeletes() throws Exception {
        try (DbxHost h = new DbxHost()) {
            new File(h.cloud, "Music").mkdirs();
            standin.drive.Disc.writeWav(new File(h.cloud, "Music/song.wav"), new byte[44100 * 4]);
            h.put("Pictures/pic.png", DbxHost.png(300, 200, 0x336699));
            h.put("Docs/old.txt", "old".getBytes());
            h.signedIn();
            File disc = new File(h.sdcard.getParentFile(), h.sdcard.getName() + ".iso");       // a data disc: the explorer opens
            assertEquals(0, new ProcessBuilder("genisoimage", "-quiet", "-J", "-o", disc.getPath(), h.put("../disc/a.txt", new byte[9]).getParent())
                    .redirectErrorStream(true).start().waitFor());
            standin.drive.OpticalDrive drive = standin.host.StartApp.newDrive();
            drive.insert(new standin.drive.Disc.Image(disc));
            ContainerActivity a = h.boot(0, drive);
            assertTrue(h.waitFor(20000, () -> h.fragment(ExplorerDeviceStorageFragment.class) != null));
            AbsListView clouds = h.fragment(ExplorerDeviceStorageFragment.class).requireView().findViewById(R.id.adapterViewExplorerCloud);
            assertTrue(h.waitFor(8000, () -> row(clouds, "Dropbox") >= 0));
            clouds.performItemClick(null, row(clouds, "Dropbox"), 0);
            assertTrue(h.waitFor(8000, () -> h.fragment(DropboxFragment.class) != null));
            DropboxFragment dbx = h.fragment(DropboxFragment.class);
            AbsListView list = dbx.requireView().findViewById(R.id.listViewExplorer);
            assertTrue(h.waitFor(8000, () -> row(list, "Music") > 0 && row(list, "UDLink") > 0));   // the app made its folders

            open(h, list, "Music");                                               // play music
            assertTrue(h.waitFor(5000, () -> row(list, "song.wav") > 0));
            open(h, list, "song.wav");
            assertTrue(h.waitFor(8000, () -> h.server.requests.stream().anyMatch(r -> r.startsWith("files/download") && r.contains("/music/song.wav"))));

            list.performItemClick(null, 0, 0);                                    // ".." back to the root
            assertTrue(h.waitFor(5000, () -> row(list, "Pictures") > 0));
            open(h, list, "Pictures");
            assertTrue(h.waitFor(5000, () -> row(list, "pic.png") > 0));
            assertTrue(h.waitFor(8000, () -> h.server.requests.stream().anyMatch(r -> r.startsWith("files/get_thumbnail") && r.contains("/pictures/pic.png"))));
            open(h, list, "pic.png");                                             // open the image
            assertTrue(h.waitFor(8000, () -> h.server.requests.stream().anyMatch(r -> r.startsWith("files/download") && r.contains("/pictures/pic.png"))));
            a.onBackPressed();
            h.host.run(500);

            h.click(dbx.requireView().findViewById(R.id.btnExplorerDirectory));  // create a folder
            android.app.Dialog named = h.dialog();
            ((android.widget.EditText) named.findViewById(R.id.editTextDirectoryName)).setText("Made");
            h.click(named.findViewById(R.id.btnOk));
            assertTrue(h.waitFor(5000, () -> new File(h.cloud, "Pictures/Made").isDirectory()));

            list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, "pic.png"), 0);   // delete
            h.click(dbx.requireView().findViewById(R.id.btnExplorerDelete));
            assertTrue(h.waitFor(5000, () -> h.dialog() instanceof androidx.appcompat.app.AlertDialog));
            h.click(((androidx.appcompat.app.AlertDialog) h.dialog()).getButton(-1));
            assertTrue(h.waitFor(5000, () -> !new File(h.cloud, "Pictures/pic.png").exists()));
        }
    }

    private static void open(DbxHost h, AbsListView list, String name) throws Exception {
        list.performItemClick(null, row(list, name), 0);
        h.host.run(500);
    }

    static int row(AbsListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (name.equals(((BrowseEntry) list.getAdapter().getItem(i)).name)) return i;
        return -1;
    }
}
