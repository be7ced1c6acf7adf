/*
 * Drives the app from a booted ContainerActivity through its audio features under Robolectric.
 * These are local album grids built from tagged WAV files on a temporary sdcard, the file player's
 * controls, notification and media keys, disc files streamed over the app's local HTTP server,
 * cloud albums read from Room, and the explorers that hand music to the player. Each test writes
 * its fixtures first, then calls boot, and follows every UI action with host.run or host.runUntil
 * so queued work settles. The service's private MediaPlayer, read by reflection, decides what
 * counts as playing. tearDown stops the service and finishes the activity so nothing carries into
 * the next test.
 */
package kr.co.obbelix.udlink.audioplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.service.AudioFilePlayService;
import standin.drive.Disc;
import standin.drive.OpticalDrive;
import standin.drive.ShadowUsbDrive;
import standin.host.Host;
import standin.host.StartApp;
import standin.media.MediaDecoder;
import standin.media.ShadowTagRetriever;

/** The audio page's album grids and the file player, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUsbDrive.class, ShadowTagRetriever.class})
public class AudioFilePlayerTest {
    // JUnit makes a new instance for each test, so each test gets a fresh Host.
    final Host host = new Host();
    // Null until boot has run; tearDown checks it, so a test that failed before booting skips
    // cleanup.
    ContainerActivity activity;

    /** A WAV file of silence, tagged as the ripper tags its output (jaudiotagger). */
    static File track(File dir, String name, int seconds, String title, String artist, boolean cover) throws Exception {
        // Callers may pass an album folder that does not exist yet; the result for an existing
        // folder is ignored.
        dir.mkdirs();
        File f = new File(dir, name);
        // Silence of 44100 * 4 bytes per second: a 20-second track is 3,528,000 zero bytes, and
        // the first test reads that length back as "00:20".
        Disc.writeWav(f, new byte[44100 * 4 * seconds]);
        // The file is read back with jaudiotagger so the tag goes into the real file;
        // getTagOrCreateAndSetDefault yields a tag whether or not the file had one.
        AudioFile af = AudioFileIO.read(f);
        Tag tag = af.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, title);
        // A null artist leaves the field unset, which the album grid shows as the unknown-artist
        // string.
        if (artist != null) tag.setField(FieldKey.ARTIST, artist);
        // The cover is the 8×8 PNG from png(); tests check for an 8-pixel-wide bitmap to prove the
        // embedded art was read.
        if (cover) {
            Artwork art = ArtworkFactory.getNew();
            art.setBinaryData(png());
            art.setMimeType("image/png");
            art.setPictureType(3);
            tag.setField(art);
        }
        // commit writes the tag back to disk; without it the returned file carries none of the
        // fields set above.
        af.commit();
        return f;
    }

    // Uses a fresh drive from StartApp, for tests that need no particular disc.
    void boot(File sdcard) throws Exception {
        boot(sdcard, StartApp.newDrive());
    }

    void boot(File sdcard, OpticalDrive drive) throws Exception {
        // The onboarding flag is committed synchronously before boot, so the app sees it as it
        // starts.
        host.app().getSharedPreferences("PREFERENCES_FILE", Context.MODE_PRIVATE).edit().putBoolean("ONBOARD_DONE", true).commit();
        host.boot(drive, false, sdcard.getPath());
        // Six seconds of host time let start-up finish before the top activity is taken and cast.
        host.run(6000);
        activity = (ContainerActivity) host.top();
    }

    // Opens the audio page the way the drawer menu does, then lets one second pass so its
    // fragments and grids are built.
    void openAudioPage() throws Exception {
        NavigationView nav = activity.findViewById(R.id.navigationView);
        nav.getMenu().performIdentifierAction(R.id.navigation_item_audio, 0);
        host.run(1000);
    }

    @org.junit.After
    public void tearDown() throws Exception {
        if (activity != null) {                 // its player and threads would outlive the test
            // The service is stopped before the activity finishes, and only when the activity
            // holds one.
            if (service() != null) service().stop(true);
            activity.finish();
            // Lets the finishing callbacks run before the next test starts.
            host.run(200);
        }
    }

    // Every player check goes through the activity's audioFileService field, so it reflects
    // whichever service the activity holds at that moment.
    AudioFilePlayService service() { return activity.audioFileService; }

    // Read by reflection; renaming the service's player field breaks every test that uses this.
    MediaPlayer player() { return ReflectionHelpers.getField(service(), "player"); }

    // Gives a title only while the player is STARTED, so a missing, prepared or paused player
    // gives null. MediaDecoder maps the shadow's data source back to its media, and runUntil polls
    // this until the expected title appears.
    String playing() {
        MediaPlayer p = player();
        if (p == null || shadowOf(p).getState() != ShadowMediaPlayer.State.STARTED) return null;
        return MediaDecoder.media(shadowOf(p).getDataSource()).title;
    }

    /** The view with that id on the file player page (page 1 of the audio pager). */
    <T extends View> T player(int id) {
        // Finds the AudioFilePlayFragment anywhere in the fragment tree; requireView throws
        // IllegalStateException if its view is not created yet.
        return ((AudioFilePlayFragment) findFragment(AudioFilePlayFragment.class)).requireView().findViewById(id);
    }

    androidx.fragment.app.Fragment findFragment(Class<?> cls) {
        return find(((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager(), cls);
    }

    // Each call makes a new, uniquely named directory, so tests share no files.
    static File tmp(String name) throws Exception {
        return java.nio.file.Files.createTempDirectory(name).toFile();
    }

    static byte[] png() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8×8 all-black RGB image encoded as PNG with the JVM's ImageIO; its 8-pixel width is
        // what the cover checks assert.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    // Depth-first: each fragment is checked, then its child manager is searched. Fragments not
    // added are skipped along with their children. Returns the first match in manager order, or
    // null.
    static androidx.fragment.app.Fragment find(androidx.fragment.app.FragmentManager fm, Class<?> cls) {
        for (androidx.fragment.app.Fragment f : fm.getFragments()) {
            if (cls.isInstance(f) && f.isAdded()) return f;
            androidx.fragment.app.Fragment c = f.isAdded() ? find(f.getChildFragmentManager(), cls) : null;
            if (c != null) return c;
        }
        return null;
    }

    // Throws ClassCastException if the view with that id is not a TextView.
    String text(int id) { return ((TextView) player(id)).getText().toString(); }

    @Test
    public void localAlbumGridShowsRippedAlbumsAndTapPlaysOne() throws Exception {
        // Two albums: one with two tagged tracks with covers plus a non-audio file, and one
        // untagged folder with no artist.
        File sd = java.nio.file.Files.createTempDirectory("sdcard").toFile();
        File album = new File(sd, "UDLink/Music/First Album");
        track(album, "01 Intro.wav", 20, "Intro", "The Rippers", true);
        track(album, "02 Outro.wav", 3, "Outro", "The Rippers", true);
        new File(album, "cover.txt").createNewFile();
        track(new File(sd, "UDLink/Music/Untagged"), "a.wav", 2, "A", null, false);
        boot(sd);
        openAudioPage();

        GridView grid = findFragment(kr.co.obbelix.udlink.audio.album.AudioAlbumFragment.class).requireView().findViewById(R.id.localAlbumGridView);
        // One cell per album folder under UDLink/Music, so 2; the text file adds no album.
        assertEquals(2, grid.getCount());
        List<String> seen = new ArrayList<>();
        int first = -1;
        // Only the built child cells are walked, and no grid order is assumed: First Album is
        // found by name and its position kept for the tap.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            String name = ((TextView) cell.findViewById(R.id.tvAlbumName)).getText().toString();
            seen.add(name + "/" + ((TextView) cell.findViewById(R.id.tvAlbumArtist)).getText());
            ImageView cover = cell.findViewById(R.id.ivAlbumCoverImg);
            if (name.equals("First Album")) {
                first = i;
                assertEquals(8, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
            }
        }
        assertTrue(seen.toString(), seen.contains("First Album/The Rippers"));
        // A folder whose tracks have no artist shows the unknown-artist string.
        assertTrue(seen.toString(), seen.contains("Untagged/" + activity.getString(R.string.player_unknown_artist)));

        // Tapping the album starts its first track; runUntil gives up to 5 s of host time to reach
        // STARTED with "Intro".
        grid.performItemClick(grid.getChildAt(first), first, first);
        assertTrue(host.runUntil(5000, () -> "Intro".equals(playing())));
        // The playlist holds both WAVs but not cover.txt, with index 0 current.
        assertEquals(2, service().getPlaylist().size());
        assertEquals(0, service().getCurrentIndex());
        // The title label shows the file name, not the tag title "Intro".
        assertEquals("01 Intro.wav", text(R.id.tvPlayerAlbumTitle));
        assertEquals("The Rippers", text(R.id.tvPlayerAlbumArtist));
        assertEquals("00:20", text(R.id.tvPlayerPlayEndTime));
    }

    @Test
    public void filePlayerControlsNotificationAndMediaKeys() throws Exception {
        File sd = java.nio.file.Files.createTempDirectory("sdcard").toFile();
        File album = new File(sd, "UDLink/Music/Two");
        track(album, "1.wav", 30, "One", "Duo", false);
        track(album, "2.wav", 3, "Two", null, false);
        boot(sd);
        openAudioPage();
        GridView grid = findFragment(kr.co.obbelix.udlink.audio.album.AudioAlbumFragment.class).requireView().findViewById(R.id.localAlbumGridView);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        SeekBar bar = player(R.id.player_seekbar);
        // The seek bar's max is in milliseconds: the 30-second track gives 30000.
        assertTrue(host.runUntil(5000, () -> "One".equals(playing()) && bar.getMax() == 30000));
        Notification n = shadowOf(service()).getLastForegroundNotification();
        assertEquals("1.wav", n.extras.getString(Notification.EXTRA_TITLE));
        // The foreground notification carries the file name and four actions; actions[1] is used
        // below to resume.
        assertEquals(4, n.actions.length);

        // seek: the user drags the bar to 0:12; the position ticks show on the time label
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        // The listener is called directly with fromUser true, as a drag would; playback goes on,
        // so the position after 500 ms is at least 12000 ms.
        host.run(500);
        assertTrue(service().getCurrentPosition() >= 12000);
        // This label's format starts "0:12", unlike the "00:20" end-time label; startsWith allows
        // the seconds to have ticked on.
        assertTrue(text(R.id.tvPlayerPlayTime), text(R.id.tvPlayerPlayTime).startsWith("0:12"));

        // pause and play
        player(R.id.btnPlay).performClick();
        host.run(200);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player()).getState());
        // After the pause the notification is looked up by its id through the NotificationManager
        // shadow.
        Notification paused = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1234);
        assertNotNull(paused);
        player(R.id.btnPlay).performClick();
        host.run(200);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());

        // mute
        player(R.id.btnPlayerToggleMute).performClick();
        assertTrue(service().isMuted());
        // Mute shows on the player as a left volume of exactly 0.
        assertEquals(0f, shadowOf(player()).getLeftVolume(), 0f);

        // large view
        player(R.id.btnAudioLargeView).performClick();
        // The large-view button toggles: the first click hides the list and shows the large view,
        // and the second brings the list back.
        assertEquals(View.GONE, player(R.id.layoutAudioPlayListView).getVisibility());
        assertEquals(View.VISIBLE, player(R.id.layoutAudioPlayLargeView).getVisibility());
        player(R.id.btnAudioLargeView).performClick();
        assertEquals(View.VISIBLE, player(R.id.layoutAudioPlayListView).getVisibility());

        // media key play/pause: RemoteControlReceiver, ContainerActivity, the service's action, the player
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // Play/pause while playing pauses; isPlaying is polled for up to 2 s.
        assertTrue(host.runUntil(2000, () -> !service().isPlaying()));
        // the notification's play button resumes
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the PendingIntent runs the same path a tap would; the resumed title must still
        // be "One", not a later track.
        shadowOf(nm).getNotification(1234).actions[1].actionIntent.send();
        assertTrue(host.runUntil(2000, () -> "One".equals(playing())));
    }

    void mediaKey(int code) throws Exception {
        // An ACTION_DOWN media-key broadcast sent through the application; 100 ms let the receiver
        // and the service act on it.
        Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        host.app().sendBroadcast(i);
        host.run(100);
    }

    /** A row of the explorer's list by its name, or -1. */
    static int row(android.widget.AbsListView list, String name) {
        // Returns -1 for a null list or one whose adapter is not a FileListAdapter, so polls can
        // call it before the explorer list exists; otherwise it matches the first row whose name
        // is equal.
        if (list == null || !(list.getAdapter() instanceof kr.co.obbelix.udlink.explorer.adapter.FileListAdapter)) return -1;
        kr.co.obbelix.udlink.explorer.adapter.FileListAdapter a = (kr.co.obbelix.udlink.explorer.adapter.FileListAdapter) list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) if (name.equals(a.getItemName(i))) return i;
        return -1;
    }

    @Test
    public void discExplorerPlaysDiscFilesThroughTheAppsHttpServer() throws Exception {
        File root = tmp("discroot");
        track(new File(root, "MUSIC"), "Song One.wav", 10, "Song One", "Disc Artist", true);
        File iso = new File(tmp("iso"), "music.iso");
        // An ISO image with Joliet and Rock Ridge names, built by the genisoimage tool; start
        // throws if the tool cannot be run, and a non-zero exit fails the test.
        Process p = new ProcessBuilder("genisoimage", "-quiet", "-J", "-r", "-V", "MUSICDISC", "-o", iso.getPath(), root.getPath())
                .redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        OpticalDrive drive = StartApp.newDrive();
        // The image is in the drive before boot, so the disc is present as the app starts.
        drive.insert(new Disc.Image(iso));
        boot(tmp("sdcard"), drive);

        // the explorer page: the drive in the device list, then the disc's folders
        assertTrue(host.runUntil(40000, () -> {
            kr.co.obbelix.udlink.explorer.FileExplorer session = ReflectionHelpers.getField(activity, "discSession");
            return session != null && session.rootNode != null;
        }));
        host.run(1500);
        android.widget.AbsListView devices = activity.findViewById(R.id.adapterViewExplorerDevice);
        int disc = -1;
        // The row named as the optical drive is picked; if several match, the last one wins.
        for (int i = 0; i < devices.getAdapter().getCount(); i++)
            if (activity.getString(R.string.optical_disc_drive).equals(((kr.co.obbelix.udlink.media.BrowseEntry) devices.getAdapter().getItem(i)).name))
                disc = i;
        devices.performItemClick(null, disc, disc);
        // A one-element array lets the polling lambda keep the list it found, since locals used in
        // lambdas must be effectively final.
        android.widget.AbsListView[] list = new android.widget.AbsListView[1];
        assertTrue(host.runUntil(5000, () -> {
            // The fragment may not exist yet; a null fragment leaves list[0] null, and row gives
            // -1 until it appears.
            androidx.fragment.app.Fragment f = findFragment(kr.co.obbelix.udlink.explorer2.ExplorerFragment.class);
            list[0] = f == null ? null : f.requireView().findViewById(R.id.listViewExplorer);
            return row(list[0], "MUSIC") >= 0;
        }));
        int music = row(list[0], "MUSIC");
        // Opening the folder reuses the same list view, whose new rows are polled for.
        list[0].performItemClick(null, music, music);
        assertTrue(host.runUntil(5000, () -> row(list[0], "Song One.wav") >= 0));
        int song = row(list[0], "Song One.wav");
        list[0].performItemClick(null, song, song);

        assertTrue(host.runUntil(10000, () -> "Song One".equals(playing())));
        String url = ((UrlTrackItem) service().getCurrentItem()).getPath();
        assertTrue(url, url.startsWith("http://127.0.0.1:8081/UDLink/") && url.endsWith("/MUSIC/Song+One.wav"));
        // The MediaPlayer was given that same URL, so the disc file is played over HTTP.
        assertEquals(url, MediaDecoder.key(shadowOf(player()).getDataSource()));
        // The artist label fills only once the stream has been read, hence the wait.
        assertTrue("the artist, read from the stream", host.runUntil(5000, () -> "Disc Artist".equals(text(R.id.tvPlayerAlbumArtist))));
        assertEquals("00:10", text(R.id.tvPlayerPlayEndTime));
    }

    @Test
    public void cloudAlbumGridShowsStoredAlbumsAndTapHandsTracksToPlayer() throws Exception {
        // a Dropbox account signed in earlier, and the network up
        host.app().getSharedPreferences("UDLink_dropbox", Context.MODE_PRIVATE).edit().putString("DROPBOX_USERID", "dbid:user1").commit();
        host.networkUp();
        // the albums the repository synced into Room earlier, and one's cached cover
        kr.co.obbelix.udlink.fragment.audio.album.cloud.CloudAudioAlbumInfoDao dao =
                kr.co.obbelix.udlink.fragment.audio.album.cloud.CloudAudioAlbumInfoDatabase.Companion.getInstance(host.app()).getAlbumDao();
        // Room rejects database access on the main thread, so the inserts run on another thread,
        // and join waits for them.
        Thread t = new Thread(() -> {
            dao.insertAlbum(new kr.co.obbelix.udlink.fragment.audio.album.cloud.CloudAudioAlbumInfoEntity("id:a1", "dbid:user1", "Cloud One"));
            // An album of another user id; the grid count of 1 below shows only the signed-in
            // user's albums are listed.
            dao.insertAlbum(new kr.co.obbelix.udlink.fragment.audio.album.cloud.CloudAudioAlbumInfoEntity("id:b1", "dbid:other", "Not Mine"));
        });
        t.start();
        t.join();
        // The cover sits at filesDir/cloud_album_img_root_dir/<user id>/<album name>.png, where
        // the player later finds it.
        File covers = new File(host.app().getFilesDir(), "cloud_album_img_root_dir/dbid:user1");
        covers.mkdirs();
        java.nio.file.Files.write(new File(covers, "Cloud One.png").toPath(), png());
        boot(tmp("sdcard"));
        openAudioPage();

        GridView grid = findFragment(kr.co.obbelix.udlink.audio.album.AudioAlbumFragment.class).requireView().findViewById(R.id.cloudAlbumGridView);
        // Both the adapter count and the built cells must reach 1, since the grid fills only after
        // the Room query.
        assertTrue(host.runUntil(5000, () -> grid.getCount() == 1 && grid.getChildCount() == 1));
        assertEquals("Cloud One", ((TextView) grid.getChildAt(0).findViewById(R.id.tvAlbumName)).getText().toString());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        host.run(300);
        // The tap records the album entity on the player fragment; its id is the one inserted.
        assertEquals("id:a1", activity.getPlayerFragment().getCloudItem().getId());
        // the album's listing as the Dropbox task hands it on (its server is the Dropbox stand-in)
        ArrayList<MediaFileItem> tracks = new ArrayList<>();
        // The dates and the other constructor arguments only satisfy FileMetadata; the test checks
        // just the name.
        java.util.Date d = new java.util.Date(0);
        tracks.add(new DriveTrackItem(new com.dropbox.core.v2.files.FileMetadata("t1.mp3", "id:t1", d, d, "0123456789abcdef", 1000)));
        // Posting straight to the fragment's private messageHandler skips the network listing;
        // sendToTarget queues the message, and host.run lets it be handled.
        android.os.Handler h = ReflectionHelpers.getField(activity.getPlayerFragment(), "messageHandler");
        android.os.Message.obtain(h, kr.co.obbelix.udlink.explorer.pager.ContainerFragment.MESSAGE_SHOW_AUDIO_FILES, tracks).sendToTarget();
        host.run(500);
        // assertSame: the service keeps the very list sent in the message.
        assertSame(tracks, service().getPlaylist());
        assertEquals("t1.mp3", ((TextView) ((android.widget.ListView) player(R.id.listViewAudioFilePlay)).getChildAt(0).findViewById(R.id.tvTrackTitle)).getText().toString());
        // The cached PNG becomes the player's cover, 8 pixels wide.
        assertEquals(8, ((BitmapDrawable) ((ImageView) player(R.id.ivPlayerCoverImage)).getDrawable()).getBitmap().getWidth());
        assertEquals(activity.getString(R.string.cloud_audio_album), text(R.id.tvAlbumLocation));
    }

    /** Next, previous and track completion move through the album, however quickly they come. */
    @Test
    public void nextPreviousAndCompletionMoveThroughThePlaylist() throws Exception {
        File sd = tmp("sdcard");
        File album = new File(sd, "UDLink/Music/Three");
        track(album, "1.wav", 2, "One", "Trio", false);
        track(album, "2.wav", 30, "Two", "Trio", false);
        track(album, "3.wav", 30, "Three", "Trio", false);
        // Every MediaPlayer created from here on is recorded, so the end of the test can count how
        // many are still STARTED.
        List<MediaPlayer> made = new java.util.concurrent.CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> made.add(mp));
        boot(sd);
        openAudioPage();
        GridView grid = findFragment(kr.co.obbelix.udlink.audio.album.AudioAlbumFragment.class).requireView().findViewById(R.id.localAlbumGridView);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Track One lasts 2 s: after 1 s it must still be playing, and completion must reach Two
        // within 4 s more.
        assertTrue(host.runUntil(5000, () -> "One".equals(playing())));
        host.run(1000);
        assertEquals("not over before its time", "One", playing());
        assertTrue("completion moves on", host.runUntil(4000, () -> "Two".equals(playing())));
        for (int i = 0; i < 4; i++) {                    // next pressed twice, the second while the first loads
            player(R.id.btnNext).performClick();
            // The gap before the second press grows 350, 450, 550 and 650 ms over the rounds, so
            // it lands at different points of the first press's load.
            host.run(350 + 100 * i);
            player(R.id.btnNext).performClick();
            host.run(1500);
        }
        String[] titles = {"One", "Two", "Three"};
        // Where the presses end is not fixed; the check is only that the current index and the
        // playing title agree.
        assertTrue(String.valueOf(playing()), host.runUntil(3000, () -> titles[service().getCurrentIndex()].equals(playing())));
        // Next wraps from the last track to the first: from index 2 it is (2 + 1) % 3 = 0, title
        // "One".
        String next = titles[(service().getCurrentIndex() + 1) % 3];
        player(R.id.btnNext).performClick();
        assertTrue(host.runUntil(3000, () -> next.equals(playing())));
        // From index 2, back is 1; from 0 it stays 0.
        int back = Math.max(0, service().getCurrentIndex() - 1);   // previous stops at the first track
        player(R.id.btnPrev).performClick();
        assertTrue(host.runUntil(3000, () -> service().getCurrentIndex() == back && titles[back].equals(playing())));
        // Exactly one player made during the test is STARTED, so every player that next, previous
        // or completion replaced has stopped.
        assertEquals("players left playing", 1, made.stream().filter(mp -> shadowOf(mp).getState() == ShadowMediaPlayer.State.STARTED).count());
    }

    /** The local path explorer (shared storage) hands the music file clicked, and those selected, to the player. */
    @Test
    public void localExplorerHandsSelectedMusicToThePlayer() throws Exception {
        File sd = tmp("sdcard");
        track(new File(sd, "Tunes"), "a.wav", 20, "Song A", "Local Band", false);
        track(new File(sd, "Tunes"), "b.wav", 20, "Song B", "Local Band", false);
        boot(sd);
        ((kr.co.obbelix.udlink.explorer.pager.ContainerFragment) findFragment(kr.co.obbelix.udlink.explorer.pager.ContainerFragment.class)).selectMenu(1, true);
        host.run(1000);
        // Clicks the device row named after the temporary sdcard folder; every matching row gets a
        // click.
        android.widget.AbsListView devices = findFragment(kr.co.obbelix.udlink.explorer.storage.ExplorerDeviceStorageFragment.class).requireView().findViewById(R.id.adapterViewExplorerDevice);
        for (int i = 0; i < devices.getAdapter().getCount(); i++)
            if (sd.getName().equals(((kr.co.obbelix.udlink.media.BrowseEntry) devices.getAdapter().getItem(i)).name))
                devices.performItemClick(null, i, i);
        android.widget.AbsListView[] list = new android.widget.AbsListView[1];
        assertTrue(host.runUntil(5000, () -> {
            androidx.fragment.app.Fragment f = findFragment(kr.co.obbelix.udlink.explorer2.ExplorerFragment3.class);
            list[0] = f == null ? null : f.requireView().findViewById(R.id.listViewExplorer);
            return row(list[0], "Tunes") >= 0;
        }));
        list[0].performItemClick(null, row(list[0], "Tunes"), 0);
        assertTrue(host.runUntil(3000, () -> row(list[0], "b.wav") >= 0));
        int b = row(list[0], "b.wav"), a = row(list[0], "a.wav");
        // A long press on b selects it before a is clicked.
        list[0].getOnItemLongClickListener().onItemLongClick(list[0], null, b, b);   // b selected
        list[0].performItemClick(null, a, a);
        // With b selected, clicking a starts "Song B": the playlist is both files, with a at index
        // 1.
        assertTrue(host.runUntil(8000, () -> "Song B".equals(playing())));
        assertEquals(2, service().getPlaylist().size());
        assertEquals(new File(sd, "Tunes/a.wav").getPath(), ((LocalTrackItem) service().getPlaylist().get(1)).getPath());
    }

    /** An SD card in the device list: the system's folder picker grants its tree, the SAF explorer hands its music on. */
    @Test
    @Config(shadows = standin.host.ShadowVolumes.class)
    public void sdCardTreeExplorerHandsMusicToThePlayer() throws Exception {
        // The card's folder name is its entry in the device list and appears in the tree URI
        // asserted at the end.
        File card = new File(tmp("volumes"), "CARD-1234");
        track(new File(card, "Music"), "c.wav", 20, "Song C", "Card Band", false);
        host.addVolume("card", card, "SD card", false, true);
        boot(tmp("sdcard"));
        ((kr.co.obbelix.udlink.explorer.pager.ContainerFragment) findFragment(kr.co.obbelix.udlink.explorer.pager.ContainerFragment.class)).selectMenu(1, true);
        host.run(1000);
        android.widget.AbsListView devices = findFragment(kr.co.obbelix.udlink.explorer.storage.ExplorerDeviceStorageFragment.class).requireView().findViewById(R.id.adapterViewExplorerDevice);
        int sd = -1;
        for (int i = 0; i < devices.getAdapter().getCount(); i++)
            if (card.getName().equals(((kr.co.obbelix.udlink.media.BrowseEntry) devices.getAdapter().getItem(i)).name)) sd = i;
        assertTrue("the SD card listed", sd >= 0);
        devices.performItemClick(null, sd, sd);                   // first time: asks for the card's folder
        host.run(500);
        // Continue in the app's dialog; after one second the second click reaches the tree
        // explorer instead of asking again.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnExtPermissionDlgContinue).performClick();
        host.run(1000);
        devices.performItemClick(null, sd, sd);                   // granted: the tree explorer
        android.widget.AbsListView[] list = new android.widget.AbsListView[1];
        assertTrue(host.runUntil(5000, () -> {
            androidx.fragment.app.Fragment f = findFragment(kr.co.obbelix.udlink.explorer2.ExplorerFragment2.class);
            list[0] = f == null ? null : f.requireView().findViewById(R.id.listViewExplorer);
            return row(list[0], "Music") >= 0;
        }));
        list[0].performItemClick(null, row(list[0], "Music"), 0);
        assertTrue(host.runUntil(3000, () -> row(list[0], "c.wav") >= 0));
        list[0].performItemClick(null, row(list[0], "c.wav"), 0);
        assertTrue(host.runUntil(8000, () -> "Song C".equals(playing())));
        // The current item is a UriTrackItem from the external-storage documents provider, under
        // the tree for CARD-1234.
        assertTrue(((UriTrackItem) service().getCurrentItem()).getUri().toString().startsWith("content://com.android.externalstorage.documents/tree/CARD-1234"));
    }
}
