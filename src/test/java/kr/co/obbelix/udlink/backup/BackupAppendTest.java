package kr.co.obbelix.udlink.backup;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.backup.dialog.BackupCreateDialog;
import kr.co.obbelix.udlink.backup.dialog.BackupProgressDialog;
import kr.co.obbelix.udlink.backup4.BackupFilesFragment;
import kr.co.obbelix.udlink.dialog.FileSelectFragment;
import kr.co.obbelix.udlink.explorer.FileExplorer;
import kr.co.obbelix.udlink.media.FileEntry;
import standin.drive.Disc;
import standin.drive.ShadowUsbDrive;

/** A second backup onto a disc left open adds a session; the explorer reads both backups' files, a name held in another's of the same size too. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbDrive.class)
public class BackupAppendTest {
    @Test
    public void secondBackupAppendsASessionListingBothBackups() throws Exception {
        BackupHost h = new BackupHost();
        File a = h.file("Download/data.txt", 3000), b = h.file("Download/a.txt", 3000);
        Disc.Recordable disc = new Disc.Recordable(Disc.PROFILE_CD_R);
        h.battery(90);
        h.boot(disc);
        h.host.run(1000);
        h.choose(R.id.radioBackupSourceDeviceStorage, 0);
        burn(h, "data.txt", "FIRST", false);
        assertFalse("left open for more sessions", disc.isClosed());

        // In again (the explorer shows it), then back on the same files page, no dialogs: the first row dropped, another file added.
        ContainerActivity activity = (ContainerActivity) h.host.top();
        View v = filesPageWith(h, disc);
        ((AbsListView) v.findViewById(R.id.listViewBackup)).performItemClick(null, 0, 0);
        h.click(v.findViewById(R.id.btnBackupDelete));
        burn(h, "a.txt", "SECOND", false);
        assertEquals("two sessions, the second after the first's lead-out and the next lead-in", 3, disc.trackStarts().length);

        // In again: the explorer reads the last session, whose file system holds both backups.
        h.drive.insert(disc);
        assertTrue(h.waitFor(30000, () -> names(activity).contains("a.txt")));
        FileExplorer explorer = activity.getDiscSession();
        assertEquals(List.of("a.txt", "data.txt"), names(activity));
        assertEquals("SECOND", explorer.getVolumeName());
        File back = new File(h.sdcard, "back");
        back.mkdirs();
        for (FileEntry e : explorer.rootNode.children)
            if (e.isFile()) explorer.writeToFile(e, new Handler(Looper.getMainLooper()), new File(back, e.getName()));
        h.host.run(1000);
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(back, "data.txt").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(back, "a.txt").toPath()));
    }

    /** The disc in again, loaded by the explorer; then the backup page, device files to the disc. */
    static ContainerActivity again(BackupHost h, Disc disc) throws Exception {
        ContainerActivity activity = (ContainerActivity) h.host.top();
        h.click(filesPageWith(h, disc).findViewById(R.id.btnBackupSelectReStartLand));
        h.click(h.dialog(kr.co.obbelix.udlink.backup.dialog.BackupSourceDialog.class).findViewById(R.id.radioBackupSourceDeviceStorage));
        h.click(h.dialog(kr.co.obbelix.udlink.backup.dialog.BackupSourceDialog.class).findViewById(R.id.btnBackupSourceSelect));
        h.click(h.dialog(kr.co.obbelix.udlink.backup.dialog.BackupTargetDialog.class).findViewById(R.id.btnBackupTargetSelect));
        return activity;
    }

    /** The disc in again, loaded by the explorer; then the backup page from the drawer: its files page's view. */
    static View filesPageWith(BackupHost h, Disc disc) throws Exception {
        ContainerActivity activity = (ContainerActivity) h.host.top();
        h.drive.insert(disc);
        assertTrue(h.waitFor(30000, () -> !names(activity).isEmpty()));
        com.google.android.material.navigation.NavigationView nav = activity.findViewById(R.id.navigationView);
        nav.getMenu().performIdentifierAction(R.id.navigation_item_data_backup, 0);
        h.host.run(1000);
        assertTrue(h.waitFor(5000, () -> h.fragment(BackupFilesFragment.class) != null && h.fragment(BackupFilesFragment.class).getView() != null));
        return h.fragment(BackupFilesFragment.class).getView();
    }

    /** The root's file names on the disc the explorer has loaded. */
    static List<String> names(ContainerActivity activity) {
        List<String> names = new ArrayList<>();
        FileExplorer explorer = activity.getDiscSession();
        if (explorer != null && explorer.rootNode != null)
            for (FileEntry e : explorer.rootNode.children) if (e.isFile()) names.add(e.getName());
        return names;
    }

    /** On the files page: disc target, the file of Download marked in the picker, start. */
    static BackupFilesFragment start(BackupHost h, String name) throws Exception {
        BackupFilesFragment page = h.fragment(BackupFilesFragment.class);
        View v = page.getView();
        h.click(v.findViewById(R.id.tvBackupToDisc));
        h.click(v.findViewById(R.id.btnBackupAdd));
        FileSelectFragment picker = h.fragment(FileSelectFragment.class);
        AbsListView list = picker.getView().findViewById(R.id.myExplorerListView);
        h.tap(list, "..", false);
        h.tap(list, "Download", false);
        h.tap(list, name, true);
        h.click(picker.getView().findViewById(R.id.btnOK));
        h.click(v.findViewById(R.id.btnBackupStart));
        return page;
    }

    /** Started, then the title and whether to close the disc, and the burn to its eject. */
    static void burn(BackupHost h, String name, String title, boolean close) throws Exception {
        BackupFilesFragment page = start(h, name);
        BackupCreateDialog create = h.dialog(BackupCreateDialog.class);
        android.widget.CheckBox closeDisc = create.findViewById(R.id.checkbox_file_add);
        assertFalse(closeDisc.isChecked());
        closeDisc.setChecked(close);
        create.titleEdit.setText(title);
        h.click(create.findViewById(R.id.btnBackupCreateDialogOK));
        BackupProgressDialog progress = page.getProgressDialog();
        assertTrue(h.waitFor(60000, () -> progress.infoText != null && progress.infoText.getText().toString().equals(h.host.app().getString(R.string.dialog_backup_done))));
        assertTrue("ejected", h.waitFor(10000, () -> h.drive.disc() == null));
        progress.dismiss();
        h.host.run(2000);
    }
}
