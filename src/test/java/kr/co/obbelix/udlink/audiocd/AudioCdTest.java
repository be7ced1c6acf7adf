/*
 * Boots the app through Host with a two-track audio disc in an OpticalDrive and works the audio CD
 * page, the playback service, media keys and notification actions. Results are checked three ways:
 * the PCM bytes caught from AudioTrack, the READ CD commands in the drive's log, and the album
 * stored in AlbumDatabase. setUp clears the lookup singletons, the stored albums and the
 * gnsdk.data property. Each test sets its preferences, lookup data or servers before it calls
 * boot. Lookup data is album text written by albumData and album, served by a local
 * MusicBrainzServer or named by the gnsdk.data property.
 */
package kr.co.obbelix.udlink.audiocd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.audio.container.AudioContainerFragment;
import kr.co.obbelix.udlink.audiocd.player.AudioCDPlayFragment;
import kr.co.obbelix.udlink.audiocd.player.TrackTimeInfo;
import kr.co.obbelix.udlink.audiocdplayer.RemoteControlReceiver;
import kr.co.obbelix.udlink.dialog.GnInfoDialogFragment;
import kr.co.obbelix.udlink.dialog.GracenoteLoadingDialog;
import kr.co.obbelix.udlink.lookup.AlbumDatabase;
import kr.co.obbelix.udlink.lookup.LookupSelector;
import kr.co.obbelix.udlink.media.Album;
import kr.co.obbelix.udlink.service.AudioCDService;
import kr.co.obbelix.udlink.ui.audioburner.AudioBurnerFragment;
import standin.drive.Disc;
import standin.drive.OpticalDrive;
import standin.drive.ShadowUsbDrive;
import standin.host.Host;
import standin.host.ShadowAudioOut;
import standin.host.StartApp;
import standin.musicbrainz.MusicBrainzServer;

/** The audio CD page, playback and album lookup, from the app's start with an audio CD in the drive. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUsbDrive.class, ShadowAudioOut.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioCdTest {
    /** The CD below: tracks of 3 s and 4 s at LBA 0 and 225, lead-out 525, listed as LBA+150. */
    static final String TOC = "150 375 675";
    // One block is 16 raw audio sectors of 2352 bytes, 37632 bytes. This matches the reads at LBA
    // 0, 16 and 32 checked below.
    static final int BLOCK = 16 * 2352;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Host host = new Host();
    final OpticalDrive drive = StartApp.newDrive();
    // Filled by the AudioTrack listener and read by the test. Every access holds its own monitor,
    // as in setUp and heardBytes.
    final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    // Set from the AudioTrack listener, so it is volatile for the test's reads of its volume.
    volatile ShadowAudioOut out;
    Disc.Audio cd;
    ContainerActivity activity;

    @Before
    public void setUp() throws Exception {
        // the app's process-wide lookup singletons start afresh, as in a new process
        ReflectionHelpers.setStaticField(LookupSelector.class, "instance", null);
        // Together with the line above, this drops the process-wide lookup state left by an
        // earlier test.
        ReflectionHelpers.setStaticField(AlbumDatabase.class, "instance", null);
        System.clearProperty("gnsdk.data");
        host.app().deleteDatabase("AlbumInfo.sqlite");                      // albums kept by an earlier test
        // Copies every buffer written to any AudioTrack into heard, and keeps the shadow of the
        // last track that wrote, for the mute checks.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            out = org.robolectric.shadow.api.Shadow.extract(track);
            synchronized (heard) { heard.write(data, 0, data.length); }
        });
        // Track 1 is 3 s and track 2 is 4 s. At 75 sectors per second that is 225 and 300 sectors,
        // which gives the TOC constant's LBAs 0, 225 and a lead-out at 525.
        File a = tmp.newFile("01.wav"), b = tmp.newFile("02.wav");
        Disc.writeWav(a, samples(3, 1));
        Disc.writeWav(b, samples(4, 2));
        cd = new Disc.Audio(Arrays.asList(a, b));
        // Written with commit before any boot, so the value is on disk when the app starts.
        host.app().getSharedPreferences("PREFERENCES_FILE", Context.MODE_PRIVATE).edit().putBoolean("ONBOARD_DONE", true).commit();
        host.networkUp();
    }

    @After
    public void tearDown() throws Exception {
        if (activity != null) {                                             // its threads would outlive the test
            // Stopping the service first, then finishing the activity and running the host for 200
            // ms, lets their work wind down before the next test.
            if (service() != null) service().stop();
            activity.finish();
            host.run(200);
        }
        ShadowAudioTrack.resetTest();
        System.clearProperty("gnsdk.data");
    }

    /** Stereo 16-bit samples that differ at every frame, so a position in the stream tells where it came from. */
    static byte[] samples(int seconds, int track) {
        // 44100 frames per second times 4 bytes per 16-bit stereo frame: 3 s is 529200 bytes,
        // exactly 225 sectors of 2352.
        byte[] s = new byte[44100 * 4 * seconds];
        // Values step by 31 per sample and wrap in a short, little-endian. For track 1, sample 0
        // is 7919 (0x1EEF), giving bytes 0xEF then 0x1E.
        for (int i = 0; i < s.length / 2; i++) { short v = (short) (i * 31 + track * 7919); s[2 * i] = (byte) v; s[2 * i + 1] = (byte) (v >> 8); }
        return s;
    }

    void boot(Disc disc) throws Exception {
        // A disc, when given, goes in before the app starts; with null the drive starts empty.
        if (disc != null) drive.insert(disc);
        // Resets the selector again right before the start, so only state built by this boot is
        // used.
        ReflectionHelpers.setStaticField(LookupSelector.class, "instance", null);
        host.boot(drive, false, tmp.newFolder("sdcard").getPath());
        activity = (ContainerActivity) host.top();
    }

    void await(long ms, BooleanSupplier condition, String what) throws Exception {
        // Fails with the given message if the condition is still false after ms of host time.
        assertTrue(what, host.runUntil(ms, condition));
    }

    AudioCDPlayFragment cdPage() { return find(activity.getSupportFragmentManager(), AudioCDPlayFragment.class); }

    AudioContainerFragment audioPage() { return find(activity.getSupportFragmentManager(), AudioContainerFragment.class); }

    // Depth-first through child fragment managers. A fragment of the type wins before its children
    // are searched, and null comes back when none is found.
    static <T> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    View view(int id) { return cdPage().requireView().findViewById(id); }

    String text(int id) { return ((TextView) view(id)).getText().toString(); }

    ListView trackList() { return (ListView) view(R.id.listViewAudioFilePlay); }

    // Gives 0 while the page, its view or the list adapter is missing, so await conditions can
    // poll before the page exists without throwing.
    int rows() { AudioCDPlayFragment f = cdPage(); return f == null || f.getView() == null || trackList().getAdapter() == null ? 0 : trackList().getAdapter().getCount(); }

    String row(int i) { return ((TrackTimeInfo) trackList().getAdapter().getItem(i)).getInfo().title; }

    AudioCDService service() { return activity.audioCdService; }

    boolean playing() { return service() != null && service().isPlaying(); }

    int heardBytes() { synchronized (heard) { return heard.size(); } }

    /** READ CD (0xBE) commands the drive received for the given LBA. */
    int readsAt(long lba) {
        int n = 0;
        synchronized (drive) {
            for (byte[] c : drive.log)
                if ((c[0] & 0xFF) == 0xBE && ((c[2] & 0xFFL) << 24 | (c[3] & 0xFF) << 16 | (c[4] & 0xFF) << 8 | (c[5] & 0xFF)) == lba) n++;
        }
        return n;
    }

    Notification notification() {
        // The playback notification is looked up by id 1234; null means it is not posted.
        return shadowOf((NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1234);
    }

    Bitmap cover() {
        android.graphics.drawable.Drawable d = ((android.widget.ImageView) view(R.id.ivPlayerCoverImage)).getDrawable();
        // Null unless the cover view holds a BitmapDrawable.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    String string(int id) { return host.app().getString(id); }

    File albumData(String... blocks) throws Exception {
        File f = new File(tmp.getRoot(), "albums.txt");
        // Blocks are joined by blank lines. Each call rewrites the same albums.txt, so a test can
        // change the data after boot, as the refresh test does.
        Files.write(f.toPath(), String.join("\n\n", blocks).getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static String album(String toc, String title, String artist, String... tracks) {
        // One album block: a toc line, title, artist, then one track line per entry, ending with a
        // newline so extra lines can be appended.
        StringBuilder b = new StringBuilder("toc: " + toc + "\ntitle: " + title + "\nartist: " + artist + "\n");
        for (String t : tracks) b.append("track: ").append(t).append('\n');
        return b.toString();
    }

    // ---- The audio page and its five tabs ---------------------------------------------------

    @Test
    public void audioCdOpensTheAudioPageOnItsCdTab() throws Exception {
        boot(cd);
        await(30000, () -> rows() == 2, "the CD page lists the two tracks");
        // the lookup finds nothing; the page's own click on the first row a second later has run before the eject below
        await(30000, () -> string(R.string.gn_noData).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), "no album found");
        host.run(1500);
        ViewPager pager = audioPage().requireView().findViewById(R.id.view_pager);
        TabLayout tabs = audioPage().requireView().findViewById(R.id.tabs);
        // Five tabs, in the order album, file play, CD play, ripping, burner. The CD tab at index
        // 2 is the one opened for an audio CD.
        assertEquals(5, tabs.getTabCount());
        String[] titles = new String[5];
        for (int i = 0; i < 5; i++) titles[i] = String.valueOf(tabs.getTabAt(i).getText());
        assertArrayEquals(new String[]{string(R.string.audio_album_portrait), string(R.string.audio_file_play),
                string(R.string.audio_cd_play), string(R.string.title_activity_ripping_portrait),
                string(R.string.title_activity_burnner_portrait)}, titles);
        assertEquals("the CD tab is selected", 2, pager.getCurrentItem());
        assertTrue(cdPage().isVisible());

        tabs.getTabAt(4).select();
        host.run(300);
        assertEquals(4, pager.getCurrentItem());
        // Selecting the burner tab must resume its fragment inside the audio page's child
        // fragments.
        assertTrue(find(audioPage().getChildFragmentManager(), AudioBurnerFragment.class).isResumed());

        tabs.getTabAt(2).select();
        // Back on the CD tab, playback is running once its notification is posted.
        await(5000, () -> notification() != null, "playing, with its notification");
        audioPage().requireView().findViewById(R.id.btnDiscEject).performClick();
        await(5000, () -> drive.disc() == null, "the page's eject button ejects the CD");
        await(8000, () -> rows() == 0 && notification() == null, "the CD page and the notification are cleared");
        // With the disc gone, the title falls back to the unknown-album string and the service
        // ends stopped.
        assertEquals(string(R.string.burner_unknown_album), text(R.id.tvPlayerAlbumTitle));
        assertTrue(service().isStopped());
    }

    // ---- Playing the CD -------------------------------------------------------------------

    @Test
    public void insertedCdPlaysAndTheControlsSteerIt() throws Exception {
        boot(null);
        // Eight seconds with an empty drive first, so the insert below is handled as a disc change
        // on a running app.
        host.run(8000);
        drive.insert(cd);
        await(30000, this::playing, "auto-play once the CD is in");
        await(5000, () -> heardBytes() >= 3 * BLOCK, "audio reaches the AudioTrack");
        byte[] start = Arrays.copyOf(cd.trackSamples(1), 3 * BLOCK);
        byte[] got;
        synchronized (heard) { got = Arrays.copyOf(heard.toByteArray(), 3 * BLOCK); }
        // The first three blocks heard must equal track 1's samples byte for byte, from its first
        // sample.
        assertArrayEquals("track 1 from its first sample", start, got);
        // The reads come in 16-sector steps, one BLOCK each.
        assertTrue(readsAt(0) > 0 && readsAt(16) > 0 && readsAt(32) > 0);
        assertEquals(2, rows());
        // The end time shows the 3 s length of track 1.
        assertEquals("0:03", text(R.id.tvPlayerPlayEndTime));
        await(4000, () -> text(R.id.tvPlayerPlayTime).equals("0:01"), "elapsed time 0:01");
        assertEquals(row(0), notification().extras.getString(Notification.EXTRA_TITLE));

        view(R.id.btnPlay).performClick();                              // pause
        assertFalse(playing());
        // Writes already under way may still arrive, so the count is taken after 300 ms and must
        // stay the same for 700 ms more.
        host.run(300);
        int paused = heardBytes();
        host.run(700);
        assertEquals("nothing is written while paused", paused, heardBytes());
        view(R.id.btnPlay).performClick();                              // play on
        await(5000, () -> heardBytes() > paused, "playback resumes");

        view(R.id.btnNext).performClick();
        // trackPosition is zero-based, so 1 is track 2, which starts at LBA 225.
        assertEquals(1, service().trackPosition);
        await(5000, () -> readsAt(225) > 0, "track 2 is read from its start");
        assertEquals("0:04", text(R.id.tvPlayerPlayEndTime));

        // Reads at LBA 0 have already happened, so the count is saved to tell a new read of track
        // 1's start from the old ones.
        int fromStart = readsAt(0);
        view(R.id.btnPrev).performClick();
        assertEquals(0, service().trackPosition);
        await(5000, () -> readsAt(0) > fromStart, "track 1 is read from its start again");

        SeekBar seek = (SeekBar) view(R.id.player_seekbar);
        // The seek bar's own listener is called as a user drag would call it, with fromUser true.
        SeekBar.OnSeekBarChangeListener user = shadowOf(seek).getOnSeekBarChangeListener();
        user.onStartTrackingTouch(seek);
        user.onProgressChanged(seek, 150, true);
        user.onStopTrackingTouch(seek);
        // Progress 150 leads to a read at LBA 150, which is 2 s at 75 sectors per second, and
        // playback carries on.
        await(5000, () -> readsAt(150) > 0, "the seek reads from 2 s into track 1");
        assertTrue(playing());

        view(R.id.btnPlayerToggleMute).performClick();
        // Mute sets the volume of the track that last wrote audio to 0, and a second press
        // restores 1.
        assertEquals(0f, out.volume(), 0f);
        view(R.id.btnPlayerToggleMute).performClick();
        assertEquals(1f, out.volume(), 0f);
    }

    // ---- Album lookup ---------------------------------------------------------------------

    @Test
    public void musicBrainzNamesTheAlbumAndShowsItsCover() throws Exception {
        Bitmap art = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // An 8 by 8 red PNG, so the width check later tells this cover apart from whatever the
        // view held before.
        art.eraseColor(Color.RED);
        try (FileOutputStream o = new FileOutputStream(new File(tmp.getRoot(), "cover.png"))) {
            art.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // The first block matches this disc's TOC and names its cover file. The second has another
        // TOC, so the lookup must pick by TOC.
        File data = albumData(album(TOC, "Test Album", "Test Artist", "3000 | First | Singer", "4000 | Second | Singer")
                + "cover: cover.png\n", album("150 20000 42000", "Other", "Someone", "1000 | X | Y"));
        try (MusicBrainzServer server = new MusicBrainzServer(data)) {
            // Both lookup URLs point at the local server; the value 2 for TypeTrackDB is set for
            // every MusicBrainz test here.
            host.app().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putInt("TypeTrackDB", 2)
                    .putString("MusicBrainzUrl", server.url()).putString("CoverArtArchiveUrl", server.url()).commit();
            boot(cd);
            await(30000, () -> cdPage() != null && cdPage().getView() != null && text(R.id.tvPlayerAlbumTitle).equals("Test Album"), "album title");
            assertEquals("Test Artist", text(R.id.tvPlayerAlbumArtist));
            assertEquals(Arrays.asList("First", "Second"), Arrays.asList(row(0), row(1)));
            await(5000, () -> cover() != null && cover().getWidth() == 8, "the cover");
            // The album found is stored under its TOC string.
            Album kept = AlbumDatabase.getInstance(host.app()).loadAlbum(TOC);
            assertEquals("Test Album", kept.artist);                // Album's fields are shifted: artist holds the title
            assertEquals("Second", kept.tracks.get(1).title);
        }
    }

    @Test
    public void gracenoteMissThenRefreshOffersTheMatches() throws Exception {
        // The only album given has a different TOC, so the first lookup through the gnsdk.data
        // property finds nothing.
        File data = albumData(album("150 20000 42000", "Other", "Someone", "1000 | X | Y"));
        System.setProperty("gnsdk.data", data.getPath());
        boot(cd);
        await(30000, () -> rows() == 2 && string(R.string.gn_noData).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), "no album found");
        assertEquals(string(R.string.burner_unknown_album), text(R.id.tvPlayerAlbumTitle));
        assertEquals(2, rows());
        // Even with no match, the disc is stored with one default entry per track.
        assertEquals("unknown disc kept with default tracks", 2, AlbumDatabase.getInstance(host.app()).loadAlbum(TOC).tracks.size());

        // Rewrites the same file with two albums for this disc's TOC, so the refresh below finds
        // two matches.
        albumData(album(TOC, "Pressing A", "Band", "3000 | One | Band", "4000 | Two | Band"),
                album(TOC, "Pressing B", "Band", "3000 | Uno | Band", "4000 | Dos | Band"));
        audioPage().requireView().findViewById(R.id.btnGraceNoteInfoRefresh).performClick();
        await(10000, () -> find(activity.getSupportFragmentManager(), GnInfoDialogFragment.class) != null, "the choice of matches");
        GnInfoDialogFragment choice = find(activity.getSupportFragmentManager(), GnInfoDialogFragment.class);
        // Gives the dialog time to build its list view before it is read.
        host.run(300);
        ListView matches = choice.requireView().findViewById(R.id.dialog_listView_gn_info);
        assertEquals(2, matches.getAdapter().getCount());
        // Picks the second match, Pressing B; its title and track names must then reach the page
        // and the database.
        shadowOf(matches).performItemClick(1);
        await(10000, () -> text(R.id.tvPlayerAlbumTitle).equals("Pressing B"), "the chosen album");
        assertEquals(Arrays.asList("Uno", "Dos"), Arrays.asList(row(0), row(1)));
        assertEquals("Pressing B", AlbumDatabase.getInstance(host.app()).loadAlbum(TOC).artist);
    }

    @Test
    public void musicBrainzUnknownDiscClosesTheLookupAndPlaysTheFirstTrack() throws Exception {
        try (MusicBrainzServer server = new MusicBrainzServer(albumData(album("150 20000 42000", "Other", "Someone", "1000 | X | Y")))) {
            host.app().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putInt("TypeTrackDB", 2)
                    .putString("MusicBrainzUrl", server.url()).putString("CoverArtArchiveUrl", server.url()).commit();
            boot(cd);
            await(30000, () -> rows() == 2 && string(R.string.gn_noData).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), "no album found");
            // Every shown loading dialog must have been dismissed once the miss is reported.
            for (android.app.Dialog d : ShadowDialog.getShownDialogs())
                assertFalse("the lookup dialog is closed", d instanceof GracenoteLoadingDialog && d.isShowing());
            await(5000, this::playing, "the first track plays");
            assertEquals(0, service().trackPosition);
            Album a = AlbumDatabase.getInstance(host.app()).loadAlbum(TOC);
            assertEquals(string(R.string.burner_unknown_album), a.artist);
            // Default titles come from the player_track format with a one-based number, and
            // playTime 4 is track 2's length in whole seconds.
            assertEquals(String.format(string(R.string.player_track), 2), a.tracks.get(1).title);
            assertEquals(4, a.tracks.get(1).playTime);
        }
    }

    @Test
    public void musicBrainzReleaseUnavailableSaysNoData() throws Exception {
        // the disc id is found, then the release request is refused (503, as when the service is busy)
        com.sun.net.httpserver.HttpServer busy = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        // Only the disc-id request gets a 200 reply listing one release; every other path, such as
        // the release request, gets 503.
        busy.createContext("/", ex -> {
            byte[] b = ex.getRequestURI().getPath().equals("/ws/2/discid/-")
                    ? "<metadata><disc id=\"d1\"/><release-list count=\"1\"><release id=\"d1\"/></release-list></metadata>".getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 tells HttpExchange there is no body, so the empty write that follows
            // sends nothing.
            ex.sendResponseHeaders(b.length > 0 ? 200 : 503, b.length > 0 ? b.length : -1);
            ex.getResponseBody().write(b);
            ex.close();
        });
        busy.start();
        try {
            host.app().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putInt("TypeTrackDB", 2)
                    .putString("MusicBrainzUrl", "http://127.0.0.1:" + busy.getAddress().getPort()).commit();
            boot(cd);
            await(30000, () -> rows() == 2 && string(R.string.gn_noData).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), "no album found");
        } finally {
            // Stopped with no delay, whether or not the await passed.
            busy.stop(0);
        }
    }

    // ---- Media keys and notification buttons ----------------------------------------------

    @Test
    public void mediaKeysAndNotificationButtonsReachTheCdService() throws Exception {
        boot(cd);
        await(30000, this::playing, "auto-play");
        // An explicit ACTION_MEDIA_BUTTON broadcast to RemoteControlReceiver carrying a NEXT
        // key-down event.
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(host.app(), RemoteControlReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        host.app().sendBroadcast(key);
        await(3000, () -> service().trackPosition == 1, "the next key moves to track 2");

        Notification n = notification();
        // Four actions; the comments below name the three that are used, by index.
        assertEquals(4, n.actions.length);
        n.actions[1].actionIntent.send();                                   // play/pause
        await(3000, () -> !playing(), "the notification pauses");
        n.actions[1].actionIntent.send();
        await(3000, this::playing, "and plays again");
        n.actions[0].actionIntent.send();                                   // previous
        await(3000, () -> service().trackPosition == 0, "previous track");
        n.actions[3].actionIntent.send();                                   // close
        // The close action leaves the service stopped, not just paused.
        await(3000, () -> service().isStopped(), "close stops playback");
    }
}
