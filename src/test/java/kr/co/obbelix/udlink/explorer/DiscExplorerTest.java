package kr.co.obbelix.udlink.explorer;

import static org.junit.Assert.*;

import android.widget.AbsListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.explorer.adapter.FileListAdapter;
import kr.co.obbelix.udlink.explorer.pager.ExplorerPagerAdapter;
import kr.co.obbelix.udlink.explorer2.ExplorerContainerFragment;
import kr.co.obbelix.udlink.explorer2.ExplorerFragment;
import kr.co.obbelix.udlink.media.FileEntry;
import standin.drive.Disc;
import standin.drive.OpticalDrive;
import standin.drive.ShadowUsbDrive;
import standin.host.Host;
import standin.host.StartApp;

/** The disc explorer from the app's start, on data discs built here with genisoimage / mkudffs (Debian). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbDrive.class)
public class DiscExplorerTest {
    Host host;
    OpticalDrive drive;
    ContainerActivity activity;
    /**
     * Folder of the content last written by content() or a test; expected bytes are read from it
     * after the app copies or shows a file.
     */
    File src;

    /** Closes the app, so its poll thread and stream server end before the next test boots one. */
    @org.junit.After
    public void close() throws Exception {
        // There is nothing to close when the test stopped before booting, for instance when tool
        // skipped it through Assume.
        if (activity == null) return;
        activity.setServiceEnabled(true);
        activity.finish();
        // The run gives the closing app time to end its threads before the next test's Host boots.
        host.run(1500);
    }

    /** Nested folders with a picture in two levels, music, a video, a document; names longer than 8.3 for Joliet. */
    File content() throws Exception {
        // Each call makes a new temporary folder and points src at it, so later write() calls add
        // to this tree.
        src = Files.createTempDirectory("disc").toFile();
        write("Photos/red.png", png());
        write("Photos/Summer Trip/blue.png", png());
        // The sizes 25600, 150000 and 4400 are asserted later, against getSize, a stream or a
        // copy.
        write("Music/first song.mp3", pattern(25600, 3));
        write("Video/clip.mp4", pattern(150000, 7));
        write("Docs/readme.txt", pattern(4400, 1));
        return src;
    }

    void write(String path, byte[] b) throws Exception {
        File f = new File(src, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
    }

    static byte[] pattern(int n, int seed) {
        byte[] b = new byte[n];
        // Byte i is i * seed + i / 251, truncated to a byte. With seed 7, byte 256 is 1793, stored
        // as 1, while byte 0 is 0, so data read 256 bytes off does not match.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * seed + i / 251);
        return b;
    }

    static byte[] png() throws Exception {
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(32, 24, android.graphics.Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xFF3366CC);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // A 32 by 24 bitmap of one colour, compressed to PNG at quality 100; the viewer and
        // thumbnail checks compare these exact bytes.
        bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static File tool(String... cmd) throws Exception {
        // Skips the test, rather than failing it, when the named tool is in neither /usr/bin nor
        // /usr/sbin.
        Assume.assumeTrue("needs " + cmd[0] + " (Debian genisoimage / udftools)",
                new File("/usr/bin/" + cmd[0]).exists() || new File("/usr/sbin/" + cmd[0]).exists());
        // Only a tool found in /usr/sbin is given its full path; one in /usr/bin is run by name.
        if (new File("/usr/sbin/" + cmd[0]).exists()) cmd[0] = "/usr/sbin/" + cmd[0];
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The merged output is read to its end before waitFor, so the tool cannot block on a full
        // pipe. It becomes the failure message when the exit code is not 0.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return null;
    }

    byte[] image(String... options) throws Exception {
        File iso = File.createTempFile("disc", ".iso");
        // The options go between the output path and the source folder, which is added last from a
        // fresh content().
        List<String> cmd = new ArrayList<>(Arrays.asList("genisoimage", "-quiet", "-o", iso.getPath()));
        cmd.addAll(Arrays.asList(options));
        cmd.add(content().getPath());
        tool(cmd.toArray(new String[0]));
        return Files.readAllBytes(iso.toPath());
    }

    /** Boots the app with the disc in the drive and waits until the explorer has loaded its tree. */
    FileExplorer boot(byte[] image) throws Exception { return boot(new Disc.Image(image)); }

    FileExplorer boot(Disc disc) throws Exception {
        host = new Host();
        // The preference is written with commit, synchronously, before host.boot, so it is in
        // place when the app starts.
        host.app().getSharedPreferences("PREFERENCES_FILE", 0).edit().putBoolean("ONBOARD_DONE", true).commit();
        drive = StartApp.newDrive();
        drive.insert(disc);
        // The third argument is null here; the shared storage tests pass their folder there.
        host.boot(drive, false, null);
        activity = (ContainerActivity) host.top();
        // session() stays null, or its rootNode does, until the app has read the disc, so this
        // polls for up to 40000.
        assertTrue("disc tree loaded", host.runUntil(40000, () -> session() != null
                && session().rootNode != null));
        host.run(1500);
        return session();
    }

    /** The session the app loaded (ContainerActivity.discSession), without making one. */
    FileExplorer session() {
        try {
            // getDeclaredField finds only a field declared on ContainerActivity itself, not on a
            // superclass.
            java.lang.reflect.Field f = ContainerActivity.class.getDeclaredField("discSession");
            f.setAccessible(true);
            return (FileExplorer) f.get(activity);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure fails the test with its cause attached.
            throw new AssertionError(e);
        }
    }

    static FileEntry child(FileEntry dir, String name) {
        // Matches getName exactly, and the failure lists every child name.
        for (FileEntry c : dir.children) if (name.equals(c.getName())) return c;
        throw new AssertionError(name + " not in " + names(dir));
    }

    /**
     * Keeps the children in the order the explorer stored them, '..' included; the tests expect
     * '..' first.
     */
    static List<String> names(FileEntry dir) {
        List<String> l = new ArrayList<>();
        for (FileEntry c : dir.children) l.add(c.getName());
        return l;
    }

    @Test
    public void udfDiscTreeLoads() throws Exception {
        // -udf with -J gives a disc with both UDF and Joliet structures, and the type must read as
        // UDF.
        FileExplorer s = boot(image("-udf", "-J", "-V", "UDFDISC"));
        // The type is read from the static field FileExplorer.fsType, not from the session s.
        assertEquals(FileExplorer.FsType.UDF, FileExplorer.fsType);
        // The root node is named after the volume label given with -V.
        assertEquals("UDFDISC", s.rootNode.getName());
        assertEquals(Arrays.asList("..", "Docs", "Music", "Photos", "Video"), names(s.rootNode));
        FileEntry photos = child(s.rootNode, "Photos");
        assertEquals(Arrays.asList("..", "Summer Trip", "red.png"), names(photos));
        assertTrue(child(child(photos, "Summer Trip"), "blue.png").isFile());
        // 150000 bytes, as content() wrote clip.mp4.
        assertEquals(150000, child(child(s.rootNode, "Video"), "clip.mp4").getSize());
    }

    /** A plain UDF 2.01 volume as mkudffs makes it (root directory only, its entries inside the ICB). */
    @Test
    public void mkudffsVolumeLoads() throws Exception {
        File img = File.createTempFile("udf", ".img");
        // The empty temporary file is deleted, and mkudffs writes the image at that path.
        img.delete();
        // 2000 blocks of 2048 bytes make a 4096000-byte image labelled PURE.
        tool("mkudffs", "--blocksize=2048", "--media-type=dvd", "--label=PURE", img.getPath(), "2000");
        FileExplorer s = boot(Files.readAllBytes(img.toPath()));
        assertEquals(FileExplorer.FsType.UDF, FileExplorer.fsType);
        assertEquals("PURE", s.rootNode.getName());
        // Even an empty root lists the '..' entry.
        assertEquals(Arrays.asList(".."), names(s.rootNode));
    }

    @Test
    public void isoJolietDiscTreeLoads() throws Exception {
        // Without -udf, the disc holds ISO 9660 with Joliet and Rock Ridge, and the type must read
        // as ISO9660.
        FileExplorer s = boot(image("-J", "-R", "-V", "ISODISC"));
        assertEquals(FileExplorer.FsType.ISO9660, FileExplorer.fsType);
        assertEquals(Arrays.asList("..", "Docs", "Music", "Photos", "Video"), names(s.rootNode));
        FileEntry trip = child(child(s.rootNode, "Photos"), "Summer Trip");
        assertTrue(child(trip, "blue.png").isFile());
        assertEquals(25600, child(child(s.rootNode, "Music"), "first song.mp3").getSize());
    }

    /** Rock Ridge names make directory records longer than 196 bytes; a sector's padding after them is not the end. */
    @Test
    public void rockRidgeFolderWithLongRecordsLoadsWhole() throws Exception {
        src = Files.createTempDirectory("rr").toFile();
        // 40 files, i from 10 to 49, each named 100 n's, an underscore, two digits and .txt: 107
        // characters.
        for (int i = 10; i < 50; i++) write("Long/" + "n".repeat(100) + "_" + i + ".txt", pattern(10, i));
        File iso = File.createTempFile("disc", ".iso");
        // Only -R and no Joliet, so below the folder is looked up by its upper-case ISO 9660 name,
        // LONG.
        tool("genisoimage", "-quiet", "-R", "-V", "RRDISC", "-o", iso.getPath(), src.getPath());
        FileExplorer s = boot(Files.readAllBytes(iso.toPath()));
        assertEquals("'..' and the 40 files", 41, child(s.rootNode, "LONG").children.size());
    }

    /** Page 1 of the app (ExplorerContainerFragment) and the child it shows. */
    ExplorerContainerFragment explorerPage() throws Exception {
        Fragment main = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
        // The main fragment in R.id.container keeps its pager adapter in the private field
        // pagerAdapter, and page 1 is the explorer page.
        java.lang.reflect.Field pa = main.getClass().getDeclaredField("pagerAdapter");
        pa.setAccessible(true);
        return (ExplorerContainerFragment) ((ExplorerPagerAdapter) pa.get(main)).getFragment(1);
    }

    static Fragment shown(ExplorerContainerFragment page) {
        // The fragment shown in the page's layoutExplorerContainer: the device list, or the
        // explorer that list opened.
        return page.getChildFragmentManager().findFragmentById(R.id.layoutExplorerContainer);
    }

    /** Clicks the entry of the device storage list with that name. */
    void openDevice(ExplorerContainerFragment page, String name) throws Exception {
        AbsListView devices = shown(page).getView().findViewById(R.id.adapterViewExplorerDevice);
        for (int i = 0; i < devices.getAdapter().getCount(); i++)
            if (name.equals(((kr.co.obbelix.udlink.media.BrowseEntry) devices.getAdapter().getItem(i)).name)) {
                // Position and id are both i, and the 1500 run lets the explorer that opens load
                // before the caller reads it.
                devices.performItemClick(null, i, i);
                host.run(1500);
                return;
            }
        throw new AssertionError(name + " not in the device list");
    }

    static List<String> rows(AbsListView list) {
        // Casts to FileListAdapter and reads getItemName, so this fits explorer lists only, not
        // the device list or the picker.
        FileListAdapter ad = (FileListAdapter) list.getAdapter();
        List<String> l = new ArrayList<>();
        for (int i = 0; i < ad.getCount(); i++) l.add(ad.getItemName(i));
        return l;
    }

    static void click(AbsListView list, String name) {
        // Takes the first row of that name; when it is missing, the message lists all rows.
        int i = rows(list).indexOf(name);
        assertTrue(name + " in " + rows(list), i >= 0);
        // Position and id are both the row index.
        list.performItemClick(null, i, i);
    }

    @Test
    public void explorerPageBrowsesDiscAndEjects() throws Exception {
        boot(image("-udf", "-J", "-V", "UDFDISC"));
        ExplorerContainerFragment page = explorerPage();
        // With a disc inserted, the boot lands on menu 1 by itself; the shared storage tests
        // select it with selectMenu.
        assertEquals(1, activity.getSelectedMenuIndex());
        // The drive shows in the device list under the optical_disc_drive string.
        openDevice(page, activity.getString(R.string.optical_disc_drive));
        Fragment ef = shown(page);
        assertTrue(String.valueOf(ef), ef instanceof ExplorerFragment);
        AbsListView list = ef.getView().findViewById(R.id.listViewExplorer);
        assertEquals(Arrays.asList("..", "Docs", "Music", "Photos", "Video"), rows(list));
        // pictureReadsWhole leaves the list inside Photos, so '..' below returns to the root.
        pictureReadsWhole(list);
        click(list, "..");
        host.run(800);
        assertEquals(Arrays.asList("..", "Docs", "Music", "Photos", "Video"), rows(list));
        android.view.ViewGroup tabs = ef.getView().findViewById(R.id.layoutExplorerCategoryTab);
        tabs.getChildAt(2).performClick();          // music: every music file of the disc
        host.run(1500);
        assertEquals(Arrays.asList("..", "first song.mp3"), rows(list));
        tabs.getChildAt(3).performClick();          // image
        host.run(1500);
        // The image tab gathers red.png from Photos and blue.png from Photos/Summer Trip into one
        // list.
        assertEquals(Arrays.asList("..", "blue.png", "red.png"), rows(list));
        tabs.getChildAt(1).performClick();          // video
        host.run(1500);
        assertEquals(Arrays.asList("..", "clip.mp4"), rows(list));
        ef.getView().findViewById(R.id.btnDiscEject).performClick();
        // The eject button empties the drive, and drive.disc() turns null.
        assertTrue("ejected", host.runUntil(5000, () -> drive.disc() == null));
    }

    @Test
    public void localExplorerBrowsesSharedStorage() throws Exception {
        host = new Host();
        host.app().getSharedPreferences("PREFERENCES_FILE", 0).edit().putBoolean("ONBOARD_DONE", true).commit();
        File sd = Files.createTempDirectory("sdcard").toFile();
        new File(sd, "Music/Album").mkdirs();
        Files.write(new File(sd, "Music/a.mp3").toPath(), pattern(1000, 2));
        Files.write(new File(sd, "notes.txt").toPath(), pattern(10, 1));
        drive = StartApp.newDrive();
        // sd becomes the shared storage root and shows in the device list under its folder name.
        host.boot(drive, false, sd.getPath());
        activity = (ContainerActivity) host.top();
        // No disc is inserted, so there is no tree to poll for, and a fixed run of 7000 is waited
        // instead.
        host.run(7000);
        Fragment main = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
        ((kr.co.obbelix.udlink.explorer.pager.ContainerFragment) main).selectMenu(1, true);   // the explorer menu
        host.run(1000);
        ExplorerContainerFragment page = explorerPage();
        openDevice(page, sd.getName());
        Fragment f3 = shown(page);
        assertTrue(String.valueOf(f3), f3 instanceof kr.co.obbelix.udlink.explorer2.ExplorerFragment3);
        AbsListView list = f3.getView().findViewById(R.id.listViewExplorer);
        // The local explorer's first row is the goto_parent_directory string, not the '..' of the
        // disc explorer.
        assertEquals(Arrays.asList(activity.getString(R.string.goto_parent_directory), "Music", "notes.txt"), rows(list));
        click(list, "Music");
        host.run(800);
        // The empty Music/Album folder is listed as well.
        assertEquals(Arrays.asList(activity.getString(R.string.goto_parent_directory), "Album", "a.mp3"), rows(list));
    }

    @Test
    public void copiesDiscFilesToLocalFolder() throws Exception {
        FileExplorer s = boot(image("-udf", "-J", "-V", "UDFDISC"));
        // Copies is made under the external storage directory, where both copies below must land.
        File out = new File(android.os.Environment.getExternalStorageDirectory(), "Copies");
        out.mkdirs();
        FileExplorer.setMode(101);
        // writeToStorage copies the single file into out. extractTo below copies Photos with its
        // subfolder, recreating Photos/Summer Trip under out.
        s.writeToStorage(child(child(s.rootNode, "Video"), "clip.mp4"), null, out.getPath(), activity);
        // The copy must equal pattern(150000, 7) byte for byte.
        assertArrayEquals(pattern(150000, 7), Files.readAllBytes(new File(out, "clip.mp4").toPath()));
        s.extractTo(child(s.rootNode, "Photos"), null, out.getPath(), activity);
        assertArrayEquals(Files.readAllBytes(new File(src, "Photos/Summer Trip/blue.png").toPath()),
                Files.readAllBytes(new File(out, "Photos/Summer Trip/blue.png").toPath()));
    }

    @Test
    public void streamsDiscFileOverHttp() throws Exception {
        boot(image("-J", "-R", "-V", "ISODISC"));
        // The URL is /UDLink/, then the volume name, then the file's path on the disc.
        activity.setCloudSessionEnabled(true);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8081/UDLink/"
                + session().rootNode.getName() + "/Video/clip.mp4").openConnection();
        // A 1000-byte range, 70000 to 70999 inclusive, answered with 206 Partial Content.
        c.setRequestProperty("Range", "bytes=70000-70999");
        assertEquals(206, c.getResponseCode());
        byte[] got;
        try (InputStream in = c.getInputStream()) { got = in.readAllBytes(); }
        assertArrayEquals(Arrays.copyOfRange(pattern(150000, 7), 70000, 71000), got);
        // a range past the end is cut at the file's last byte, as a player asks for "the rest"
        HttpURLConnection rest = (HttpURLConnection) new URL(c.getURL().toString()).openConnection();
        rest.setRequestProperty("Range", "bytes=149000-200000");
        // The read timeout makes a server that waits for bytes past the end fail the test instead
        // of hanging it.
        rest.setReadTimeout(5000);
        // getHeaderField connects; 149000 to 149999 is the last 1000 bytes of the 150000-byte
        // file.
        assertEquals("bytes 149000-149999/150000", rest.getHeaderField("Content-Range"));
        try (InputStream in = rest.getInputStream()) { got = in.readAllBytes(); }
        assertArrayEquals(Arrays.copyOfRange(pattern(150000, 7), 149000, 150000), got);
    }

    /** A player app on the device: its activity views http media of any type. */
    void installPlayer(String pkg, String activityName) throws Exception { installApp(pkg, activityName, "http"); }

    void installApp(String pkg, String activityName, String scheme) throws Exception {
        org.robolectric.shadows.ShadowPackageManager pm = org.robolectric.Shadows.shadowOf(activity.getPackageManager());
        android.content.ComponentName cn = new android.content.ComponentName(pkg, activityName);
        // Registers the component, then an intent filter for VIEW in the DEFAULT category with the
        // given scheme and any MIME type, so the chooser dialog can list it.
        pm.addActivityIfNotPresent(cn);
        android.content.IntentFilter f = new android.content.IntentFilter(android.content.Intent.ACTION_VIEW);
        f.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        f.addDataScheme(scheme);
        f.addDataType("*/*");
        pm.addIntentFilterForActivity(cn, f);
    }

    /** Picks the player in the chooser dialog; returns the URL the player was handed, read as it would. */
    byte[] pickPlayerAndFetch(String pkg, String expectUrlEnd) throws Exception {
        // pickApp returns the started intent, and its data is the URL handed to the player.
        String url = pickApp(pkg).getData().toString();
        // The URL must point at the app's own server, ending in the file's disc path or the
        // whole-disc name.
        assertTrue(url, url.startsWith("http://127.0.0.1:8081/UDLink/") && url.endsWith(expectUrlEnd));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) { return in.readAllBytes(); }
    }

    /** Picks the app in the chooser dialog; returns the intent it was started with. */
    android.content.Intent pickApp(String pkg) throws Exception {
        // The latest dialog must be the app's ChooseApplicationDialog and still showing.
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(d), d instanceof kr.co.obbelix.udlink.dialog.ChooseApplicationDialog && d.isShowing());
        android.widget.ListView apps = d.findViewById(R.id.dialog_listView_applications);
        host.run(300);
        int row = -1;
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            android.content.pm.ResolveInfo ri = (android.content.pm.ResolveInfo) apps.getAdapter().getItem(i);
            // When several rows match the package, the last one wins.
            if (ri.activityInfo != null && pkg.equals(ri.activityInfo.packageName)) row = i;
        }
        assertTrue("player listed", row >= 0);
        apps.performItemClick(null, row, row);
        // host.otherApps collects the intents started for other apps; the newest is the one this
        // click started.
        assertTrue("player started", host.runUntil(3000, () -> !host.otherApps.isEmpty()));
        android.content.Intent view = host.otherApps.get(host.otherApps.size() - 1);
        // The started intent must target the chosen package.
        assertEquals(pkg, view.getComponent().getPackageName());
        return view;
    }

    /** A disc document opened in another app, through a copy the app shares with it. */
    @Test
    public void discDocumentOpensInAnotherApp() throws Exception {
        boot(image("-udf", "-J", "-V", "UDFDISC"));
        // A viewer for the content scheme: the document goes out as a content URI, not as an HTTP
        // stream.
        installApp("com.example.viewer", "com.example.viewer.View", "content");
        ExplorerContainerFragment page = explorerPage();
        openDevice(page, activity.getString(R.string.optical_disc_drive));
        AbsListView list = shown(page).getView().findViewById(R.id.listViewExplorer);
        click(list, "Docs");
        host.run(800);
        // Opening readme.txt brings up the chooser with the installed viewer.
        click(list, "readme.txt");
        host.run(500);
        android.content.Intent view = pickApp("com.example.viewer");
        // The .txt file is sent with the type text/plain.
        assertEquals("text/plain", view.getType());
        // The viewer must get read permission on the URI, and the bytes read back through the
        // content resolver must equal pattern(4400, 1).
        assertTrue((view.getFlags() & android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(pattern(4400, 1), in.readAllBytes());
        }
    }

    /** A video clicked in the video tab goes to the player chosen in the dialog, streamed by the app. */
    @Test
    public void videoFromCategoryTabStreamsToChosenPlayer() throws Exception {
        boot(image("-udf", "-J", "-V", "UDFDISC"));
        installPlayer("com.example.player", "com.example.player.Play");
        ExplorerContainerFragment page = explorerPage();
        openDevice(page, activity.getString(R.string.optical_disc_drive));
        Fragment ef = shown(page);
        AbsListView list = ef.getView().findViewById(R.id.listViewExplorer);
        ((android.view.ViewGroup) ef.getView().findViewById(R.id.layoutExplorerCategoryTab)).getChildAt(1).performClick();
        // Tab index 1 is the video tab, and the list then holds clip.mp4 from anywhere on the
        // disc.
        host.run(1500);
        click(list, "clip.mp4");
        host.run(500);
        // The streamed URL ends with the volume name and the file's path on the disc.
        assertArrayEquals(pattern(150000, 7), pickPlayerAndFetch("com.example.player", "/UDFDISC/Video/clip.mp4"));
    }

    /** A DVD-Video-like disc (a VIDEO_TS folder on UDF): after the eject-request dialog, the whole disc goes to the player as UDLink_<volume>.iso. */
    @Test
    public void dvdVideoDiscStreamsWholeAsIso() throws Exception {
        src = Files.createTempDirectory("dvd").toFile();
        write("VIDEO_TS/VIDEO_TS.IFO", pattern(12288, 5));
        // Both sizes are whole 2048-byte sectors: 6 and 340.
        write("VIDEO_TS/VTS_01_1.VOB", pattern(696320, 9));
        File iso = File.createTempFile("dvd", ".iso");
        tool("genisoimage", "-quiet", "-udf", "-V", "DVDDISC", "-o", iso.getPath(), src.getPath());
        byte[] image = Files.readAllBytes(iso.toPath());
        assertEquals("768 sectors, the last 0x2FF", 768 * 2048, image.length);
        // This image goes in with PROFILE_DVD_ROM, unlike the plain Disc.Image of the other tests.
        boot(new Disc.Image(image, Disc.PROFILE_DVD_ROM));
        android.content.pm.PackageManager pm = activity.getPackageManager();
        android.content.ComponentName free = new android.content.ComponentName("com.smedio.hldsusbfree", "com.smedio.hldsusbfree.Main");
        org.robolectric.Shadows.shadowOf(pm).addActivityIfNotPresent(free);
        android.content.IntentFilter launcher = new android.content.IntentFilter(android.content.Intent.ACTION_MAIN);
        launcher.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
        org.robolectric.Shadows.shadowOf(pm).addIntentFilterForActivity(free, launcher);
        installPlayer("org.videolan.vlc", "org.videolan.vlc.StartActivity");
        ExplorerContainerFragment page = explorerPage();
        openDevice(page, activity.getString(R.string.optical_disc_drive));
        AbsListView list = shown(page).getView().findViewById(R.id.listViewExplorer);
        click(list, "VIDEO_TS");
        host.run(800);
        click(list, "VTS_01_1.VOB");
        host.run(800);
        // Clicking the VOB must show the EjectRequestDialog before any chooser.
        android.app.Dialog eject = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(eject), eject instanceof kr.co.obbelix.udlink.dialog.EjectRequestDialog);
        // Yes accepts the eject request and leads on to the player chooser.
        eject.findViewById(R.id.btnYes).performClick();
        host.run(800);
        byte[] got = pickPlayerAndFetch("org.videolan.vlc", "/UDLink_DVDDISC.iso");
        // The player's URL serves the whole image, named after the volume, byte for byte.
        assertEquals(image.length, got.length);
        assertArrayEquals(image, got);
    }

    /** Picks a folder in the app's destination picker: the rows named, in turn, then OK. */
    void pick(String... rows) throws Exception {
        // Works on the latest dialog, which must be the picker opened just before.
        android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView list = picker.findViewById(R.id.myExplorerListView);
        for (String name : rows) {
            int at = -1;
            List<String> seen = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                seen.add(((kr.co.obbelix.udlink.media.BrowseEntry) list.getAdapter().getItem(i)).name);
                // The last matching row is taken, and every name seen is kept for the failure
                // message.
                if (name.equals(seen.get(i))) at = i;
            }
            assertTrue(name + " in " + seen, at >= 0);
            list.performItemClick(null, at, at);
            // Each step runs 300 so the next folder loads before its rows are read.
            host.run(300);
        }
        picker.findViewById(R.id.btnOK).performClick();
    }

    /** Selects a disc file and a folder (long press), copies them with the copy button into a folder picked on shared storage. */
    @Test
    public void copiesDiscFileThroughPickerWithProgressAndSpaceCheck() throws Exception {
        byte[] image = image("-J", "-R", "-V", "ISODISC");   // ISO 9660: a folder counts 2048 bytes, more than it holds
        File sd = Files.createTempDirectory("sdcard").toFile();
        File out = new File(sd, "Copies"), full = new File(sd, "Full");
        out.mkdirs();
        full.mkdirs();
        host = new Host();
        host.app().getSharedPreferences("PREFERENCES_FILE", 0).edit().putBoolean("ONBOARD_DONE", true).commit();
        drive = StartApp.newDrive();
        drive.insert(new Disc.Image(image));
        // sd is the shared storage root here; Copies and Full are folders in it, picked by name
        // below.
        host.boot(drive, false, sd.getPath());
        activity = (ContainerActivity) host.top();
        assertTrue(host.runUntil(40000, () -> session() != null && session().rootNode != null));
        host.run(1500);
        org.robolectric.shadows.ShadowStatFs.registerStats(full, 1000, 10, 10);   // a folder on a nearly full volume: 40 KB free
        Fragment main = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
        ((kr.co.obbelix.udlink.explorer.pager.ContainerFragment) main).selectMenu(1, true);
        host.run(1000);
        ExplorerContainerFragment page = explorerPage();
        openDevice(page, activity.getString(R.string.optical_disc_drive));
        Fragment ef = shown(page);
        AbsListView list = ef.getView().findViewById(R.id.listViewExplorer);
        click(list, "Photos");
        host.run(800);
        for (String name : new String[] {"red.png", "Summer Trip"})   // a file and a folder
            list.getOnItemLongClickListener().onItemLongClick(list, null, rows(list).indexOf(name), 0);
        ef.getView().findViewById(R.id.btnExplorerCopy).performClick();
        host.run(1000);
        // Taps the shared storage row, then Copies, then OK.
        pick(sd.getName(), "Copies");
        File copy = new File(out, "Summer Trip/blue.png");
        // The copy is awaited by Summer Trip/blue.png reaching its full length; red.png is then
        // compared whole.
        assertTrue("copied", host.runUntil(20000, () -> copy.length() == new File(src, "Photos/Summer Trip/blue.png").length()));
        assertArrayEquals(Files.readAllBytes(new File(src, "Photos/red.png").toPath()), Files.readAllBytes(new File(out, "red.png").toPath()));
        android.app.Dialog progress = org.robolectric.util.ReflectionHelpers.getField(ef, "readDialog");   // the copy's progress dialog
        // The end of the copy is the title reading explorer_file_copy_completed, taken through the
        // dialog's private getDialogTitle.
        assertTrue(host.runUntil(3000, () -> {
            android.widget.TextView title = org.robolectric.util.ReflectionHelpers.callInstanceMethod(progress, "getDialogTitle");
            return title != null && activity.getString(R.string.explorer_file_copy_completed).equals(title.getText().toString());
        }));
        // Dismissed so that the dialogs of the next copy come after it.
        progress.dismiss();

        // a bigger file into the nearly full folder: the space dialog, and nothing written
        click(list, "..");
        host.run(800);
        click(list, "Video");
        host.run(800);
        list.getOnItemLongClickListener().onItemLongClick(list, null, rows(list).indexOf("clip.mp4"), 0);
        ef.getView().findViewById(R.id.btnExplorerCopy).performClick();
        host.run(1000);
        // clip.mp4's 150000 bytes exceed the free space registered for Full.
        pick(sd.getName(), "Full");
        host.run(1500);
        assertTrue(String.valueOf(org.robolectric.shadows.ShadowDialog.getLatestDialog()),
                org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof kr.co.obbelix.udlink.dialog.FileSizeErrorDialog);
        // The copy is refused outright, and no partial clip.mp4 is left.
        assertFalse(new File(full, "clip.mp4").exists());
    }

    /** Opens the disc from the explorer page, then Photos/red.png (pictureReadsWhole). */
    AbsListView openPicture() throws Exception {
        ExplorerContainerFragment page = explorerPage();
        openDevice(page, activity.getString(R.string.optical_disc_drive));
        AbsListView list = shown(page).getView().findViewById(R.id.listViewExplorer);
        pictureReadsWhole(list);
        return list;
    }

    /** Opens Photos/red.png in the viewer: its cache and the list's thumbnail, under the app's files, hold the picture whole. */
    void pictureReadsWhole(AbsListView list) throws Exception {
        click(list, "Photos");
        host.run(800);
        assertEquals(Arrays.asList("..", "Summer Trip", "red.png"), rows(list));
        click(list, "red.png");                     // the disc image viewer, over the pages
        host.run(1500);
        Fragment viewer = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("ImageFileViewer");
        assertTrue(String.valueOf(viewer), viewer instanceof kr.co.obbelix.udlink.viewer.ImageViewerFragment && viewer.isVisible());
        // The pager holds only red.png; blue.png, in the subfolder, is not in it.
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) viewer.getView().findViewById(R.id.imageViewPager)).getAdapter().getCount());
        byte[] red = Files.readAllBytes(new File(src, "Photos/red.png").toPath());
        // The cache and the thumbnail go under the app's files folder, in UDLink, then the volume
        // name, then the folder on the disc.
        File dir = new File(activity.getFilesDir(), "UDLink/UDFDISC/Photos");
        // The cached copy sits in a subfolder named from that string's hashCode followed by img;
        // the thumbnail sits directly in the folder.
        File cached = new File(dir, "ACMEImageDiscViewerPageAdapter".hashCode() + "img/red.png"), thumb = new File(dir, "red.png");
        // Polled up to 5000 until both lengths equal the PNG's; the byte comparisons follow.
        assertTrue("picture and thumbnail read whole", host.runUntil(5000, () ->
                cached.length() == red.length && thumb.length() == red.length));
        assertArrayEquals(red, Files.readAllBytes(cached.toPath()));
        assertArrayEquals(red, Files.readAllBytes(thumb.toPath()));
        // Nothing may be written at /UDLink on the filesystem root.
        assertFalse(new File("/UDLink/UDFDISC").exists());
        activity.onBackPressed();                   // closes the viewer
        host.run(800);
    }

    /** Disc pictures read again on a main screen made a second time in the process, and after a cancelled copy. */
    @Test
    public void picturesReadAgainAfterReopenAndCancelledCopy() throws Exception {
        content();
        // 3 << 20 is 3145728 bytes, and the cancel below must stop the copy short of that.
        write("Video/long.mp4", pattern(3 << 20, 3));
        File iso = File.createTempFile("disc", ".iso");
        tool("genisoimage", "-quiet", "-udf", "-J", "-V", "UDFDISC", "-o", iso.getPath(), src.getPath());
        // A one-element array lets the anonymous Disc read a flag the test changes later, since a
        // captured local must be effectively final.
        boolean[] slow = {false};
        Disc disc = new Disc.Image(Files.readAllBytes(iso.toPath())) {
            @Override public byte[] readData(long lba, int n) {
                // While slow is set, each read first waits 40, so the copy is still running when
                // Cancel is clicked; an interrupt is ignored.
                if (slow[0]) try { Thread.sleep(40); } catch (InterruptedException e) { }
                return super.readData(lba, n);
            }
        };
        boot(disc);
        openPicture();
        // The cached picture and thumbnail are removed, so the reopened screen must read them from
        // the disc again.
        kr.co.obbelix.udlink.util.FileUtils.deleteRecursively(new File(activity.getFilesDir(), "UDLink"));
        activity.finish();                          // the app closed (the last Back), its process kept
        host.run(1500);
        assertNull("the app ejects the disc as it closes", drive.disc());
        drive.insert(disc);                         // put back, then the app opened again
        host.launch();
        // A new ContainerActivity, not the finished one, must come to the top.
        assertTrue("main screen again", host.runUntil(20000, () -> host.top() instanceof ContainerActivity && host.top() != activity));
        // activity now points at the new screen, and session() and close() read from it.
        activity = (ContainerActivity) host.top();
        assertTrue("disc tree loaded again", host.runUntil(40000, () -> session() != null && session().rootNode != null));
        host.run(1500);
        AbsListView list = openPicture();

        click(list, "..");
        host.run(800);
        click(list, "Video");
        host.run(800);
        list.getOnItemLongClickListener().onItemLongClick(list, null, rows(list).indexOf("long.mp4"), 0);
        // Reads slow down only from here on, after the selection and before the copy starts.
        slow[0] = true;
        Fragment ef = shown(explorerPage());
        ef.getView().findViewById(R.id.btnExplorerCopy).performClick();
        host.run(1000);
        File out = new File(android.os.Environment.getExternalStorageDirectory(), "Copies");
        out.mkdirs();
        pick(android.os.Environment.getExternalStorageDirectory().getName(), "Copies");
        File copy = new File(out, "long.mp4");
        // Any bytes at the destination mean the copy is under way.
        assertTrue("copy started", host.runUntil(10000, () -> copy.length() > 0));
        android.app.Dialog progress = org.robolectric.util.ReflectionHelpers.getField(ef, "readDialog");
        progress.findViewById(R.id.btnDialogExplorerOK).performClick();   // Cancel
        host.run(3000);
        slow[0] = false;
        // stopped is taken once fast reads resume; it must not change over the next 2000 and must
        // be short of 3145728.
        long stopped = copy.length();
        host.run(2000);
        assertTrue("the copy stopped", copy.length() == stopped && stopped < (3 << 20));
        // The cache is cleared again, so the last check reads the picture from the disc after the
        // cancel.
        kr.co.obbelix.udlink.util.FileUtils.deleteRecursively(new File(activity.getFilesDir(), "UDLink"));
        // The list is in Video, and '..' returns to the root before Photos is opened.
        click(list, "..");
        host.run(800);
        pictureReadsWhole(list);
    }

    /** The local path explorer makes a folder and deletes a selected file on shared storage. */
    @Test
    public void localExplorerMakesFolderAndDeletes() throws Exception {
        host = new Host();
        host.app().getSharedPreferences("PREFERENCES_FILE", 0).edit().putBoolean("ONBOARD_DONE", true).commit();
        File sd = Files.createTempDirectory("sdcard").toFile();
        Files.write(new File(sd, "old.txt").toPath(), pattern(10, 1));
        drive = StartApp.newDrive();
        host.boot(drive, false, sd.getPath());
        activity = (ContainerActivity) host.top();
        // The same fixed wait as the other shared storage boot, as there is no disc to poll for.
        host.run(7000);
        Fragment main = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
        ((kr.co.obbelix.udlink.explorer.pager.ContainerFragment) main).selectMenu(1, true);
        host.run(1000);
        ExplorerContainerFragment page = explorerPage();
        openDevice(page, sd.getName());
        Fragment f3 = shown(page);
        AbsListView list = f3.getView().findViewById(R.id.listViewExplorer);
        // The folder button opens the name dialog fetched next; its OK must create the folder on
        // disk and list it.
        f3.getView().findViewById(R.id.btnExplorerDirectory).performClick();
        host.run(300);
        android.app.Dialog mk = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) mk.findViewById(R.id.editTextDirectoryName)).setText("New Folder");
        mk.findViewById(R.id.btnOk).performClick();
        // Polled up to 3000 until New Folder exists on disk and shows in the list.
        assertTrue(host.runUntil(3000, () -> new File(sd, "New Folder").isDirectory() && rows(list).contains("New Folder")));

        int old = rows(list).indexOf("old.txt");
        // The long press, with the row as both position and id, selects old.txt for the delete.
        list.getOnItemLongClickListener().onItemLongClick(list, null, old, old);
        f3.getView().findViewById(R.id.btnExplorerDelete).performClick();
        host.run(500);
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The positive button confirms; the file must then leave both the disk and the list.
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(3000, () -> !new File(sd, "old.txt").exists() && !rows(list).contains("old.txt")));
    }
}
