/*
 * Runs a full disc round trip for device files. A file and a folder are picked from storage and
 * burned, under a typed volume title, to a blank CD-R at low battery. The reinserted disc is then
 * read back through the disc explorer and compared byte for byte. Finally the disc is used as a
 * source and backed up into device storage. Every wait goes through BackupHost.waitFor, so each
 * timeout is an upper bound that ends as soon as its condition holds.
 */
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
import kr.co.obbelix.udlink.backup.dialog.BatteryWarningDialog;
import kr.co.obbelix.udlink.backup4.BackupDiscFragment;
import kr.co.obbelix.udlink.backup4.BackupFilesFragment;
import kr.co.obbelix.udlink.dialog.FileSelectFragment;
import kr.co.obbelix.udlink.explorer.FileExplorer;
import kr.co.obbelix.udlink.media.FileEntry;
import standin.drive.Disc;
import standin.drive.ShadowUsbDrive;

/** Device files burned as UDF to a blank CD-R, read back in the disc explorer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbDrive.class)
public class BackupDiscTest {
    @Test
    public void burnsFilesToBlankDiscAndReadsThemBack() throws Exception {
        BackupHost h = new BackupHost();
        File a = h.file("Download/a.txt", 3000), b = h.file("Download/docs/b.bin", 70000);
        Disc.Recordable blank = new Disc.Recordable(Disc.PROFILE_CD_R);
        // Twenty percent is under the 30 % threshold, so Start opens the battery warning before
        // the title dialog.
        h.battery(20);
        h.boot(blank);
        h.host.run(1000);
        // Target 0 keeps the target dialog's default choice.
        h.choose(R.id.radioBackupSourceDeviceStorage, 0);
        BackupFilesFragment page = h.fragment(BackupFilesFragment.class);
        View v = page.getView();
        h.click(v.findViewById(R.id.tvBackupToDisc));
        assertEquals("/703.12MB", BackupHost.text(v, R.id.tvBackupCapaInfo));     // 80-minute CD-R

        h.click(v.findViewById(R.id.btnBackupAdd));
        FileSelectFragment picker = h.fragment(FileSelectFragment.class);
        AbsListView list = picker.getView().findViewById(R.id.myExplorerListView);
        // Plain taps go up with ".." and into Download. The two marked taps select a single file
        // and a whole folder.
        h.tap(list, "..", false);
        h.tap(list, "Download", false);
        h.tap(list, "a.txt", true);
        h.tap(list, "docs", true);
        h.click(picker.getView().findViewById(R.id.btnOK));
        // There are two items, the file and the folder, not the folder's contents.
        assertTrue(h.waitFor(5000, () -> page.selectedItems.size() == 2));
        // 3000 + 70000 = 73000 bytes, and 73000 / 1024 ≈ 71.3, shown as 71KB.
        assertEquals("71KB", BackupHost.text(v, R.id.tvBackupSize));

        h.click(v.findViewById(R.id.btnBackupStart));
        BatteryWarningDialog battery = h.dialog(BatteryWarningDialog.class);
        assertNotNull("battery under 30 % warns first", battery);
        h.click(battery.findViewById(R.id.btnYes));
        BackupCreateDialog create = h.dialog(BackupCreateDialog.class);
        // The default title is UDLINK_ followed by six digits. It is replaced here so the volume
        // name can be checked after reading the disc back.
        assertTrue(create.titleEdit.getText().toString().matches("UDLINK_\\d{6}"));
        create.titleEdit.setText("MYBACKUP");
        h.click(create.findViewById(R.id.btnBackupCreateDialogOK));

        BackupProgressDialog progress = page.getProgressDialog();
        // Success is read from the progress dialog's info text, with up to 60 s allowed for the
        // burn.
        assertTrue(h.waitFor(60000, () -> progress.infoText != null && progress.infoText.getText().toString().equals(h.host.app().getString(R.string.dialog_backup_done))));
        assertEquals("100", progress.percentText.getText().toString());
        assertTrue("ejected", h.waitFor(10000, () -> h.drive.disc() == null));
        // The drive ejects after the burn, and the disc is no longer blank.
        assertFalse(blank.isBlank());

        // The same disc in again: the explorer reads the UDF session.
        progress.dismiss();
        h.drive.insert(blank);
        ContainerActivity activity = (ContainerActivity) h.host.top();
        // The UDF session is read in the background, so the root must have children before they
        // are listed.
        assertTrue(h.waitFor(30000, () -> activity.getDiscSession() != null && activity.getDiscSession().rootNode != null
                && !activity.getDiscSession().rootNode.children.isEmpty()));
        FileExplorer explorer = activity.getDiscSession();
        List<String> names = new ArrayList<>();
        for (FileEntry e : explorer.rootNode.children) names.add(e.getName());
        assertTrue(names.toString(), names.containsAll(List.of("a.txt", "docs")));
        // The volume name is the title typed in the create dialog.
        assertEquals("MYBACKUP", explorer.getVolumeName());
        File back = new File(h.sdcard, "back");
        back.mkdirs();
        // The handler runs on the main looper. The host.run(1000) below lets the work given to it
        // finish before the files are compared.
        Handler handler = new Handler(Looper.getMainLooper());
        for (FileEntry e : explorer.rootNode.children) {
            // Files are written straight to their target file. Folders go through extractTo, which
            // must recreate docs/b.bin under back.
            if (e.isFile()) explorer.writeToFile(e, handler, new File(back, e.getName()));
            else explorer.extractTo(e, handler, back.getPath(), activity);
        }
        h.host.run(1000);
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(back, "a.txt").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(back, "docs/b.bin").toPath()));

        // The disc as source: the burned disc backed up to storage from the backup page.
        com.google.android.material.navigation.NavigationView nav = activity.findViewById(R.id.navigationView);
        // Back on the backup page, this time with the burned disc as the source and device storage
        // as the target.
        nav.getMenu().performIdentifierAction(R.id.navigation_item_data_backup, 0);
        h.host.run(1000);
        h.click(h.fragment(BackupFilesFragment.class).getView().findViewById(R.id.btnBackupSelectReStartLand));
        h.click(h.dialog(kr.co.obbelix.udlink.backup.dialog.BackupSourceDialog.class).findViewById(R.id.radioBackupSourceCDDVD));
        h.click(h.dialog(kr.co.obbelix.udlink.backup.dialog.BackupSourceDialog.class).findViewById(R.id.btnBackupSourceSelect));
        kr.co.obbelix.udlink.backup.dialog.BackupTargetDialog target = h.dialog(kr.co.obbelix.udlink.backup.dialog.BackupTargetDialog.class);
        h.click(target.findViewById(R.id.radioBackupTargetDeviceStorage));
        h.click(target.findViewById(R.id.btnBackupTargetSelect));
        BackupDiscFragment source = h.fragment(BackupDiscFragment.class);
        // The disc page lists the backups it found on the disc, and Start needs that list to be
        // non-empty.
        assertTrue(h.waitFor(5000, () -> source.getBackupList() != null && !source.getBackupList().isEmpty()));
        h.click(source.getView().findViewById(R.id.btnBackupStart));
        BackupProgressDialog copy = source.getProgressDialog();
        assertTrue(h.waitFor(30000, () -> copy.infoText != null && copy.infoText.getText().toString().equals(h.host.app().getString(R.string.dialog_backup_done))));
        // Copies land under UDLink/UDLink_Documents/UDLINK_<date as yyyy_MM_dd>/<volume title>.
        // The date is taken when this line runs.
        File day = new File(h.sdcard, "UDLink/UDLink_Documents/UDLINK_" + new java.text.SimpleDateFormat("yyyy_MM_dd").format(new java.util.Date()));
        File copied = new File(day, "MYBACKUP");
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(copied, "a.txt").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(copied, "docs/b.bin").toPath()));
    }
}
