/*
 * Drives the social-media page with device storage as the target. Choosing Instagram selects that
 * app's photo and video files and shows their total size next to the storage's free space. Start
 * then copies them flat into UDLink/UDLink_Photo/Instagram. The second test deletes one selected
 * file before Start and checks both the failure text and that the other file still arrives.
 */
package kr.co.obbelix.udlink.backup;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.backup.dialog.BackupProgressDialog;
import kr.co.obbelix.udlink.backup4.SnsBackupFragment;
import kr.co.obbelix.udlink.util.Utils;
import standin.drive.ShadowUsbDrive;

/** Instagram's media copied to device storage, with the storage gauge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbDrive.class)
public class BackupStorageTest {
    @Test
    public void copiesInstagramMediaToStorage() throws Exception {
        BackupHost h = new BackupHost();
        File photo = h.file("Pictures/Instagram/p1.jpg", 5000), video = h.file("Movies/Instagram/v1.mp4", 90000);
        // The Facebook file must stay out of the Instagram selection, which is why the count below
        // is 2.
        h.file("DCIM/Facebook/f1.jpg", 100);
        // Booting with no disc is enough, since the target is device storage.
        h.boot(null);
        h.choose(R.id.radioBackupSourceSNS, R.id.radioBackupTargetDeviceStorage);
        SnsBackupFragment page = h.fragment(SnsBackupFragment.class);
        View v = page.getView();
        h.click(v.findViewById(R.id.btnInstagram));
        assertEquals(2, page.selectedItems.size());
        // Choosing an app hides the app picker layout.
        assertEquals(View.GONE, v.findViewById(R.id.layoutBackupSNS).getVisibility());
        // Free space is filled in later, so the test waits for more than the leading slash.
        assertTrue(h.waitFor(3000, () -> BackupHost.text(v, R.id.tvBackupCapaInfo).length() > 1));
        // 5000 + 90000 = 95000 bytes, formatted by the app's own size formatter.
        assertEquals(Utils.formatSize(95000.0), BackupHost.text(v, R.id.tvBackupSize));
        assertTrue(BackupHost.text(v, R.id.tvBackupCapaInfo).matches("/[0-9.,]+[KMGT]?B"));   // free space of the storage

        h.click(v.findViewById(R.id.btnBackupStart));
        BackupProgressDialog progress = page.getProgressDialog();
        String done = h.host.app().getString(R.string.dialog_backup_done);
        assertTrue(h.waitFor(20000, () -> progress.infoText != null && progress.infoText.getText().toString().equals(done)));
        // Photo and video land side by side, without their Pictures or Movies parent folders.
        File dir = new File(h.sdcard, "UDLink/UDLink_Photo/Instagram");
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(dir, "p1.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(dir, "v1.mp4").toPath()));
    }

    /** A file gone before its turn is left out and the dialog says the backup failed; the others are still copied. */
    @Test
    public void aFileThatCannotBeReadIsReportedAndTheRestCopied() throws Exception {
        BackupHost h = new BackupHost();
        File photo = h.file("Pictures/Instagram/p1.jpg", 5000), video = h.file("Movies/Instagram/v1.mp4", 90000);
        h.boot(null);
        h.choose(R.id.radioBackupSourceSNS, R.id.radioBackupTargetDeviceStorage);
        SnsBackupFragment page = h.fragment(SnsBackupFragment.class);
        View v = page.getView();
        h.click(v.findViewById(R.id.btnInstagram));
        assertEquals(2, page.selectedItems.size());
        // The file is deleted after selection, so the page still lists it but the copy cannot read
        // it.
        assertTrue(photo.delete());

        h.click(v.findViewById(R.id.btnBackupStart));
        BackupProgressDialog progress = page.getProgressDialog();
        String failed = h.host.app().getString(R.string.backup_backup_error);
        // The failure text only needs to be a prefix of the info text.
        assertTrue(h.waitFor(20000, () -> progress.infoText != null && progress.infoText.getText().toString().startsWith(failed)));
        File dir = new File(h.sdcard, "UDLink/UDLink_Photo/Instagram");
        // The missing file leaves no copy behind.
        assertFalse(new File(dir, "p1.jpg").exists());
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(dir, "v1.mp4").toPath()));
    }
}
