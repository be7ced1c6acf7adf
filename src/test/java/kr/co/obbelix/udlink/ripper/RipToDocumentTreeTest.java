/*
 * Rips a one-track audio CD to FLAC into a storage-access document tree rather than a plain folder
 * path. The tree is handed to the Ripping tab by posting a DocumentWrapper through SharedHelper,
 * which is how the picker delivers the result. The test then checks that the album folder and one
 * FLAC file of the full track appear in the directory backing the tree.
 */
package kr.co.obbelix.udlink.ripper;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.google.android.material.tabs.TabLayout;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.flac.FlacAudioHeader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.media.DocumentWrapper;
import kr.co.obbelix.udlink.util.SharedHelper;
import standin.drive.Disc;
import standin.drive.OpticalDrive;
import standin.drive.ShadowUsbDrive;
import standin.host.Host;
import standin.host.StartApp;
import standin.media.ShadowTagRetriever;

/** A rip into a storage-access (SAF) folder, the document tree the picker answers with. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUsbDrive.class, ShadowTagRetriever.class})
public class RipToDocumentTreeTest {

    @Test
    public void ripsIntoTheChosenDocumentTree() throws Exception {
        // Only the USB permission helper is reset here; this test saves no album to the database.
        org.robolectric.util.ReflectionHelpers.setStaticField(kr.co.obbelix.udlink.usb.UsbPermissionHelper.class, "instance", null);
        File dir = Files.createTempDirectory("rip").toFile();
        // 150 frames is 88200 samples, 2 s of tone, matching the TOC "150 300" below.
        byte[] pcm = RipTest.tone(150, 440);
        File t1 = new File(dir, "1.wav");
        Disc.writeWav(t1, pcm);
        File data = new File(dir, "albums.txt");
        Files.write(data.toPath(), Arrays.asList("toc: 150 300", "title: Tree Album", "artist: Tree Band",
                "track: 2000 | Only Song | Singer A"));
        System.setProperty("gnsdk.data", data.getPath());
        Host host = new Host();
        OpticalDrive drive = StartApp.newDrive();
        drive.insert(new Disc.Audio(Collections.singletonList(t1)));
        host.app().getSharedPreferences("PREFERENCES_FILE", Context.MODE_PRIVATE).edit().putBoolean("ONBOARD_DONE", true).commit();
        // Null is passed for the storage path, so the only place this rip can write to is the
        // document tree.
        host.boot(drive, false, null);
        Activity a = host.top();
        assertTrue(host.runUntil(40000, () -> a.findViewById(R.id.tabs) != null));
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(3).select();
        // The adapter may still be null or empty while the TOC is read, so every step is checked
        // before the count.
        assertTrue(host.runUntil(30000, () -> a.findViewById(R.id.listViewAudioRipper) != null
                && ((android.widget.ListView) a.findViewById(R.id.listViewAudioRipper)).getAdapter() != null
                && ((android.widget.ListView) a.findViewById(R.id.listViewAudioRipper)).getAdapter().getCount() == 1));
        host.run(2000);
        // The folder name is taken from whatever title the tab shows, so the test does not depend
        // on the lookup's wording.
        String album = ((TextView) a.findViewById(R.id.tvRipperAlbumTitle)).getText().toString();
        ((Spinner) a.findViewById(R.id.spinnerRipperFormat)).setSelection(2);   // FLAC

        // an SD card folder the user granted in the system's folder picker; the app's picker posts it
        File card = Files.createTempDirectory("card").toFile();
        // The tree URI is backed by the card directory, so files written through the document tree
        // appear there as plain files.
        DocumentFile tree = DocumentFile.fromTreeUri(a, host.documentTree("1234-ABCD", card));
        SharedHelper.getInstance().post(new DocumentWrapper(tree));
        host.run(300);
        // A document-tree output is shown as its URI, not as a file path.
        assertEquals(tree.getUri().toString(), ((TextView) a.findViewById(R.id.tvRipperOutputPath)).getText().toString());

        a.findViewById(R.id.btnRipperStart).performClick();
        File folder = new File(card, album);
        // list() returns null until the album folder exists, so the null check must come first.
        assertTrue("FLAC in the tree", host.runUntil(60000, () -> folder.list() != null && folder.list().length == 1
                && a.findViewById(R.id.layoutRipperProgress).getVisibility() != View.VISIBLE));
        File flac = folder.listFiles()[0];
        assertTrue(flac.getName(), flac.getName().startsWith("01") && flac.getName().endsWith(".flac"));
        AudioFile af = AudioFileIO.read(flac);
        // 150 × 588 = 88200 samples, the whole track.
        assertEquals(150 * 588, ((FlacAudioHeader) af.getAudioHeader()).getNoOfSamples().longValue());
        // The tree's root holds only the album folder.
        assertEquals(Collections.singletonList(album), Arrays.asList(card.list()));
        // Finishing the activity and letting the looper run tears the app down before the test
        // ends.
        a.finish();
        host.run(300);
    }
}
