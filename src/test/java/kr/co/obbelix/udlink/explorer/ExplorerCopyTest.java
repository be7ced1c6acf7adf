/*
 * Drives the app in a Robolectric host through two explorer scenarios: copying a disc file onto a
 * removable volume that needs a folder grant, and copying, moving and sharing files on shared
 * storage. Both tests boot through start, mark rows with select and then press explorer buttons.
 * The shared DiscExplorerTest instance t carries the host, drive and activity between these
 * helpers. Each action is followed by host.run or runUntil so that queued UI work and background
 * copies settle before any assertion, and close tears t down after every test.
 */
package kr.co.obbelix.udlink.explorer;

import static org.junit.Assert.*;

import android.widget.AbsListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.explorer.adapter.FileListAdapter;
import kr.co.obbelix.udlink.explorer2.ExplorerContainerFragment;
import standin.drive.Disc;
import standin.drive.ShadowUsbDrive;
import standin.host.StartApp;

/** Copies into an SD card's document tree, and the local explorer's copy, move and share. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbDrive.class)
public class ExplorerCopyTest {
    /**
     * start writes host, drive and activity into this object, and t's own helpers such as session,
     * shown and pick read them back, so start must run before any of them.
     */
    final DiscExplorerTest t = new DiscExplorerTest();   // its boot, list and picker helpers, on its fields

    @org.junit.After
    public void close() throws Exception { t.close(); }

    /** Boots with shared storage sd (and a disc when image is given), on the explorer menu. */
    ExplorerContainerFragment start(File sd, byte[] image) throws Exception {
        t.host = new standin.host.Host();
        // The preference is committed before boot, so it is already stored when the app first
        // reads its preferences.
        t.host.app().getSharedPreferences("PREFERENCES_FILE", 0).edit().putBoolean("ONBOARD_DONE", true).commit();
        t.drive = StartApp.newDrive();
        if (image != null) t.drive.insert(new Disc.Image(image));
        t.host.boot(t.drive, false, sd.getPath());
        t.activity = (ContainerActivity) t.host.top();
        t.host.run(7000);
        // With a disc, this waits up to 40000 ms for the session's root node, so the disc is read
        // before the menu switches; without an image there is no session to wait for.
        if (image != null) assertTrue(t.host.runUntil(40000, () -> t.session() != null && t.session().rootNode != null));
        ((kr.co.obbelix.udlink.explorer.pager.ContainerFragment) t.activity.getSupportFragmentManager()
                .findFragmentById(R.id.container)).selectMenu(1, true);
        // Gives the explorer page time to attach after selectMenu before explorerPage looks it up.
        t.host.run(1000);
        return t.explorerPage();
    }

    void select(AbsListView list, String name) {
        int i = DiscExplorerTest.rows(list).indexOf(name);
        // A long click toggles the check, so it fires only for an unchecked row; calling select
        // twice leaves the row checked.
        if (!((FileListAdapter) list.getAdapter()).isItemChecked(i)) list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
    }

    @Test
    @Config(shadows = {ShadowUsbDrive.class, standin.host.ShadowVolumes.class, standin.host.ShadowStatVfs.class})
    public void copiesDiscFileIntoSdCardDocumentTree() throws Exception {
        byte[] image = t.image("-udf", "-J", "-V", "UDFDISC");
        // The directory takes the volume id as its name, and the copy is expected directly inside
        // it as card/clip.mp4.
        File card = new File(Files.createTempDirectory("storage").toFile(), "1234-ABCD");
        card.mkdirs();
        ExplorerContainerFragment page = start(Files.createTempDirectory("sdcard").toFile(), image);
        // The volume is registered after start, so it is present when the copy's picker lists
        // storage.
        t.host.addVolume("1234-ABCD", card, "SD card", false, true);
        t.openDevice(page, t.activity.getString(R.string.optical_disc_drive));
        Fragment ef = t.shown(page);
        AbsListView list = ef.getView().findViewById(R.id.listViewExplorer);
        DiscExplorerTest.click(list, "Video");
        t.host.run(800);
        select(list, "clip.mp4");
        ef.getView().findViewById(R.id.btnExplorerCopy).performClick();
        t.host.run(1000);
        android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        pickRow(picker, "1234-ABCD");                 // the app asks for the volume: continue, then the system's folder picker
        android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(ask), ask instanceof kr.co.obbelix.udlink.dialog.ExtStoragePermissionDialog);
        ask.findViewById(R.id.btnExtPermissionDlgContinue).performClick();
        t.host.run(1000);
        pickRow(picker, "1234-ABCD");                 // granted: the tree opens
        picker.findViewById(R.id.btnOK).performClick();
        File copy = new File(card, "clip.mp4");
        // Waits for the full 150000 bytes, then compares them with pattern(150000, 7), so a copy
        // of the right length but with wrong bytes still fails.
        assertTrue("copied", t.host.runUntil(20000, () -> copy.length() == 150000));
        assertArrayEquals(DiscExplorerTest.pattern(150000, 7), Files.readAllBytes(copy.toPath()));
        // The private readDialog field is read by reflection, and its title is polled until it
        // shows the copy-completed string, which can appear after the bytes land.
        android.app.Dialog progress = org.robolectric.util.ReflectionHelpers.getField(ef, "readDialog");
        assertTrue(t.host.runUntil(3000, () -> {
            android.widget.TextView title = org.robolectric.util.ReflectionHelpers.callInstanceMethod(progress, "getDialogTitle");
            return title != null && t.activity.getString(R.string.explorer_file_copy_completed).equals(title.getText().toString());
        }));
    }

    /**
     * Clicks the first BrowseEntry whose name matches and runs 500 ms; throws AssertionError when
     * no row matches, so a missing volume fails the test here.
     */
    void pickRow(android.app.Dialog picker, String name) throws Exception {
        android.widget.ListView l = picker.findViewById(R.id.myExplorerListView);
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (name.equals(((kr.co.obbelix.udlink.media.BrowseEntry) l.getAdapter().getItem(i)).name)) {
                l.performItemClick(null, i, i);
                t.host.run(500);
                return;
            }
        throw new AssertionError(name + " not in the picker");
    }

    @Test
    public void localExplorerCopiesMovesAndShares() throws Exception {
        File sd = Files.createTempDirectory("sdcard").toFile();
        new File(sd, "Dest").mkdirs();
        Files.write(new File(sd, "a.txt").toPath(), DiscExplorerTest.pattern(3000, 1));
        Files.write(new File(sd, "b.txt").toPath(), DiscExplorerTest.pattern(2000, 2));
        ExplorerContainerFragment page = start(sd, null);
        // The installed app gets an ACTION_SEND filter for any type, so sharing has exactly one
        // target to list.
        t.installApp("com.example.mail", "com.example.mail.Send", "content");
        org.robolectric.Shadows.shadowOf(t.activity.getPackageManager()).addIntentFilterForActivity(
                new android.content.ComponentName("com.example.mail", "com.example.mail.Send"),
                new android.content.IntentFilter(android.content.Intent.ACTION_SEND, "*/*"));
        t.openDevice(page, sd.getName());
        Fragment f3 = t.shown(page);
        AbsListView list = f3.getView().findViewById(R.id.listViewExplorer);
        select(list, "a.txt");
        f3.getView().findViewById(R.id.btnExplorerCopy).performClick();
        t.host.run(1000);
        t.pick(sd.getName(), "Dest");
        assertTrue("copied", t.host.runUntil(10000, () -> new File(sd, "Dest/a.txt").length() == 3000));
        // A copy must leave the source file in place.
        assertTrue(new File(sd, "a.txt").exists());
        t.host.run(1000);
        // Closes the copy's completion dialog, so the later getLatestDialog calls see only dialogs
        // opened by the move.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

        // Unchecks a.txt if it is still checked after the copy, so the move takes only b.txt.
        if (((FileListAdapter) list.getAdapter()).isItemChecked(DiscExplorerTest.rows(list).indexOf("a.txt")))
            list.getOnItemLongClickListener().onItemLongClick(list, null, DiscExplorerTest.rows(list).indexOf("a.txt"), 0);
        select(list, "b.txt");
        f3.getView().findViewById(R.id.btnExplorerMove).performClick();
        t.host.run(1000);
        t.pick(sd.getName(), "Dest");
        assertTrue("moved", t.host.runUntil(10000, () -> new File(sd, "Dest/b.txt").length() == 2000));
        t.host.run(1500);
        // After a move the app opens a dialog about the source; its positive button must delete
        // b.txt and remove its row.
        androidx.appcompat.app.AlertDialog del = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        del.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("source gone", t.host.runUntil(3000, () -> !new File(sd, "b.txt").exists() && !DiscExplorerTest.rows(list).contains("b.txt")));

        select(list, "a.txt");
        f3.getView().findViewById(R.id.btnFileShare).performClick();
        t.host.run(500);
        android.app.Dialog apps = org.robolectric.shadows.ShadowDialog.getLatestDialog();   // the one app that takes it, then the system's chooser
        ((android.widget.ListView) apps.findViewById(R.id.dialog_listView_applications)).performItemClick(null, 0, 0);
        // otherApps records launched intents; the last one wraps the ACTION_SEND intent in
        // EXTRA_INTENT.
        assertTrue(t.host.runUntil(3000, () -> !t.host.otherApps.isEmpty()));
        android.content.Intent send = t.host.otherApps.get(t.host.otherApps.size() - 1).getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_SEND, send.getAction());
        try (java.io.InputStream in = t.activity.getContentResolver().openInputStream(
                send.getParcelableExtra(android.content.Intent.EXTRA_STREAM))) {
            // Reads the shared stream through the content resolver and expects the same 3000 bytes
            // that were written to a.txt.
            assertArrayEquals(DiscExplorerTest.pattern(3000, 1), in.readAllBytes());
        }
    }
}
