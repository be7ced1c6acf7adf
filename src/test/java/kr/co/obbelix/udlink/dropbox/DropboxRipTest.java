/*
 * Rips one audio CD track to a Dropbox destination and checks the upload. A WAV of known samples
 * goes into the drive, and a data file named by a system property gives the album's title, track,
 * artist and cover. The destination is picked as the account's Rips folder, and the uploaded track
 * is compared sample for sample, with the album thumbnail checked beside it. The same session then
 * puts a plain file where the album folder was and rips again, expecting the ripper's error toast.
 * The second part depends on the first, since it reuses the ripper screen as the first rip left
 * it.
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
import standin.drive.ShadowUsbDrive;

/** An audio CD track ripped to a Dropbox folder: uploaded into the account's music folder with its cover. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUsbDrive.class, standin.media.ShadowTagRetriever.class})
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class DropboxRipTest {
    @Test
    public void uploadsRippedTrackToDropbox() throws Exception {
        try (DbxHost h = new DbxHost()) {
            File dir = Files.createTempDirectory("rip").toFile(), wav = new File(dir, "1.wav"), data = new File(dir, "albums.txt");
            byte[] pcm = new byte[150 * 2352];
            // Each byte is (byte)(i * 7), so byte 37 holds 259 truncated to 3. Any lost or shifted
            // sample makes the final comparison fail.
            for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i * 7);
            standin.drive.Disc.writeWav(wav, pcm);
            Files.write(new File(dir, "cover.png").toPath(), DbxHost.png(40, 30, 0x884422));
            Files.write(data.toPath(), java.util.Arrays.asList("toc: 150 300", "title: Up Album", "artist: Up Band", "track: 2000 | Only Song | Up Band", "cover: cover.png"));
            // The system property points at this data file, and the title Up Album awaited below
            // comes from its title line.
            System.setProperty("gnsdk.data", data.getPath());
            standin.drive.OpticalDrive drive = standin.host.StartApp.newDrive();
            drive.insert(new standin.drive.Disc.Audio(java.util.Arrays.asList(wav)));
            // Writing this file makes a Rips folder in the account, which the picker is later
            // asked to enter.
            h.put("Rips/readme.txt", "a folder of the account".getBytes());
            h.signedIn();
            android.app.Activity a = h.boot(0, drive);
            // The 40000 wait covers the boot, the disc read and the album lookup, until the title
            // view reads Up Album.
            assertTrue(h.waitFor(40000, () -> a.findViewById(R.id.tvRipperAlbumTitle) != null
                    && "Up Album".contentEquals(((android.widget.TextView) a.findViewById(R.id.tvRipperAlbumTitle)).getText())));
            ((com.google.android.material.tabs.TabLayout) a.findViewById(R.id.tabs)).getTabAt(3).select();
            // The run lets the views of the tab at index 3, used next, appear before they are
            // looked up.
            h.host.run(500);
            ((android.widget.Spinner) a.findViewById(R.id.spinnerRipperFormat)).setSelection(0);
            h.click(a.findViewById(R.id.btnRipperOutputSelect));
            h.host.run(1000);
            Dialog pick = h.fragment(kr.co.obbelix.udlink.dialog.FileSelectFragment.class).getDialog();
            android.widget.ListView picker = pick.findViewById(R.id.myExplorerListView);
            // Climbs at most 6 levels through '..' until the Dropbox row appears.
            for (int up = 0; up < 6 && DropboxExplorerTest.row(picker, "Dropbox") < 0; up++) picker.performItemClick(null, DropboxExplorerTest.row(picker, ".."), 0);
            picker.performItemClick(null, DropboxExplorerTest.row(picker, "Dropbox"), 0);
            h.host.run(1500);
            picker.performItemClick(null, DropboxExplorerTest.row(picker, "Rips"), 0);
            h.host.run(1500);
            h.click(pick.findViewById(R.id.btnOK));
            // For a cloud destination, the output path label shows the R.string.cloud text rather
            // than a folder path.
            assertEquals(a.getString(R.string.cloud), ((android.widget.TextView) a.findViewById(R.id.tvRipperOutputPath)).getText().toString());
            h.click(a.findViewById(R.id.btnRipperStart));
            // Although Rips was picked, the track is expected under UDLink/UDLink_Music and the
            // album name. Its file name is the two-digit track number and the title.
            File up = new File(h.cloud, "UDLink/UDLink_Music/Up Album/01 Only Song.wav");
            assertTrue(h.waitFor(60000, () -> up.isFile() && new File(h.cloud, "UDLink/UDLink_Music/Up Album/.thumbnail/Up Album.png").isFile()));
            // wavSamples takes the samples back out of the uploaded WAV, and they must equal pcm
            // exactly.
            assertArrayEquals(pcm, standin.drive.Disc.Audio.wavSamples(Files.readAllBytes(up.toPath())));

            // a file now stands where the album's folder was: the upload fails, and the rip says so
            try (java.util.stream.Stream<java.nio.file.Path> old = Files.walk(up.getParentFile().toPath())) {
                // Reverse order deletes children before their folders, since File.delete fails on
                // a directory that is not empty.
                old.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
            // A one-byte file now takes the album folder's path in the account.
            Files.write(up.getParentFile().toPath(), new byte[1]);
            // The first rip's progress view must be hidden before the track row is clicked and the
            // second rip started.
            assertTrue(h.waitFor(5000, () -> a.findViewById(R.id.layoutRipperProgress).getVisibility() != android.view.View.VISIBLE));
            ((android.widget.ListView) a.findViewById(R.id.listViewAudioRipper)).performItemClick(null, 0, 0);
            h.click(a.findViewById(R.id.btnRipperStart));
            // The expected result is the ripper_error string as the latest toast, within 60000.
            assertTrue(h.waitFor(60000, () -> a.getString(R.string.ripper_error).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        }
    }
}
