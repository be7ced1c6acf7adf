/*
 * Runs the app end to end under Robolectric and checks that files reach the Google Drive server
 * that CloudHost runs. The first test rips a track from an audio CD, and its album cover goes up
 * with it; the second backs up the Instagram picture and video folders with the Cloud target. Each
 * test prepares files, boots ContainerActivity, signs in, and then works the UI through menu
 * actions, clicks and list-item taps. Between steps it lets the looper run with host.run and
 * host.runUntil. Results are checked on the server side: server.find for uploaded paths, the bytes
 * stored under h.drive, and the request log.
 */
package kr.co.obbelix.udlink.cloud;

import static org.junit.Assert.*;

import android.graphics.BitmapFactory;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.gracenote.gnsdk.GnMusicId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.dialog.FileSelectFragment;
import kr.co.obbelix.udlink.lookup.AlbumDatabase;
import standin.drive.Disc;
import standin.drive.ShadowUsbDrive;
import standin.google.*;

/** Uploads to Drive, from the ripper (a track and the album cover) and from a backup with the Cloud target. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUsbDrive.class, ShadowGoogleAuthUtil.class, ShadowGoogleApiAvailability.class, ShadowGoogleSignInClient.class,
        standin.media.ShadowTagRetriever.class})
public class DriveUploadTest {
    @Test
    public void ripsATrackToDrive() throws Exception {
        // Clears both singletons so this test builds new ones on its own application and does not
        // reuse ones left by an earlier test in the same JVM.
        org.robolectric.util.ReflectionHelpers.setStaticField(kr.co.obbelix.udlink.lookup.AlbumDatabase.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(kr.co.obbelix.udlink.lookup.LookupSelector.class, "instance", null);
        CloudHost h = new CloudHost();
        // Two tracks of 2 and 3 seconds, matching the track lengths 2000 and 3000 in the album
        // data below; the cover lies in the same folder so the data file can name it as plain
        // "cover.png".
        File dir = Files.createTempDirectory("rip").toFile(), t1 = new File(dir, "1.wav"), t2 = new File(dir, "2.wav");
        CloudHost.wav(t1, 2);
        CloudHost.wav(t2, 3);
        CloudHost.image(new File(dir, "cover.png"), "png", 0x224466);
        File data = new File(dir, "albums.txt");
        // The TOC string "150 300 525" is the same key that the GnMusicId lookup and
        // saveAlbumWithCover use below.
        Files.write(data.toPath(), Arrays.asList("toc: 150 300 525", "title: Rip Album", "artist: Rip Band",
                "track: 2000 | First Song | Singer A", "track: 3000 | Second Song | Singer B", "cover: cover.png"));
        // Set before any GnMusicId lookup in this test runs.
        System.setProperty("gnsdk.data", data.getPath());
        byte[] png = Files.readAllBytes(new File(dir, "cover.png").toPath());
        // Stores the first album found for the TOC, with track numbers 2 and 3 and the decoded
        // cover bitmap, keyed by the same TOC string.
        AlbumDatabase.getInstance(h.host.app()).saveAlbumWithCover("150 300 525", new GnMusicId().findAlbums("150 300 525").get(0),
                new ArrayList<>(Arrays.asList(2, 3)), BitmapFactory.decodeByteArray(png, 0, png.length));
        // Set before boot so the drive already holds the two-track audio disc when the app starts.
        h.withDisc = new Disc.Audio(Arrays.asList(t1, t2));
        ContainerActivity a = h.boot();
        h.signIn();
        ((NavigationView) a.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.navigation_item_audio, 0);
        // Either view means the audio page has loaded; the extra second lets the tabs finish
        // before one is selected.
        assertTrue(h.host.runUntil(30000, () -> a.findViewById(R.id.listViewAudioRipper) != null || a.findViewById(R.id.tabs) != null));
        h.host.run(1000);
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(3).select();
        h.host.run(500);
        ListView tracks = a.findViewById(R.id.listViewAudioRipper);
        ((Spinner) a.findViewById(R.id.spinnerRipperFormat)).setSelection(0);
        // Format index 0 is chosen first, so the track is ripped with the spinner's first format.
        tracks.performItemClick(null, 1, 1);                                        // track 1, WAV, to Google Drive
        h.click(a.findViewById(R.id.btnRipperOutputSelect));
        assertTrue(h.host.runUntil(5000, () -> h.fragment(FileSelectFragment.class) != null));
        AbsListView picker = h.fragment(FileSelectFragment.class).getDialog().findViewById(R.id.myExplorerListView);
        // Steps up through ".." at most six times until a "Google Drive" row appears, stopping
        // early if no ".." row is left; each step waits 700 ms for the list to reload.
        for (int up = 0; up < 6 && h.row(picker, "Google Drive") < 0 && h.row(picker, "..") >= 0; up++) {
            picker.performItemClick(null, h.row(picker, ".."), 0);
            h.host.run(700);
        }
        picker.performItemClick(null, h.row(picker, "Google Drive"), 0);
        // The Drive listing loads asynchronously, so the UDLink row is awaited before it is
        // tapped.
        assertTrue(h.host.runUntil(5000, () -> h.row(picker, "UDLink") >= 0));
        picker.performItemClick(null, h.row(picker, "UDLink"), 0);
        h.host.run(1500);
        h.click(h.fragment(FileSelectFragment.class).getDialog().findViewById(R.id.btnOK));
        // With a cloud destination, the output label shows the cloud string instead of a folder
        // path.
        assertEquals(a.getString(R.string.cloud), ((android.widget.TextView) a.findViewById(R.id.tvRipperOutputPath)).getText().toString());
        h.click(a.findViewById(R.id.btnRipperStart));

        // Expected names: the track as "01 First Song.wav" from track number 1 and its title, and
        // the cover under .thumbnail named after the album.
        assertTrue(h.host.runUntil(60000, () -> h.server.find("UDLink/UDLink_Music/Rip Album/01 First Song.wav") != null
                && h.server.find("UDLink/UDLink_Music/Rip Album/.thumbnail/Rip Album.png") != null));
        byte[] got = Files.readAllBytes(new File(h.drive, "UDLink/UDLink_Music/Rip Album/01 First Song.wav").toPath());
        // The first four bytes of the uploaded file must be the WAV "RIFF" marker.
        assertEquals("RIFF", new String(got, 0, 4, "US-ASCII"));
    }

    @Test
    public void backsUpInstagramMediaToDrive() throws Exception {
        CloudHost h = new CloudHost();
        // Two files of 5000 and 9000 bytes under the SNS folders; the photo is kept so its bytes
        // can be compared after upload.
        File photo = CloudHost.bytes(new File(h.sdcard, "Pictures/Instagram/i1.jpg"), 5000);
        CloudHost.bytes(new File(h.sdcard, "Movies/Instagram/v1.mp4"), 9000);
        ContainerActivity a = h.boot();
        h.signIn();
        ((NavigationView) a.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.navigation_item_data_backup, 0);
        h.host.run(1500);
        // Dismisses any dialogs the backup page opened, so that getLatestDialog below returns the
        // source chooser.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
        h.click(h.fragment(kr.co.obbelix.udlink.backup3.BackupFragment.class).getView().findViewById(R.id.btnBackupSelectStart));
        android.app.Dialog src = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        h.click(src.findViewById(R.id.radioBackupSourceSNS));
        h.click(src.findViewById(R.id.btnBackupSourceSelect));
        // Choosing the source opens the target dialog, which is now the latest one.
        android.app.Dialog tgt = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        h.click(tgt.findViewById(R.id.radioBackupTargetCloud));
        h.click(tgt.findViewById(R.id.btnBackupTargetSelect));
        h.host.run(1000);
        kr.co.obbelix.udlink.backup4.SnsBackupFragment page = h.fragment(kr.co.obbelix.udlink.backup4.SnsBackupFragment.class);
        h.click(page.getView().findViewById(R.id.btnInstagram));
        h.host.run(2000);                                                           // the Drive space check
        h.click(page.getView().findViewById(R.id.btnBackupStart));
        // The video from Movies is expected under UDLink_Photo/Instagram as well, next to the
        // picture.
        assertTrue(h.host.runUntil(30000, () -> h.server.find("UDLink/UDLink_Photo/Instagram/i1.jpg") != null
                && h.server.find("UDLink/UDLink_Photo/Instagram/v1.mp4") != null));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(h.drive, "UDLink/UDLink_Photo/Instagram/i1.jpg").toPath()));
        // The space check must have queried the Drive v3 about endpoint.
        assertTrue(h.server.requests().stream().anyMatch(r -> r.startsWith("GET /drive/v3/about")));
    }
}
