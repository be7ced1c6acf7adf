/*
 * Walks the audio Burning tab end to end. It makes a WAV and a tagged MP3 under Music plus a cover
 * image, and adds the files through the picker. It sets the album title and cover, then burns at
 * low battery after the warning and checks the completion dialog and notification. After
 * reinserting the disc it checks the track starts, the album saved under the TOC key, and that the
 * CD player shows the title and plays the WAV's PCM unchanged. The app's singletons are cleared
 * first, and all audio handed to AudioTrack is collected for the final check.
 */
package kr.co.obbelix.udlink.burner;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.activity.container.DiscMode;
import kr.co.obbelix.udlink.audiocdripper.PcmToMp3Encoder;
import kr.co.obbelix.udlink.media.TrackInfo;
import standin.drive.Disc;
import standin.drive.OpticalDrive;
import standin.drive.ShadowUsbDrive;
import standin.host.Host;
import standin.host.StartApp;
import standin.media.ShadowTagRetriever;

import static kr.co.obbelix.udlink.ripper.ProbeViews.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Burning tab: a WAV and an MP3 file burned to a blank CD-R; inserted again, the CD player plays it with the album kept under its TOC. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUsbDrive.class, ShadowTagRetriever.class, standin.host.ShadowAudioOut.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BurnTest {

    // Makes 16-bit stereo PCM at 44100 Hz with amplitude 9000. Each 2352-byte frame holds 588
    // sample pairs stored little-endian, with the right channel the negated left.
    static byte[] tone(int frames, double hz) {
        byte[] s = new byte[frames * 2352];
        for (int i = 0; i < s.length / 4; i++) {
            short l = (short) (9000 * Math.sin(i * 2 * Math.PI * hz / 44100)), r = (short) -l;
            s[4 * i] = (byte) l; s[4 * i + 1] = (byte) (l >> 8); s[4 * i + 2] = (byte) r; s[4 * i + 3] = (byte) (r >> 8);
        }
        return s;
    }

    // Returns the view cast to whatever type the call site expects.
    static <T extends View> T view(View root, int id) { return root.findViewById(id); }

    /** The page of the audio container whose tab strip shows the given tab (position). */
    static void selectAudioTab(Activity a, int position) {
        // Finds the first view whose text contains Burn, climbs its parents to a TabLayout, and
        // selects the tab at the given position. Such a view with a TabLayout ancestor must be on
        // screen.
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, "Burn", View.FIND_VIEWS_WITH_TEXT);
        TabLayout tabs = null;
        for (View v = found.get(0); tabs == null; v = (View) v.getParent()) if (v instanceof TabLayout) tabs = (TabLayout) v;
        tabs.getTabAt(position).select();
    }

    @Test
    public void burnsFilesToBlankCdThatPlaysWithTheAlbumTitles() throws Exception {
        // the app's process-wide singletons start afresh, as in a new process
        org.robolectric.util.ReflectionHelpers.setStaticField(kr.co.obbelix.udlink.usb.UsbPermissionHelper.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(kr.co.obbelix.udlink.lookup.AlbumDatabase.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(kr.co.obbelix.udlink.lookup.LookupSelector.class, "instance", null);
        java.io.ByteArrayOutputStream heard = new java.io.ByteArrayOutputStream();
        // Every buffer written to any AudioTrack is appended here. The lock on heard is taken
        // again for the final comparison.
        org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener((track, data, format) -> { synchronized (heard) { heard.write(data, 0, data.length); } });
        OpticalDrive drive = StartApp.newDrive();
        Disc.Recordable blank = new Disc.Recordable(Disc.PROFILE_CD_R);
        drive.insert(blank);
        Host host = new Host();
        host.app().getSharedPreferences("PREFERENCES_FILE", Context.MODE_PRIVATE).edit().putBoolean("ONBOARD_DONE", true).commit();
        // At 20 %, Start shows the battery warning first.
        host.battery(20);
        File sd = host.mountStorage(null);
        host.boot(drive, false, sd.getPath());
        ContainerActivity a = (ContainerActivity) host.top();

        // the files: a WAV of 160 frames, a tagged MP3 of 200 frames (made by the app's own MP3 encoder), a cover
        File music = new File(sd, "Music");
        music.mkdirs();
        byte[] wavPcm = tone(160, 440);
        // 160 frames at 75 frames a second is about 2.13 s of a 440 Hz tone.
        Disc.writeWav(new File(music, "a.wav"), wavPcm);
        File work = Files.createTempDirectory("mp3").toFile(), bin = new File(work, "1.bin");
        // 200 frames of 330 Hz raw PCM are the encoder's input. The MP3 it writes carries the
        // title, artist and number given in TrackInfo.
        Files.write(bin.toPath(), tone(200, 330));
        try (FileOutputStream mp3 = new FileOutputStream(new File(music, "b.mp3"))) {
            new PcmToMp3Encoder(null, "", 128, new TrackInfo(2, "Mp3 Singer", "Mp3 Song", 3, ""), a, null)
                    .encode(bin, new File(work, "b").getPath(), mp3, false);
        }
        File udlink = new File(sd, "UDLink");
        udlink.mkdirs();
        // A 32 by 32 black JPEG to pick as the cover.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(img, "jpg", new File(udlink, "cover.jpg"));

        // The blank disc must be recognised as burnable before the audio page is opened; if it is
        // not, the state is printed.
        boolean blankSeen = host.runUntil(30000, () -> a.getDiscState() == DiscMode.BURNER);
        if (!blankSeen) System.out.println("STATE " + a.getDiscState());
        assertTrue("blank disc seen", blankSeen);
        ((NavigationView) a.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.navigation_item_audio, 0);
        host.run(300);
        // Tab position 4 is the one showing Burn.
        selectAudioTab(a, 4);
        host.run(500);
        View burner = a.findViewById(R.id.btnBurnerAdd).getRootView();

        // add the two files
        a.findViewById(R.id.btnBurnerAdd).performClick();
        host.run(1000);
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = view(picker.getWindow().getDecorView(), R.id.myExplorerListView);
        // The storage root is listed under the mounted directory's name.
        click(list, sd.getName());                  // the device's storage, among the storage roots
        host.run(300);
        click(list, "Music");
        host.run(300);
        click(list, "a.wav");
        click(list, "b.mp3");
        picker.findViewById(R.id.btnOK).performClick();
        host.run(1000);
        ListView rows = a.findViewById(R.id.listViewAudioBurner);
        if (rows.getAdapter().getCount() != 2) kr.co.obbelix.udlink.ripper.ProbeViews.dump(a.getWindow().getDecorView(), "");
        // The burn list must hold exactly the two chosen files; the view tree is dumped first if
        // it does not.
        assertEquals(2, rows.getAdapter().getCount());
        View row2 = rows.getAdapter().getView(1, null, rows);
        // The second row shows the MP3's title and artist tags rather than its file name.
        assertEquals("Mp3 Song", ((TextView) view(row2, R.id.tvTrackTitle)).getText().toString());
        assertTrue(((TextView) view(row2, R.id.tvTrackInfo)).getText().toString().contains("<Mp3 Singer>"));
        // 160 + 200 = 360 frames, 4.8 s at 75 frames a second, shown as 00:04.
        assertEquals("2 " + a.getString(R.string.burner_tracks) + " 00:04", ((TextView) a.findViewById(R.id.tvBurnInfo)).getText().toString());
        // 360 × 2352 = 846,720 bytes, under 1 MB, hence 0MB of the 703MB disc.
        assertEquals("0MB/703MB", ((TextView) a.findViewById(R.id.tvBurnCapaInfo)).getText().toString());

        // album title and cover
        ((EditText) a.findViewById(R.id.editBurnerAlbumTitle)).setText("Burned Album");
        a.findViewById(R.id.btnAudioBurnerImageSelect).performClick();
        host.run(1000);
        Dialog coverPicker = ShadowDialog.getLatestDialog();
        click((ListView) view(coverPicker.getWindow().getDecorView(), R.id.myExplorerListView), "cover.jpg");
        host.run(500);

        // start: the battery warning first, then the burn
        a.findViewById(R.id.btnAudioBurnerStart).performClick();
        host.run(300);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(a.getString(R.string.burner_battery_warning), ((TextView) warning.findViewById(R.id.tvError_Text)).getText().toString());
        warning.findViewById(R.id.btnYes).performClick();
        // The burn ends with an eject, and up to 120 s is allowed. On timeout the dialog's views
        // and the first opcode of each logged command are printed.
        boolean ejected = host.runUntil(120000, () -> drive.disc() == null);
        if (!ejected) {
            kr.co.obbelix.udlink.ripper.ProbeViews.dump(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "D ");
            StringBuilder ops = new StringBuilder();
            for (byte[] c : drive.log) ops.append(String.format("%02X ", c[0] & 0xFF));
            System.out.println("OPS " + ops);
        }
        assertTrue("burned and ejected", ejected);
        host.run(500);
        Dialog progress = ShadowDialog.getLatestDialog();
        String completed = a.getString(R.string.burner_completed);
        // The progress dialog's text must start with the completed message.
        assertTrue(((TextView) progress.findViewById(R.id.tvBurnInfo)).getText().toString().startsWith(completed));
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // The completion also appears in the notification with id 1234.
        Notification n = org.robolectric.Shadows.shadowOf(nm).getNotification(1234);
        System.out.println("NOTE " + n.extras);
        assertTrue(n.extras.toString().contains(completed));
        progress.findViewById(R.id.btnBurnerBurningCancel).performClick();     // OK: closes, and ejects once more
        host.run(3000);

        // the same disc in again: two audio tracks, 2 s apart
        drive.insert(blank);
        // Three starts: the two tracks and the lead-out.
        long[] starts = blank.trackStarts();
        assertEquals(3, starts.length);
        assertEquals(0, starts[0]);
        // Track 2 starts after the WAV's 160 frames and a 150-frame (2 s) gap.
        assertEquals(160 + 150, starts[1]);
        System.out.println("MP3 track frames " + (starts[2] - starts[1]));
        // The MP3 track may run a few frames off its 200-frame source, so any length from 199 to
        // 206 is accepted.
        assertTrue("MP3 track length " + (starts[2] - starts[1]), starts[2] - starts[1] >= 199 && starts[2] - starts[1] <= 206);
        // the album is kept under the new disc's TOC, with its cover
        kr.co.obbelix.udlink.media.Album saved = kr.co.obbelix.udlink.lookup.AlbumDatabase.getInstance(a).loadAlbum("150 460 " + (starts[2] + 150));
        assertEquals("Burned Album", saved.artist);
        assertTrue("cover " + saved.genre, new File(a.getFilesDir(), saved.genre).isFile());
        // in the CD player: the burned album's title, and the WAV track's samples as they were
        java.util.function.Supplier<View> cd = () -> { kr.co.obbelix.udlink.audiocd.player.AudioCDPlayFragment f = kr.co.obbelix.udlink.ripper.ProbeViews.find(a.getSupportFragmentManager(),
                kr.co.obbelix.udlink.audiocd.player.AudioCDPlayFragment.class); return f == null ? a.getWindow().getDecorView() : f.requireView(); };
        // Waits up to 40 s for the title and for at least a WAV's worth of bytes to have been
        // played.
        assertTrue("album title on the CD page, playing", host.runUntil(40000, () -> view(cd.get(), R.id.tvPlayerAlbumTitle) != null
                && "Burned Album".contentEquals(((TextView) view(cd.get(), R.id.tvPlayerAlbumTitle)).getText()) && heard.size() >= wavPcm.length));
        ListView cdRows = view(cd.get(), R.id.listViewAudioFilePlay);
        // The second CD track keeps the MP3's title.
        assertEquals("Mp3 Song", ((kr.co.obbelix.udlink.audiocd.player.TrackTimeInfo) cdRows.getAdapter().getItem(1)).getInfo().title);
        // Playback starts with track 1, so the first bytes heard must equal the WAV's PCM byte for
        // byte.
        synchronized (heard) { assertTrue("the WAV's samples", Arrays.equals(wavPcm, Arrays.copyOf(heard.toByteArray(), wavPcm.length))); }
    }
}
