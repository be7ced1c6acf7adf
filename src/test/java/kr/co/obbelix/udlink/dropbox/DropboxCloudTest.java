/*
 * Runs the cloud page against a Dropbox server that serves a local folder, with the account
 * restored from a stored credential. videosMusicAndPhotos seeds videos, an album with cover and
 * WAV track, a stray file and a photo album. It then boots onto the cloud page and goes through
 * music, photos and videos, checking each sync, play, share and delete on the request log, the
 * share records and the folder itself. The second test removes an album folder and checks that
 * CloudAudioAlbumRepository is empty after loadCloudAlbums. Try-with-resources closes DbxHost,
 * which stops the activity and server at each test's end.
 */
package kr.co.obbelix.udlink.dropbox;

import static org.junit.Assert.*;

import android.widget.AbsListView;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.cloud.fragment.CloudMusicFragment;
import kr.co.obbelix.udlink.cloud.fragment.CloudPhotoFragment;
import kr.co.obbelix.udlink.cloud.fragment.CloudVideoFragment;
import standin.drive.ShadowUsbDrive;

/**
 * The cloud page of a Dropbox account restored at start from its stored credential: videos (list, delete),
 * music albums (sync with covers, also on the audio page, play, delete), photos (browse, carousel, slideshow, share with an e-mail, delete).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUsbDrive.class, standin.media.ShadowStreamingPlayer.class})
public class DropboxCloudTest {
    @Test
    public void videosMusicAndPhotos() throws Exception {
        try (DbxHost h = new DbxHost()) {
            h.put("UDLink/UDLink_Video/clip.mp4", new byte[3000]);
            h.put("UDLink/UDLink_Video/trip.mp4", new byte[4000]);
            // A 20×20 red cover stored under the album's .thumbnail folder.
            h.put("UDLink/UDLink_Music/First Album/.thumbnail/First Album.png", DbxHost.png(20, 20, 0xff0000));
            File wav = new File(h.cloud, "UDLink/UDLink_Music/First Album/01 One.wav");
            // 176400 bytes of zeroed sample data.
            standin.drive.Disc.writeWav(wav, new byte[44100 * 4]);
            // A plain file in the music folder, not an album, so the album grid must still count
            // one.
            h.put("UDLink/UDLink_Music/notes.txt", "a plain file".getBytes());
            // One landscape and one portrait picture in the Trip album.
            h.put("UDLink/UDLink_Photo/Trip/a.png", DbxHost.png(300, 200, 0x00ff00));
            h.put("UDLink/UDLink_Photo/Trip/b.png", DbxHost.png(200, 300, 0x0000ff));
            h.signedIn();
            ContainerActivity a = h.boot(R.id.navigation_item_cloud);
            assertTrue(h.server.requests.contains("oauth2/token refresh_token"));     // the stored credential, refreshed

            // music: the albums synced, with their covers
            CloudMusicFragment music = h.fragment(CloudMusicFragment.class);
            GridView mgrid = music.requireView().findViewById(R.id.cloudAlbumGridView1);
            // The synced cover is cached under the files dir, per account id and album name.
            File cover = new File(a.getFilesDir(), "cloud_album_img_root_dir/" + h.server.accountId + "/First Album.png");
            // A count of 1 shows that notes.txt was not taken for an album.
            assertTrue(h.waitFor(8000, () -> mgrid.getCount() == 1 && cover.length() > 0));
            h.open(R.id.navigation_item_audio);                                  // the audio page's cloud album grid
            GridView agrid = h.fragment(kr.co.obbelix.udlink.audio.album.AudioAlbumFragment.class).requireView().findViewById(R.id.cloudAlbumGridView);
            // A child count of 1 means the cell is laid out, so its name can be read.
            assertTrue(h.waitFor(5000, () -> agrid.getCount() == 1 && agrid.getChildCount() == 1));
            assertEquals("First Album", ((android.widget.TextView) agrid.getChildAt(0).findViewById(R.id.tvAlbumName)).getText().toString());
            h.open(R.id.navigation_item_cloud);
            mgrid.performItemClick(null, 0, 0);                                  // play
            // Playback has started and its position has moved past zero.
            assertTrue(h.waitFor(8000, () -> a.audioFileService.isPlaying() && a.audioFileService.getCurrentPosition() > 0));
            // The request log holds the path in lower case, hence "01 one.wav".
            assertTrue(h.server.requests.stream().anyMatch(r -> r.startsWith("files/download") && r.contains("01 one.wav")));
            // Stops playback before the album is deleted.
            a.audioFileService.stop(true);
            mgrid.getOnItemLongClickListener().onItemLongClick(mgrid, null, 0, 0);
            yes(h);
            // The delete removes the whole album folder and empties the grid.
            assertTrue(h.waitFor(5000, () -> !wav.getParentFile().exists() && mgrid.getCount() == 0));

            // photos: the album, its pictures, the carousel and the slideshow, share, delete
            tab(h, 1);
            CloudPhotoFragment photos = h.fragment(CloudPhotoFragment.class);
            // Only the Trip album is listed at the photo root.
            assertTrue(h.waitFor(8000, () -> photos.getCloudFileList().size() == 1));
            assertEquals("Trip", photos.getCloudFileList().get(0).name);
            photos.showShareDialog(0);                                            // the album's context menu: share
            android.app.Dialog mail = h.dialog();
            ((android.widget.EditText) mail.findViewById(R.id.emailEditText)).setText("friend@example.com");
            h.click(mail.findViewById(R.id.btnInputEmail));
            // Some member list must contain the address entered.
            assertTrue(h.waitFor(5000, () -> h.server.members.values().stream().anyMatch(m -> m.contains("friend@example.com"))));
            // The shared folder is recorded by its path from the root, with a leading slash.
            assertEquals("/UDLink/UDLink_Photo/Trip", h.server.sharedFolders.values().iterator().next());
            GridView albums = photos.requireView().findViewById(R.id.cloudPhotoAlbumGridView);
            albums.performItemClick(null, 0, 0);                                  // open the album
            assertTrue(h.waitFor(5000, () -> photos.getCloudFileList().size() == 3));   // "..", a.png, b.png
            AbsListView pictures = photos.requireView().findViewById(R.id.cloudPhotoAbsListView);
            // Position 1 is a.png, since position 0 is "..".
            pictures.performItemClick(null, 1, 1);                                // a.png in the carousel
            File shown = new File(a.getFilesDir(), "HLDS_CLOUD_IMG_DOWNLOAD");
            // Opening the carousel downloads the picture into this folder.
            assertTrue(h.waitFor(5000, () -> shown.list() != null && shown.list().length > 0));
            h.click(photos.requireView().findViewById(R.id.btnSlideShow));
            assertTrue(h.waitFor(5000, () -> h.fragment(kr.co.obbelix.udlink.viewer.ImageViewerFragment.class) != null));
            // Leaves the image viewer before the long click below.
            a.onBackPressed();
            h.host.run(500);
            pictures.getOnItemLongClickListener().onItemLongClick(pictures, null, 2, 2);   // delete b.png
            yes(h);
            assertTrue(h.waitFor(5000, () -> !new File(h.cloud, "UDLink/UDLink_Photo/Trip/b.png").exists()));

            // videos: list, delete
            tab(h, 2);
            CloudVideoFragment videos = h.fragment(CloudVideoFragment.class);
            GridView vgrid = videos.requireView().findViewById(R.id.cloudVideoGridView);
            // Both videos must be listed.
            assertTrue(h.waitFor(8000, () -> vgrid.getCount() == 2));
            assertEquals("clip.mp4", videos.getCloudFileList().get(0).name);
            vgrid.getOnItemLongClickListener().onItemLongClick(vgrid, null, 0, 0);
            yes(h);
            // The delete must remove the file from the folder.
            assertTrue(h.waitFor(5000, () -> !new File(h.cloud, "UDLink/UDLink_Video/clip.mp4").exists()));
        }
    }

    @Test
    public void anAlbumRemovedElsewhereLeavesOnTheNextSync() throws Exception {
        try (DbxHost h = new DbxHost()) {
            h.put("UDLink/UDLink_Music/Old Album/.thumbnail/Old Album.png", DbxHost.png(20, 20, 0xff0000));
            h.signedIn();
            ContainerActivity a = h.boot(R.id.navigation_item_cloud);
            GridView mgrid = h.fragment(CloudMusicFragment.class).requireView().findViewById(R.id.cloudAlbumGridView1);
            assertTrue(h.waitFor(8000, () -> mgrid.getCount() == 1));
            // removed on another device: the music folder holds no album now
            try (java.util.stream.Stream<java.nio.file.Path> old = java.nio.file.Files.walk(new File(h.cloud, "UDLink/UDLink_Music/Old Album").toPath())) {
                // Reverse order deletes files before their folders, so each folder is empty when
                // its turn comes.
                old.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
            // Starts a new sync by hand.
            a.loadCloudAlbums();
            assertTrue(h.waitFor(8000, () -> {
                // Counts the repository's albums through a FutureTask on a new thread; a failure
                // becomes an AssertionError and not a false result that would only time out.
                java.util.concurrent.FutureTask<Integer> rows = new java.util.concurrent.FutureTask<>(() ->
                        kr.co.obbelix.udlink.fragment.audio.album.cloud.repository.CloudAudioAlbumRepository.getInstance().loadAlbums().size());
                new Thread(rows).start();
                try {
                    return rows.get() == 0;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }));
        }
    }

    /** Answers the delete question shown with its positive button. */
    private static void yes(DbxHost h) throws Exception {
        android.app.Dialog d = h.dialog();
        // -1 is DialogInterface.BUTTON_POSITIVE; both AlertDialog classes are handled since the
        // dialog may be either.
        h.click(d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(-1)
                : ((android.app.AlertDialog) d).getButton(-1));
    }

    /** Taps tab i (music, photo, video) of the cloud page. */
    private static void tab(DbxHost h, int i) throws Exception {
        ((com.google.android.material.tabs.TabLayout) h.fragment(kr.co.obbelix.udlink.cloud2.ContainerFragment.class).requireView().findViewById(R.id.tabs)).getTabAt(i).select();
        // Lets the tab's fragment load before the caller looks it up.
        h.host.run(1000);
    }
}
