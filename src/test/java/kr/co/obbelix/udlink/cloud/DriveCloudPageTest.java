/*
 * One test takes the cloud page through its three tabs and then the audio page, all against the
 * Drive tree that CloudHost builds. It boots the app and signs in, so the cloud fragments find an
 * account. It then checks music albums against Room and the covers folder, photos through
 * carousel, slideshow, share and delete, and videos through delete. The steps share one Drive
 * server, one Room database keyed by the signed-in account id, and the activity's audio service.
 * Their order matters: deleting Blue Album in the music tab leaves Red Album as the one entry the
 * final audio-grid check looks for.
 */
package kr.co.obbelix.udlink.cloud;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.cloud.fragment.CloudMusicFragment;
import kr.co.obbelix.udlink.cloud.fragment.CloudPhotoFragment;
import kr.co.obbelix.udlink.cloud.fragment.CloudVideoFragment;
import kr.co.obbelix.udlink.fragment.audio.album.cloud.CloudAudioAlbumInfoDatabase;
import kr.co.obbelix.udlink.fragment.audio.album.cloud.CloudAudioAlbumInfoEntity;
import standin.drive.ShadowUsbDrive;
import standin.google.*;

/** The cloud page over Google Drive: music albums (Room, covers, play, delete), photos, videos; the audio page's cloud grid. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUsbDrive.class, ShadowGoogleAuthUtil.class, ShadowGoogleApiAvailability.class, ShadowGoogleSignInClient.class})
public class DriveCloudPageTest {
    @Test
    public void musicPhotoAndVideoTabs() throws Exception {
        // The constructor writes the Drive files and clears the Drive service and album
        // repository, so it must run before boot picks up the server URL.
        CloudHost h = new CloudHost();
        ContainerActivity a = h.boot();
        h.signIn();
        // The account id is both the Room key for albums and the name of the covers subfolder
        // checked below.
        String account = PlayServices.id;
        // Ids are fetched before the app acts, so later trashed checks compare by id and do not
        // depend on paths that deletion changes.
        String blue = h.server.find("UDLink/UDLink_Music/Blue Album").id, p1 = h.server.find("UDLink/UDLink_Photo/Trip/p1.jpg").id,
                p2 = h.server.find("UDLink/UDLink_Photo/Trip/p2.jpg").id, clip = h.server.find("UDLink/UDLink_Video/clip.mp4").id;
        // music: the albums synced into Room with their covers, shown in the grid
        assertTrue(h.host.runUntil(5000, () -> h.fragment(CloudMusicFragment.class) != null));
        CloudMusicFragment music = h.fragment(CloudMusicFragment.class);
        GridView grid = music.getView().findViewById(R.id.cloudAlbumGridView1);
        // Two albums are expected because CloudHost writes Blue Album and Red Album under
        // UDLink_Music, each with two tracks and a cover.
        assertTrue(h.host.runUntil(15000, () -> grid.getCount() == 2));
        // The count is read through onThread because Room refuses queries on the main thread.
        assertEquals(2, h.onThread(() -> CloudAudioAlbumInfoDatabase.Companion.getInstance(a).getAlbumDao().getAlbumsByAccountId(account).size()).intValue());
        File covers = new File(a.getFilesDir(), "cloud_album_img_root_dir/" + account);
        // A missing cover has length 0 and the PNG has more, so the wait ends only once the local
        // copy is as long as the Drive thumbnail.
        assertTrue(h.host.runUntil(5000, () -> new File(covers, "Red Album.png").length() == new File(h.drive, "UDLink/UDLink_Music/Red Album/.thumbnail/Red Album.png").length()));
        // The grid order is not fixed here, so the index of Red Album is chosen: if item 0 is Red,
        // red is 0 and the other album is 1; otherwise red is 1 and the other is 0.
        int red = ((CloudAudioAlbumInfoEntity) grid.getAdapter().getItem(0)).getAlbumName().equals("Red Album") ? 0 : 1;
        grid.performItemClick(null, red, red);                               // play: the album's tracks to the player
        // Two entries match the two WAV tracks in the clicked album.
        assertTrue(h.host.runUntil(10000, () -> a.audioFileService.getPlaylist() != null && a.audioFileService.getPlaylist().size() == 2));
        // 1 - red is the index of Blue Album, the one the later checks expect to be trashed.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1 - red, 1 - red);   // delete the other album
        h.confirm();
        assertTrue(h.host.runUntil(5000, () -> h.server.trashed(blue)));
        // Deleting on Drive also removes the row from Room, so the count drops from 2 to 1.
        assertTrue(h.host.runUntil(5000, () -> h.onThread(() -> CloudAudioAlbumInfoDatabase.Companion.getInstance(a).getAlbumDao().getAlbumsByAccountId(account).size()) == 1));

        // photos: the album list, an album's photos, the carousel, the slideshow, share, delete
        ((androidx.viewpager.widget.ViewPager) h.fragment(kr.co.obbelix.udlink.cloud2.ContainerFragment.class).getView().findViewById(R.id.view_pager)).setCurrentItem(1);
        // setCurrentItem(1) selects the photo tab; the pause lets its fragment attach before it is
        // looked up.
        h.host.run(500);
        CloudPhotoFragment photo = h.fragment(CloudPhotoFragment.class);
        AbsListView albums = photo.getView().findViewById(R.id.cloudPhotoAlbumGridView);
        assertTrue(h.host.runUntil(10000, () -> albums.getAdapter() != null && h.row(albums, "Trip") >= 0));
        albums.performItemClick(null, h.row(albums, "Trip"), 0);
        AbsListView photos = photo.getView().findViewById(R.id.cloudPhotoAbsListView);
        // The wait is for p2, but clicking p1 next needs only its row, which the same listing
        // already holds.
        assertTrue(h.host.runUntil(10000, () -> photos.getAdapter() != null && h.row(photos, "p2.jpg") >= 0));
        photos.performItemClick(null, h.row(photos, "p1.jpg"), 0);
        h.host.run(1000);
        assertTrue(CloudHost.shown(photo.getView().findViewById(R.id.pager1)));
        // Opening the carousel downloads the photo into this folder under the app's files
        // directory, so the wait ends at the first file there.
        assertTrue(h.host.runUntil(5000, () -> new File(a.getFilesDir(), "HLDS_CLOUD_IMG_DOWNLOAD").list().length > 0));
        h.click(photo.getView().findViewById(R.id.btnSlideShow));
        h.host.run(1000);
        assertNotNull(h.fragment(kr.co.obbelix.udlink.viewer.ImageViewerFragment.class));
        for (int i = 0; i < 3; i++) a.onBackPressed();                       // system Back: the viewer, the slideshow, the carousel
        h.host.run(500);
        assertTrue(CloudHost.shown(photos) && !CloudHost.shown(photo.getView().findViewById(R.id.pager1)));
        // The share dialog is opened by calling the fragment with p1's row index, not through a
        // menu.
        photo.showShareDialog(h.row(photos, "p1.jpg"));
        Dialog mail = ShadowDialog.getLatestDialog();
        ((TextView) mail.findViewById(R.id.emailEditText)).setText("friend@example.com");
        h.click(mail.findViewById(R.id.btnInputEmail));
        assertTrue(h.host.runUntil(5000, () -> h.server.permissions().size() == 1));
        // The permission recorded on the server is the file id of p1, type user, role reader and
        // the address typed above.
        assertArrayEquals(new String[]{p1, "user", "reader", "friend@example.com"}, h.server.permissions().get(0));
        // A long click on p2 starts deletion, which confirm then accepts.
        photos.getOnItemLongClickListener().onItemLongClick(photos, null, h.row(photos, "p2.jpg"), 0);
        h.confirm();
        assertTrue(h.host.runUntil(5000, () -> h.server.trashed(p2)));
        a.onBackPressed();                                                    // up: the album list
        assertTrue(h.host.runUntil(5000, () -> CloudHost.shown(albums) && h.row(albums, "Trip") >= 0));
        a.onBackPressed();                                                    // Back at the top: the explorer page
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) a.findViewById(R.id.container_viewpager)).getCurrentItem());
        a.onBackPressed();                                                    // then the app's own Back: the exit notice
        assertEquals(a.getString(R.string.common_exit), ShadowToast.getTextOfLatestToast());
        // The last Back left the app on the explorer page, so the cloud page is opened again
        // before the video tab is chosen.
        h.openCloud();

        // videos: the list, delete
        ((androidx.viewpager.widget.ViewPager) h.fragment(kr.co.obbelix.udlink.cloud2.ContainerFragment.class).getView().findViewById(R.id.view_pager)).setCurrentItem(2);
        // Index 2 of the cloud pager is the video tab.
        assertTrue(h.host.runUntil(5000, () -> h.fragment(CloudVideoFragment.class) != null));
        CloudVideoFragment video = h.fragment(CloudVideoFragment.class);
        AbsListView videos = video.getView().findViewById(R.id.cloudVideoGridView);
        assertTrue(h.host.runUntil(10000, () -> videos.getAdapter() != null && h.row(videos, "clip.mp4") >= 0));
        videos.getOnItemLongClickListener().onItemLongClick(videos, null, h.row(videos, "clip.mp4"), 0);
        h.confirm();
        assertTrue(h.host.runUntil(5000, () -> h.server.trashed(clip)));

        // the audio page's cloud album grid lists the Drive albums
        ((com.google.android.material.navigation.NavigationView) a.findViewById(R.id.navigationView)).getMenu()
                .performIdentifierAction(R.id.navigation_item_audio, 0);
        // Selecting the audio item in the navigation menu replaces the cloud page with the audio
        // album page.
        assertTrue(h.host.runUntil(8000, () -> h.fragment(kr.co.obbelix.udlink.audio.album.AudioAlbumFragment.class) != null));
        GridView cloudGrid = h.fragment(kr.co.obbelix.udlink.audio.album.AudioAlbumFragment.class).requireView().findViewById(R.id.cloudAlbumGridView);
        assertTrue(h.host.runUntil(8000, () -> cloudGrid.getAdapter() != null && cloudGrid.getAdapter().getCount() > 0));
        // Only Red Album survives the earlier delete, and it must carry the same account id used
        // for the Room rows.
        assertTrue(((kr.co.obbelix.udlink.fragment.audio.album.cloud.CloudAlbumGridAdapter) cloudGrid.getAdapter()).getAlbumList().stream()
                .anyMatch(e -> e.getAlbumName().equals("Red Album") && e.getAccountId().equals(account)));
    }
}
