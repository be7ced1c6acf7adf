/*
 * Drives the app's Ripping tab end to end for a two-track audio CD whose album data and cover are
 * already in the album database. Track 1 is ripped to WAV in the default folder, then track 2 to
 * FLAC in a folder chosen through the file dialog. Track 1 is then ripped to MP3 and M4A. Each
 * output is read back for samples, length and tags. A last rip aims FLAC at a folder that cannot
 * be created and waits for the error toast.
 */
package kr.co.obbelix.udlink.ripper;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.flac.FlacAudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.gracenote.gnsdk.GnMusicId;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.lookup.AlbumDatabase;
import standin.drive.Disc;
import standin.drive.OpticalDrive;
import standin.drive.ShadowUsbDrive;
import standin.host.Host;
import standin.host.StartApp;
import standin.media.ShadowTagRetriever;

import static org.junit.Assert.assertArrayEquals;
import static kr.co.obbelix.udlink.ripper.ProbeViews.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The Ripping tab: an audio CD ripped to WAV in the default folder and to FLAC, MP3 and M4A in a chosen one, tagged from the album lookup. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUsbDrive.class, ShadowTagRetriever.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RipTest {

    /** Stereo 16-bit samples of a tone, a whole number of CD frames long. */
    static byte[] tone(int frames, double hz) {
        // One CD frame is 2352 bytes, which is 588 stereo 16-bit samples.
        byte[] s = new byte[frames * 2352];
        for (int i = 0; i < s.length / 4; i++) {
            // The right channel is half the left, so the two channels differ and a channel swap in
            // the output would show.
            short l = (short) (9000 * Math.sin(i * 2 * Math.PI * hz / 44100)), r = (short) (l / 2);
            // Samples are stored little-endian: low byte first, then high byte, for left and then
            // right.
            s[4 * i] = (byte) l; s[4 * i + 1] = (byte) (l >> 8); s[4 * i + 2] = (byte) r; s[4 * i + 3] = (byte) (r >> 8);
        }
        return s;
    }

    // Typed shortcut for findViewById, so callers can assign the view without casting.
    static <T extends View> T view(Activity a, int id) { return a.findViewById(id); }

    @Test
    public void ripsChosenTracksToEachFormat() throws Exception {
        // the app's process-wide singletons start afresh, as in a new process
        org.robolectric.util.ReflectionHelpers.setStaticField(kr.co.obbelix.udlink.usb.UsbPermissionHelper.class, "instance", null);
        // The album database and lookup selector are also process-wide singletons. Clearing them
        // keeps an album saved by an earlier test from standing in for this one.
        org.robolectric.util.ReflectionHelpers.setStaticField(kr.co.obbelix.udlink.lookup.AlbumDatabase.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(kr.co.obbelix.udlink.lookup.LookupSelector.class, "instance", null);
        File dir = Files.createTempDirectory("rip").toFile();
        // 150 frames is 88200 samples (2 s) and 225 frames is 132300 samples (3 s).
        byte[][] pcm = {tone(150, 440), tone(225, 660)};
        File t1 = new File(dir, "1.wav"), t2 = new File(dir, "2.wav");
        Disc.writeWav(t1, pcm[0]);
        Disc.writeWav(t2, pcm[1]);
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(img, "png", new File(dir, "cover.png"));
        File data = new File(dir, "albums.txt");
        // The TOC "150 300 525" matches the disc below: the first track starts at 150, the second
        // at 150 + 150 = 300, and the lead-out is at 300 + 225 = 525.
        Files.write(data.toPath(), Arrays.asList("toc: 150 300 525", "title: Rip Album", "artist: Rip Band",
                "track: 2000 | First Song | Singer A", "track: 3000 | Second Song | Singer B", "cover: cover.png"));
        // The album lookup reads this file through the gnsdk.data system property, so it must be
        // set before the lookup runs.
        System.setProperty("gnsdk.data", data.getPath());
        // the app looked this CD up before: its album, titles and cover are in the album database
        Host host = new Host();
        byte[] png = Files.readAllBytes(new File(dir, "cover.png").toPath());
        // The same TOC string keys both the lookup and the saved album, so the app finds this
        // entry when the disc's TOC is read.
        AlbumDatabase.getInstance(host.app()).saveAlbumWithCover("150 300 525", new GnMusicId().findAlbums("150 300 525").get(0),
                new ArrayList<>(Arrays.asList(2, 3)), BitmapFactory.decodeByteArray(png, 0, png.length));

        OpticalDrive drive = StartApp.newDrive();
        drive.insert(new Disc.Audio(Arrays.asList(t1, t2)));
        // commit writes synchronously, so the flag is stored before the app boots.
        host.app().getSharedPreferences("PREFERENCES_FILE", Context.MODE_PRIVATE).edit().putBoolean("ONBOARD_DONE", true).commit();
        File sd = host.mountStorage(null);
        host.boot(drive, false, sd.getPath());
        Activity a = host.top();
        // The title can only read "Rip Album" once the disc's TOC has been matched to the saved
        // album.
        boolean shown = host.runUntil(40000, () -> view(a, R.id.tvRipperAlbumTitle) != null
                && "Rip Album".contentEquals(((TextView) view(a, R.id.tvRipperAlbumTitle)).getText()));
        // On a timeout, the whole view tree is printed first so the failure shows what was on
        // screen.
        if (!shown) ProbeViews.dump(a.getWindow().getDecorView(), "");
        assertTrue("album titles on the Ripping tab", shown);
        TabLayout tabs = view(a, R.id.tabs);
        tabs.getTabAt(3).select();
        host.run(500);

        ListView tracks = view(a, R.id.listViewAudioRipper);
        assertEquals(2, tracks.getAdapter().getCount());
        assertEquals("First Song", ((TrackItem) tracks.getAdapter().getItem(0)).getInfo().title);
        // WAV, track 1 only, into the default folder
        ((Spinner) view(a, R.id.spinnerRipperFormat)).setSelection(0);
        // Which tracks the rip takes is checked only by the files that appear: after this click,
        // only track 1's WAV is expected.
        tracks.performItemClick(null, 1, 1);
        host.run(300);
        view(a, R.id.btnRipperStart).performClick();
        File wav = new File(sd, "UDLink/Music/Rip Album/01 First Song.wav");
        // Waiting for the progress layout to hide, not just for the file to exist, avoids reading
        // a WAV that is still being written.
        assertTrue("WAV ripped", host.runUntil(60000, () -> wav.exists() && view(a, R.id.layoutRipperProgress).getVisibility() != View.VISIBLE));
        byte[] got = Files.readAllBytes(wav.toPath());
        assertEquals("RIFF", new String(got, 0, 4, "US-ASCII"));
        // WAV is lossless, so the data chunk must equal the generated tone byte for byte.
        assertArrayEquals(pcm[0], Disc.Audio.wavSamples(got));

        // the album grid lists the ripped album
        GridView grid = view(a, R.id.localAlbumGridView);
        assertTrue(host.runUntil(5000, () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1));
        // The grid cell is built directly from the adapter, so the test does not depend on the
        // grid having been laid out.
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("Rip Album", ((TextView) cell.findViewById(R.id.tvAlbumName)).getText().toString());

        // FLAC at the chosen bitrate, track 2, into a folder picked in the file dialog
        File rips = new File(sd, "UDLink/Rips");
        // The folder must exist before the picker opens, or it cannot be listed and clicked.
        rips.mkdirs();
        ((Spinner) view(a, R.id.spinnerRipperFormat)).setSelection(2);
        tracks.performItemClick(null, 1, 1);
        view(a, R.id.btnRipperOutputSelect).performClick();
        host.run(1000);
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = picker.findViewById(R.id.myExplorerListView);
        // After "..", the listing must contain Rips; otherwise click throws an error naming the
        // entries it found.
        click(list, "..");
        host.run(300);
        click(list, "Rips");
        host.run(300);
        picker.findViewById(R.id.btnOK).performClick();
        host.run(500);
        // The chosen folder is shown with a trailing slash.
        assertEquals(rips.getPath() + "/", ((TextView) view(a, R.id.tvRipperOutputPath)).getText().toString());
        view(a, R.id.btnRipperStart).performClick();
        File flac = new File(rips, "Rip Album/02 Second Song.flac");
        assertTrue("FLAC ripped", host.runUntil(60000, () -> flac.exists() && view(a, R.id.layoutRipperProgress).getVisibility() != View.VISIBLE));
        AudioFile af = AudioFileIO.read(flac);
        // 225 frames × 588 samples = 132300 samples, so the FLAC holds the whole 3 s track.
        assertEquals(225 * 588, ((FlacAudioHeader) af.getAudioHeader()).getNoOfSamples().longValue());
        // The artist comes from the track's own singer, not from the album artist "Rip Band".
        assertEquals("Singer B", af.getTag().getFirst(FieldKey.ARTIST));
        assertEquals("Second Song", af.getTag().getFirst(FieldKey.TITLE));
        assertNotNull("cover", af.getTag().getFirstArtwork());
        // 40 is the width of the 40×30 PNG saved as the album cover.
        assertEquals(40, af.getTag().getFirstArtwork().getWidth());
        // The album folder holds one file, so nothing else was ripped or left behind there.
        assertTrue("no other files", Arrays.asList(new File(rips, "Rip Album").list()).size() == 1);

        // MP3 and M4A of track 1 through the native encoders: each reads back as the track's length
        for (int format : new int[] {1, 3}) {
            ((Spinner) view(a, R.id.spinnerRipperFormat)).setSelection(format);
            tracks.performItemClick(null, 0, 0);
            host.run(300);
            view(a, R.id.btnRipperStart).performClick();
            File out = new File(rips, "Rip Album/01 First Song." + (format == 1 ? "mp3" : "m4a"));
            // The MP3 and M4A are written into the Rips folder chosen earlier, so the output
            // folder persists between rips.
            assertTrue(out.getName(), host.runUntil(60000, () -> out.exists() && view(a, R.id.layoutRipperProgress).getVisibility() != View.VISIBLE));
            AudioFile enc = AudioFileIO.read(out);
            // Expected length: 352800 bytes / 4 / 44100 = 2.0 s. The 0.1 s tolerance allows for
            // encoder padding.
            assertEquals(out.getName(), pcm[0].length / 4 / 44100.0, enc.getAudioHeader().getPreciseTrackLength(), 0.1);
            assertEquals("First Song", enc.getTag().getFirst(FieldKey.TITLE));
        }

        // a file where the album's folder would go: the FLAC cannot be written, and the rip says so
        File full = new File(sd, "UDLink/Full");
        full.mkdirs();
        // A one-byte file takes the album folder's name, so the folder cannot be created there.
        Files.write(new File(full, "Rip Album").toPath(), new byte[1]);
        ((Spinner) view(a, R.id.spinnerRipperFormat)).setSelection(2);
        tracks.performItemClick(null, 0, 0);
        view(a, R.id.btnRipperOutputSelect).performClick();
        host.run(1000);
        picker = ShadowDialog.getLatestDialog();
        list = picker.findViewById(R.id.myExplorerListView);
        click(list, "..");
        host.run(300);
        click(list, "Full");
        host.run(300);
        picker.findViewById(R.id.btnOK).performClick();
        host.run(500);
        view(a, R.id.btnRipperStart).performClick();
        // Success here is the ripper_error text as the latest toast, not any output file.
        assertTrue("failure shown", host.runUntil(60000, () -> a.getString(R.string.ripper_error).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
    }
}
