package kr.co.obbelix.udlink.cloud;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.nio.file.Files;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import standin.host.Host;
import standin.host.StartApp;

/** The app booted on the host (onboarding done, network up), and the moves a user makes on the cloud pages. */
class CloudHost {
    final Host host = new Host();
    final File sdcard, drive;
    final standin.gdrive.DriveServer server;

    /** A Drive holding two music albums with covers, a photo album, a video and a document. */
    CloudHost() throws Exception {
        sdcard = Files.createTempDirectory("sdcard").toFile();
        drive = Files.createTempDirectory("drive").toFile();
        for (String album : new String[]{"Blue Album", "Red Album"}) {
            wav(new File(drive, "UDLink/UDLink_Music/" + album + "/01 One.wav"), 3);
            wav(new File(drive, "UDLink/UDLink_Music/" + album + "/02 Two.wav"), 2);
            image(new File(drive, "UDLink/UDLink_Music/" + album + "/.thumbnail/" + album + ".png"), "png", 0x3366cc);
        }
        image(new File(drive, "UDLink/UDLink_Photo/Trip/p1.jpg"), "jpg", 0xcc3333);
        image(new File(drive, "UDLink/UDLink_Photo/Trip/p2.jpg"), "jpg", 0x33cc33);
        bytes(new File(drive, "UDLink/UDLink_Video/clip.mp4"), 70000);
        bytes(new File(drive, "Documents/report.txt"), 1200);
        server = new standin.gdrive.DriveServer(drive);
        // a new process: no Drive service or album repository left from an earlier test in this JVM
        kr.co.obbelix.udlink.cloud.drive.DriveServiceHelper.reset();
        kr.co.obbelix.udlink.fragment.audio.album.cloud.repository.CloudAudioAlbumRepository.setInstance(null);
        host.app().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putString("GoogleDriveUrl", server.url()).commit();
    }

    static File bytes(File f, int size) throws Exception {
        f.getParentFile().mkdirs();
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 7 + f.getName().length());
        Files.write(f.toPath(), b);
        return f;
    }

    /** 44.1 kHz 16-bit stereo WAV of a tone. */
    static File wav(File f, int seconds) throws Exception {
        f.getParentFile().mkdirs();
        int n = 44100 * seconds, len = n * 4;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + len).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + len).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2)
                .putInt(44100).putInt(44100 * 4).putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(len);
        for (int i = 0; i < n; i++) {
            short v = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 44100));
            b.putShort(v).putShort(v);
        }
        Files.write(f.toPath(), b.array());
        return f;
    }

    static File image(File f, String format, int rgb) throws Exception {
        f.getParentFile().mkdirs();
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb + x);
        javax.imageio.ImageIO.write(img, format, f);
        return f;
    }

    /** Signs in with the cloud page's button (Play services' stand-in answers), and waits for the account. */
    ContainerActivity signIn() throws Exception {
        ContainerActivity a = (ContainerActivity) host.top();
        openCloud();
        click(a.findViewById(R.id.btnCloudLogin));
        if (!host.runUntil(10000, () -> com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(a) != null))
            throw new AssertionError("not signed in");
        return a;
    }

    standin.drive.Disc withDisc;

    /** A data disc in the drive (the explorer opens on one). */
    void dataDisc() throws Exception {
        File dir = Files.createTempDirectory("disc").toFile(), iso = new File(dir.getPath() + ".iso");
        bytes(new File(dir, "a.txt"), 9);
        if (new ProcessBuilder("genisoimage", "-quiet", "-J", "-o", iso.getPath(), dir.getPath()).redirectErrorStream(true).start().waitFor() != 0)
            throw new AssertionError("genisoimage");
        withDisc = new standin.drive.Disc.Image(iso);
    }

    ContainerActivity boot() throws Exception {
        host.app().getSharedPreferences("PREFERENCES_FILE", Context.MODE_PRIVATE).edit()
                .putBoolean("ONBOARD_DONE", true).commit();
        host.networkUp();
        standin.drive.OpticalDrive opticalDrive = StartApp.newDrive();
        if (withDisc != null) opticalDrive.insert(withDisc);
        host.boot(opticalDrive, false, sdcard.getPath());
        ContainerActivity a = (ContainerActivity) host.top();
        host.runUntil(20000, () -> !shown(a.findViewById(R.id.layoutSplash)));
        // The system keeps its connectivity broadcast sticky: the app's receiver gets it again on each resume
        // (sent only now: Robolectric hands a sticky intent over inside registerReceiver, a device posts it).
        host.app().sendStickyBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(500);
        return a;
    }

    void openCloud() throws Exception {
        NavigationView nav = host.top().findViewById(R.id.navigationView);
        nav.getMenu().performIdentifierAction(R.id.navigation_item_cloud, 0);
        host.run(1000);
    }

    <T extends Fragment> T fragment(Class<T> cls) {
        return find(((FragmentActivity) host.top()).getSupportFragmentManager(), cls);
    }

    private static <T extends Fragment> T find(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f) && f.isAdded() && f.getView() != null) return cls.cast(f);
            T t = f.isAdded() ? find(f.getChildFragmentManager(), cls) : null;
            if (t != null) return t;
        }
        return null;
    }

    static boolean shown(View v) {
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            if (v.getVisibility() != View.VISIBLE) return false;
        return true;
    }

    /** The row of that name in a list of cloud entries, or -1. */
    int row(android.widget.AbsListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof kr.co.obbelix.udlink.media.BrowseEntry && name.equals(((kr.co.obbelix.udlink.media.BrowseEntry) o).name)) return i;
        }
        return -1;
    }

    /** A value got off the main thread (Room refuses the main thread). */
    <T> T onThread(java.util.concurrent.Callable<T> c) {
        java.util.concurrent.FutureTask<T> t = new java.util.concurrent.FutureTask<>(c);
        new Thread(t).start();
        try {
            return t.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Presses the positive button of the alert on top. */
    void confirm() throws Exception {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        click(d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
    }

    void click(View v) throws Exception {
        v.performClick();
        host.run(300);
    }

    /** Clicks each named row of the list in turn. */
    void open(android.widget.AbsListView list, String... names) throws Exception {
        for (String name : names) {
            org.junit.Assert.assertTrue(name, host.runUntil(8000, () -> row(list, name) >= 0));
            list.performItemClick(null, row(list, name), 0);
            host.run(700);
        }
    }

    /** Goes to the folder in the copy destination picker (from the storage list). */
    void pick(String... names) throws Exception {
        org.junit.Assert.assertTrue(host.runUntil(5000, () -> fragment(kr.co.obbelix.udlink.dialog.FileSelectFragment.class) != null));
        android.widget.AbsListView picker = fragment(kr.co.obbelix.udlink.dialog.FileSelectFragment.class).getDialog().findViewById(R.id.myExplorerListView);
        for (int up = 0; up < 6 && row(picker, names[0]) < 0 && row(picker, "..") >= 0; up++) open(picker, "..");
        open(picker, names);
        host.run(500);
    }
}
