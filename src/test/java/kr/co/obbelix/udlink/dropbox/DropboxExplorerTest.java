/*
 * Drives one signed-in Dropbox session through the app's screens, against the test server
 * h.server. That server records each request in h.server.requests, and the account's files sit in
 * the local folder h.cloud. A single test runs, in order, browsing, playback, opening an image,
 * making a folder, two copies, a delete and an upload. Each step relies on where the previous one
 * left the Dropbox list, for instance still inside Pictures. The helpers open, picker, pick and
 * row find and tap list rows by the name of their BrowseEntry, and DropboxRipTest reuses row.
 */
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
 * The Dropbox explorer from the explorer's storage list: browse, play music, open an image, thumbnails,
 * copy to another Dropbox folder and to local storage, create a folder, delete; and the upload from the local explorer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUsbDrive.class, standin.media.ShadowStreamingPlayer.class})
public class DropboxExplorerTest {
    @Test
    public void browsesPlaysOpensCreatesAndDeletes() throws Exception {
        try (DbxHost h = new DbxHost()) {
            new File(h.cloud, "Music").mkdirs();
            // Music is made first so the WAV, with 44100 * 4 zero sample bytes, has its parent
            // inside the account folder.
            standin.drive.Disc.writeWav(new File(h.cloud, "Music/song.wav"), new byte[44100 * 4]);
            h.put("Pictures/pic.png", DbxHost.png(300, 200, 0x336699));
            h.put("Docs/old.txt", "old".getBytes());
            h.signedIn();
            File disc = new File(h.sdcard.getParentFile(), h.sdcard.getName() + ".iso");       // a data disc: the explorer opens
            // The path ../disc/a.txt, taken relative to the account files, puts the disc's source
            // folder beside the account rather than inside it. getParent hands that folder to
            // genisoimage, whose exit code must be 0.
            assertEquals(0, new ProcessBuilder("genisoimage", "-quiet", "-J", "-o", disc.getPath(), h.put("../disc/a.txt", new byte[9]).getParent())
                    .redirectErrorStream(true).start().waitFor());
            standin.drive.OpticalDrive drive = standin.host.StartApp.newDrive();
            drive.insert(new standin.drive.Disc.Image(disc));
            ContainerActivity a = h.boot(0, drive);
            assertTrue(h.waitFor(20000, () -> h.fragment(ExplorerDeviceStorageFragment.class) != null));
            AbsListView clouds = h.fragment(ExplorerDeviceStorageFragment.class).requireView().findViewById(R.id.adapterViewExplorerCloud);
            // The storage list is checked with >= 0, because the Dropbox row may be first. In the
            // Dropbox list, row 0 is the '..' entry, which is why the checks below use > 0.
            assertTrue(h.waitFor(8000, () -> row(clouds, "Dropbox") >= 0));
            clouds.performItemClick(null, row(clouds, "Dropbox"), 0);
            assertTrue(h.waitFor(8000, () -> h.fragment(DropboxFragment.class) != null));
            DropboxFragment dbx = h.fragment(DropboxFragment.class);
            AbsListView list = dbx.requireView().findViewById(R.id.listViewExplorer);
            assertTrue(h.waitFor(8000, () -> row(list, "Music") > 0 && row(list, "UDLink") > 0));   // the app made its folders

            open(h, list, "Music");                                               // play music
            assertTrue(h.waitFor(5000, () -> row(list, "song.wav") > 0));
            open(h, list, "song.wav");
            assertTrue(h.waitFor(8000, () -> a.audioFileService.isPlaying() && a.audioFileService.getCurrentPosition() > 0));   // through DbxMediaDataSource
            // The download request is matched by its lower-case path, /music/song.wav, not the
            // Music/song.wav it was stored as.
            assertTrue(h.server.requests.stream().anyMatch(r -> r.startsWith("files/download") && r.contains("/music/song.wav")));

            list.performItemClick(null, 0, 0);                                    // ".." back to the root
            assertTrue(h.waitFor(5000, () -> row(list, "Pictures") > 0));
            open(h, list, "Pictures");
            assertTrue(h.waitFor(5000, () -> row(list, "pic.png") > 0));
            // Listing Pictures alone must bring the thumbnail request for pic.png, before the file
            // is opened.
            assertTrue(h.waitFor(8000, () -> h.server.requests.stream().anyMatch(r -> r.startsWith("files/get_thumbnail") && r.contains("/pictures/pic.png"))));
            open(h, list, "pic.png");                                             // open the image
            assertTrue(h.waitFor(8000, () -> h.server.requests.stream().anyMatch(r -> r.startsWith("files/download") && r.contains("/pictures/pic.png"))));
            // Back closes the image viewer, and the Dropbox list stays inside Pictures, which the
            // folder step below relies on.
            a.onBackPressed();
            h.host.run(500);

            h.click(dbx.requireView().findViewById(R.id.btnExplorerDirectory));  // create a folder
            android.app.Dialog named = h.dialog();
            ((android.widget.EditText) named.findViewById(R.id.editTextDirectoryName)).setText("Made");
            h.click(named.findViewById(R.id.btnOk));
            // The new folder is made in the current folder, Pictures, and the list must show it
            // beside pic.png.
            assertTrue(h.waitFor(5000, () -> new File(h.cloud, "Pictures/Made").isDirectory() && row(list, "Made") > 0 && row(list, "pic.png") > 0));

            list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, "pic.png"), 0);   // copy to another Dropbox folder
            // With pic.png selected by the long press, the copy button opens the destination
            // picker fetched next.
            h.click(dbx.requireView().findViewById(R.id.btnExplorerCopy));
            android.widget.ListView picker = picker(h);
            // pick climbs through '..' until the Dropbox entry shows, then enters it; Docs is
            // entered next, and the picker's OK confirms that folder.
            pick(h, picker, "Dropbox");
            pick(h, picker, "Docs");
            h.click(h.fragment(kr.co.obbelix.udlink.dialog.FileSelectFragment.class).getDialog().findViewById(R.id.btnOK));
            assertTrue(h.waitFor(8000, () -> new File(h.cloud, "Docs/pic.png").isFile()));
            h.host.run(1000);
            // Dialogs still showing after the copy are dismissed, so the next step's dialog
            // lookups see only new ones.
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();

            // pic.png is long-pressed only when its entry is not already selected, so the step
            // works whether or not the selection outlived the previous copy.
            if (!((BrowseEntry) list.getAdapter().getItem(row(list, "pic.png"))).selected)     // copy to local storage
                list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, "pic.png"), 0);
            // Download has to exist on local storage before it can be picked as the destination.
            new File(h.sdcard, "Download").mkdirs();
            h.click(dbx.requireView().findViewById(R.id.btnExplorerCopy));
            picker = picker(h);
            pick(h, picker, h.sdcard.getName());
            pick(h, picker, "Download");
            h.click(h.fragment(kr.co.obbelix.udlink.dialog.FileSelectFragment.class).getDialog().findViewById(R.id.btnOK));
            // The copy counts as done once the local file reaches the length of the account's
            // original.
            assertTrue(h.waitFor(8000, () -> new File(h.sdcard, "Download/pic.png").length() == new File(h.cloud, "Pictures/pic.png").length()));
            h.host.run(1000);
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();

            if (!((BrowseEntry) list.getAdapter().getItem(row(list, "pic.png"))).selected)     // delete
                list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, "pic.png"), 0);
            h.click(dbx.requireView().findViewById(R.id.btnExplorerDelete));
            assertTrue(h.waitFor(5000, () -> h.dialog() instanceof androidx.appcompat.app.AlertDialog));
            // Button -1 is DialogInterface.BUTTON_POSITIVE, the confirm button of the delete
            // question.
            h.click(((androidx.appcompat.app.AlertDialog) h.dialog()).getButton(-1));
            assertTrue(h.waitFor(5000, () -> !new File(h.cloud, "Pictures/pic.png").exists()));

            // upload from the local explorer: the copy in Download to the Dropbox folder holding one of that name
            a.onBackPressed();                                                    // system Back: up to the Dropbox root
            assertTrue(h.waitFor(5000, () -> row(list, "Pictures") > 0));
            a.onBackPressed();                                                    // Back at the root: the storage list
            assertTrue(h.waitFor(5000, () -> h.fragment(ExplorerDeviceStorageFragment.class) != null));
            AbsListView devices = h.fragment(ExplorerDeviceStorageFragment.class).requireView().findViewById(R.id.adapterViewExplorerDevice);
            // Each device row whose BrowseEntry path equals the shared storage path is clicked,
            // with both position and id passed as i.
            for (int i = 0; i < devices.getAdapter().getCount(); i++)
                if (h.sdcard.getPath().equals(((BrowseEntry) devices.getAdapter().getItem(i)).path)) devices.performItemClick(null, i, i);
            assertTrue(h.waitFor(5000, () -> h.fragment(kr.co.obbelix.udlink.explorer2.ExplorerFragment3.class) != null));
            AbsListView local = h.fragment(kr.co.obbelix.udlink.explorer2.ExplorerFragment3.class).requireView().findViewById(R.id.listViewExplorer);
            assertTrue(h.waitFor(5000, () -> row(local, "Download") >= 0));
            open(h, local, "Download");
            assertTrue(h.waitFor(5000, () -> row(local, "pic.png") >= 0));
            // This selects the local pic.png that the copy-to-local step left in Download.
            local.getOnItemLongClickListener().onItemLongClick(local, null, row(local, "pic.png"), 0);
            h.click(h.fragment(kr.co.obbelix.udlink.explorer2.ExplorerFragment3.class).requireView().findViewById(R.id.btnExplorerCopy));
            picker = picker(h);
            pick(h, picker, "Dropbox");
            pick(h, picker, "Docs");
            h.click(h.fragment(kr.co.obbelix.udlink.dialog.FileSelectFragment.class).getDialog().findViewById(R.id.btnOK));
            // Docs already holds pic.png from the first copy, so the upload is expected as pic
            // (1).png, with the local file's length.
            assertTrue(h.waitFor(8000, () -> new File(h.cloud, "Docs/pic (1).png").length() == new File(h.sdcard, "Download/pic.png").length()));
        }
    }

    private static void open(DbxHost h, AbsListView list, String name) throws Exception {
        list.performItemClick(null, row(list, name), 0);
        h.host.run(500);
    }

    /** The list of the destination picker the app opened. */
    private static android.widget.ListView picker(DbxHost h) throws Exception {
        assertTrue(h.waitFor(5000, () -> h.fragment(kr.co.obbelix.udlink.dialog.FileSelectFragment.class) != null));
        return h.fragment(kr.co.obbelix.udlink.dialog.FileSelectFragment.class).getDialog().findViewById(R.id.myExplorerListView);
    }

    /** Taps the row of that name in the picker's list (going up to the storage list first if needed). */
    private static void pick(DbxHost h, AbsListView list, String name) throws Exception {
        // Climbs at most 6 levels through '..', stopping as soon as the name shows or no '..' row
        // is left.
        for (int up = 0; up < 6 && row(list, name) < 0 && row(list, "..") >= 0; up++) open(h, list, "..");
        if (row(list, name) < 0) {
            // The failure message lists every row name, each followed by a comma and space.
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < list.getAdapter().getCount(); i++) names.append(((BrowseEntry) list.getAdapter().getItem(i)).name).append(", ");
            throw new AssertionError("no " + name + " in " + names);
        }
        open(h, list, name);
        // On top of open's 500, a further 1000 lets the picker load the folder just entered.
        h.host.run(1000);
    }

    // Returns the first row whose BrowseEntry name equals name, or -1 when there is no such row or
    // no adapter yet; callers poll on it while lists load.
    static int row(AbsListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (name.equals(((BrowseEntry) list.getAdapter().getItem(i)).name)) return i;
        return -1;
    }
}
