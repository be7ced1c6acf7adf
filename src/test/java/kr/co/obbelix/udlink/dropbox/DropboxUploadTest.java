/*
 * Backs up the photo folder of the SNS source to the Cloud target through the backup screen's
 * source and target dialogs. It then checks the uploaded copy byte for byte in the account folder,
 * and that a space-usage request was recorded.
 */
package kr.co.obbelix.udlink.dropbox;

import static org.junit.Assert.*;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.backup.dialog.BackupProgressDialog;
import kr.co.obbelix.udlink.backup4.SnsBackupFragment;
import standin.drive.ShadowUsbDrive;

/** Uploads to Dropbox: a backup with the Cloud target (a rip: DropboxRipTest; the local explorer's: DropboxExplorerTest). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbDrive.class)
public class DropboxUploadTest {
    @Test
    public void backsUpInstagramMediaToDropbox() throws Exception {
        try (DbxHost h = new DbxHost()) {
            File photo = new File(h.sdcard, "Pictures/Instagram/p1.jpg");
            photo.getParentFile().mkdirs();
            Files.write(photo.toPath(), DbxHost.png(64, 48, 0x123456));
            h.signedIn();
            h.boot(R.id.navigation_item_data_backup);
            // Dialogs showing after the boot are dismissed, so h.dialog next returns the source
            // dialog opened by the start button.
            for (Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
            h.click(h.fragment(kr.co.obbelix.udlink.backup3.BackupFragment.class).requireView().findViewById(R.id.btnBackupSelectStart));
            Dialog src = h.dialog();
            h.click(src.findViewById(R.id.radioBackupSourceSNS));
            // The source dialog's select button opens the target dialog, which is fetched next.
            h.click(src.findViewById(R.id.btnBackupSourceSelect));
            Dialog tgt = h.dialog();
            h.click(tgt.findViewById(R.id.radioBackupTargetCloud));
            h.click(tgt.findViewById(R.id.btnBackupTargetSelect));
            h.host.run(1000);
            SnsBackupFragment page = h.fragment(SnsBackupFragment.class);
            h.click(page.requireView().findViewById(R.id.btnInstagram));
            h.click(page.requireView().findViewById(R.id.btnBackupStart));
            // The progress dialog is fetched right after the start click. Success means its info
            // text reads dialog_backup_done within 20000.
            BackupProgressDialog progress = page.getProgressDialog();
            String done = h.host.app().getString(R.string.dialog_backup_done);
            assertTrue(h.waitFor(20000, () -> progress.infoText != null && progress.infoText.getText().toString().equals(done)));
            // The upload is expected under UDLink/UDLink_Photo, keeping the source's folder name
            // and file name.
            File up = new File(h.cloud, "UDLink/UDLink_Photo/Instagram/p1.jpg");
            assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(up.toPath()));
            assertTrue(h.server.requests.stream().anyMatch(r -> r.startsWith("users/get_space_usage")));   // the space checked first
        }
    }
}
