/*
 * Checks that a CD-R closed at the end of its first backup takes no second one. After the first
 * burn with closing ticked, another backup attempt shows the insert-blank-disc error, ejects the
 * disc and leaves its track list as it was. The burn, again and start helpers come from another
 * test class in this package.
 */
package kr.co.obbelix.udlink.backup;

import static kr.co.obbelix.udlink.backup.BackupAppendTest.again;
import static kr.co.obbelix.udlink.backup.BackupAppendTest.burn;
import static kr.co.obbelix.udlink.backup.BackupAppendTest.start;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.backup.dialog.BackupErrorDialog;
import standin.drive.Disc;
import standin.drive.ShadowUsbDrive;

/** The rule a second session rests on: a disc closed with its backup ("close the disc" ticked) takes no other. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbDrive.class)
public class BackupClosedDiscTest {
    @Test
    public void discClosedWithItsBackupTakesNoOther() throws Exception {
        BackupHost h = new BackupHost();
        h.file("Download/a.txt", 3000);
        h.file("Download/b.bin", 70000);
        Disc.Recordable disc = new Disc.Recordable(Disc.PROFILE_CD_R);
        h.battery(90);
        h.boot(disc);
        h.host.run(1000);
        h.choose(R.id.radioBackupSourceDeviceStorage, 0);
        burn(h, "a.txt", "ONLY", true);                 // "close the disc" ticked
        assertTrue(disc.isClosed());

        again(h, disc);
        start(h, "b.bin");
        // The error dialog must be the latest dialog and still showing; otherwise dialog returns
        // null and the next line fails.
        BackupErrorDialog error = h.dialog(BackupErrorDialog.class);
        assertEquals(h.host.app().getString(R.string.backup_insert_blank_disc), error.errorText.getText().toString());
        assertTrue("ejected", h.waitFor(10000, () -> h.drive.disc() == null));
        // The two starts are the one burned track and the lead-out, so the refused attempt added
        // no track.
        assertEquals(2, disc.trackStarts().length);
    }
}
