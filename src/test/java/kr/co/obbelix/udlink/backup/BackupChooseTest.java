/*
 * Checks that the backup source and target dialogs set the pager page and the destination. The
 * test boots with no disc and picks photos to device storage, then checks the pager page, the
 * target field, the hidden start bar and the photo page's target label. It then reopens both
 * dialogs from the photo page's own button, picks CD/DVD to disc, and checks that the pager moves
 * to the disc page. BackupHost does the booting, the dialog clicks and the fragment lookups.
 */
package kr.co.obbelix.udlink.backup;

import static org.junit.Assert.*;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.backup3.BackupFragment;
import kr.co.obbelix.udlink.backup3.SourceType;
import kr.co.obbelix.udlink.backup4.BackupDiscFragment;
import kr.co.obbelix.udlink.backup4.PhotoBackupFragment;
import standin.drive.ShadowUsbDrive;

/** The source and target dialogs pick the pager page and the destination. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbDrive.class)
public class BackupChooseTest {
    @Test
    public void sourceDialogThenTargetDialogPickPageAndDestination() throws Exception {
        BackupHost h = new BackupHost();
        // Null: no disc is inserted at boot.
        h.boot(null);
        // The photo source lands the pager on page 3, with the target set to STORAGE.
        BackupFragment bf = h.choose(R.id.radioBackupSourcePhoto, R.id.radioBackupTargetDeviceStorage);
        ViewPager pager = bf.getView().findViewById(R.id.view_pager);
        assertEquals(3, pager.getCurrentItem());
        assertEquals(SourceType.STORAGE, bf.backupTarget);
        assertEquals(View.GONE, bf.getView().findViewById(R.id.layoutBackupStart).getVisibility());
        View photo = h.fragment(PhotoBackupFragment.class).getView();
        assertEquals(h.host.app().getString(R.string.device_storage), BackupHost.text(photo, R.id.tvBackupTargetDesc));

        // Asked again from the page: the disc as source, burned to disc.
        h.click(photo.findViewById(R.id.btnBackupSelectReStartLand));
        h.click(h.dialog(kr.co.obbelix.udlink.backup.dialog.BackupSourceDialog.class).findViewById(R.id.radioBackupSourceCDDVD));
        h.click(h.dialog(kr.co.obbelix.udlink.backup.dialog.BackupSourceDialog.class).findViewById(R.id.btnBackupSourceSelect));
        kr.co.obbelix.udlink.backup.dialog.BackupTargetDialog target = h.dialog(kr.co.obbelix.udlink.backup.dialog.BackupTargetDialog.class);
        // With CD/DVD as the source, the cloud target is offered too.
        assertEquals(View.VISIBLE, target.findViewById(R.id.radioBackupTargetCloud).getVisibility());
        h.click(target.findViewById(R.id.radioBackupTargetDisc));
        h.click(target.findViewById(R.id.btnBackupTargetSelect));
        h.host.run(1000);
        // The disc target moves the pager to page 4, whose BackupDiscFragment has built its view.
        assertEquals(4, pager.getCurrentItem());
        assertEquals(SourceType.DISC, bf.backupTarget);
        assertNotNull(h.fragment(BackupDiscFragment.class).getView());
    }
}
