/*
 * Exercises the photo-to-disc page. It checks which DCIM files are offered when a previous disc
 * backup time is stored. It checks the size and capacity gauges and the space dialog for an
 * oversized photo. It also checks that Start refuses more than 2000 files. Each test boots with a
 * blank CD-R and picks the photo source with the disc target.
 */
package kr.co.obbelix.udlink.backup;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.backup.dialog.FileNumberErrorDialog;
import kr.co.obbelix.udlink.backup4.PhotoBackupFragment;
import kr.co.obbelix.udlink.dialog.FileSizeErrorDialog;
import kr.co.obbelix.udlink.dialog.TwoButtonDialog;
import standin.drive.Disc;
import standin.drive.ShadowUsbDrive;

/** DCIM photos for a disc and the disc checks: capacity gauge, space and 2000-file limits. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbDrive.class)
public class BackupPhotoTest {
    @Test
    public void offersOnlyPhotosNewSinceLastDiscBackup() throws Exception {
        BackupHost h = new BackupHost();
        // The stored last backup is one day ago. old.jpg is dated an hour before it and new.jpg an
        // hour after, and notes.txt is not a photo.
        long last = System.currentTimeMillis() - 86400000L;
        h.file("DCIM/Camera/old.jpg", 1000).setLastModified(last - 3600000L);
        h.file("DCIM/Camera/new.jpg", 2000).setLastModified(last + 3600000L);
        h.file("DCIM/Camera/notes.txt", 10);
        // The previous disc backup time is stored in this preferences file under the key end.
        h.host.app().getSharedPreferences("photo_cddvd_backup", Context.MODE_PRIVATE).edit().putLong("end", last).commit();
        h.boot(new Disc.Recordable(Disc.PROFILE_CD_R));
        h.host.run(1000);
        h.choose(R.id.radioBackupSourcePhoto, R.id.radioBackupTargetDisc);
        TwoButtonDialog range = h.dialog(TwoButtonDialog.class);
        assertNotNull("asks: new since the last disc backup, or all", range);
        // OK takes the new-since-last-backup choice, which leaves only new.jpg: the older photo
        // and the text file are both dropped.
        h.click(range.findViewById(R.id.btnok));
        PhotoBackupFragment page = h.fragment(PhotoBackupFragment.class);
        assertEquals(1, page.selectedItems.size());
        assertEquals("new.jpg", page.selectedItems.get(0).getName());
        assertEquals(1, ((android.widget.ListView) page.getView().findViewById(R.id.listViewPhotoBackup)).getAdapter().getCount());
    }

    @Test
    public void photosLargerThanTheDiscShowTheSpaceDialog() throws Exception {
        BackupHost h = new BackupHost();
        File big = new File(h.sdcard, "DCIM/Camera/big.jpg");
        big.getParentFile().mkdirs();
        // 800 << 20 = 838,860,800 bytes. On a 1024 scale that is 800.00MB, beyond the CD-R's
        // 703.12MB.
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) { f.setLength(800L << 20); }     // sparse
        h.boot(new Disc.Recordable(Disc.PROFILE_CD_R));
        h.host.run(1000);
        h.choose(R.id.radioBackupSourcePhoto, R.id.radioBackupTargetDisc);
        PhotoBackupFragment page = h.fragment(PhotoBackupFragment.class);
        View v = page.getView();
        assertEquals("800.00MB", BackupHost.text(v, R.id.tvBackupSize));
        assertEquals("/703.12MB", BackupHost.text(v, R.id.tvBackupCapaInfo));
        // The space dialog appears on its own once the page fills, before Start is pressed.
        FileSizeErrorDialog space = h.dialog(FileSizeErrorDialog.class);
        assertNotNull(space);
        assertEquals(h.host.app().getString(R.string.dialog_backup_insufficient_space), space.infoText.getText().toString());
        space.dismiss();
        h.click(v.findViewById(R.id.btnBackupStart));
        // Start raises the same dialog again instead of burning.
        assertNotNull("start refused", h.dialog(FileSizeErrorDialog.class));
    }

    @Test
    public void moreThan2000FilesAreRefused() throws Exception {
        BackupHost h = new BackupHost();
        for (int i = 0; i < 2001; i++) h.file("DCIM/Camera/p" + i + ".jpg", 1);
        // At 90 % no battery warning comes first, so the latest dialog is the file-count error.
        h.battery(90);
        h.boot(new Disc.Recordable(Disc.PROFILE_CD_R));
        h.host.run(1000);
        h.choose(R.id.radioBackupSourcePhoto, R.id.radioBackupTargetDisc);
        PhotoBackupFragment page = h.fragment(PhotoBackupFragment.class);
        // All 2001 files are selected; the limit is applied only when Start is pressed.
        assertEquals(2001, page.selectedItems.size());
        h.click(page.getView().findViewById(R.id.btnBackupStart));
        assertNotNull(h.dialog(FileNumberErrorDialog.class));
    }
}
