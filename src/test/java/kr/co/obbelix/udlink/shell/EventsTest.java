package kr.co.obbelix.udlink.shell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Parcelable;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.KeyEvent;
import android.widget.AbsListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.activity.container.DiscMode;
import kr.co.obbelix.udlink.audiocd.player.AudioCDPlayFragment;
import kr.co.obbelix.udlink.explorer.storage.ExplorerDeviceStorageFragment;
import kr.co.obbelix.udlink.media.BrowseEntry;
import standin.drive.Disc;
import standin.drive.OpticalDrive;
import standin.drive.ShadowUsbDrive;
import standin.host.Host;
import standin.host.ShadowVolumes;
import standin.host.StartApp;

/** Media keys, storage and network events, the stream server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUsbDrive.class, ShadowVolumes.class})
public class EventsTest {
    private final Host host = new Host();

    @Before
    public void freshProcess() throws Exception { Shell.freshProcess(); }

    /** A data disc built with genisoimage from one small file. */
    private static Disc dataDisc() throws Exception {
        // genisoimage must be on the PATH; a non-zero exit fails the test at the assertion below.
        File dir = Files.createTempDirectory("disc").toFile();
        Files.write(new File(dir, "hello.txt").toPath(), "hello from the disc".getBytes(StandardCharsets.US_ASCII));
        // The ISO goes beside the source folder, not inside it, so the image is not written into
        // the tree being imaged.
        File iso = new File(dir.getParentFile(), dir.getName() + ".iso");
        // The volume label SHELL becomes the folder name in the stream server's URL path used
        // below.
        Process p = new ProcessBuilder("genisoimage", "-quiet", "-J", "-R", "-V", "SHELL", "-o", iso.getPath(), dir.getPath())
                .redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        return new Disc.Image(iso);
    }

    @Test
    public void mediaKeyReachesTheActiveCdPlayer() throws Exception {
        File dir = Files.createTempDirectory("cd").toFile();
        List<File> wavs = new ArrayList<>();
        for (int t = 0; t < 3; t++) {
            // 44100 samples × 4 bytes × 2 = 352800 bytes: 2 s of stereo, which is exactly 150 CD
            // frames.
            byte[] s = new byte[44100 * 4 * 2];
            for (int i = 0; i < s.length / 4; i++) {
                // The tracks are 220, 440 and 660 Hz tones, so each track sounds different.
                short v = (short) (8000 * Math.sin(i * 2 * Math.PI * 220 * (t + 1) / 44100));
                // Left and right get the same sample, written little-endian.
                s[4 * i] = s[4 * i + 2] = (byte) v;
                s[4 * i + 1] = s[4 * i + 3] = (byte) (v >> 8);
            }
            File f = new File(dir, "t" + t + ".wav");
            Disc.writeWav(f, s);
            wavs.add(f);
        }
        OpticalDrive drive = StartApp.newDrive();
        drive.insert(new Disc.Audio(wavs));
        ContainerActivity a = Shell.start(host, drive);
        // All three must hold before play is pressed: audio play mode, a bound CD service and the
        // player fragment.
        assertTrue(host.runUntil(20000, () -> a.getDiscState() == DiscMode.AUDIO_PLAY && a.audioCdService != null
                && Shell.find(a, AudioCDPlayFragment.class) != null));
        host.run(1000);
        Shell.find(a, AudioCDPlayFragment.class).getView().findViewById(R.id.btnPlay).performClick();
        host.run(500);
        assertEquals("the CD player is the active one", 2, a.playMode);
        // trackPosition counts from 0, so 0 is the first track and 1 the second.
        assertEquals(0, a.audioCdService.trackPosition);

        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON);
        key.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        host.app().sendBroadcast(key);
        assertTrue(host.runUntil(5000, () -> a.audioCdService.trackPosition == 1));
        // The key is handled without another activity coming to the top.
        assertSame("the app's one activity took the key", a, host.top());
    }

    // Collects the path of every row in the device list, in adapter order.
    private static List<String> devices(ExplorerDeviceStorageFragment f) {
        AbsListView list = f.getView().findViewById(R.id.adapterViewExplorerDevice);
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) paths.add(((BrowseEntry) list.getAdapter().getItem(i)).path);
        return paths;
    }

    /** Takes a volume out of the system's list. */
    private void unmount(File root) {
        StorageManager sm = (StorageManager) host.app().getSystemService(Context.STORAGE_SERVICE);
        // The list is copied before the reset, because the reset clears the volumes being kept.
        List<StorageVolume> keep = new ArrayList<>(sm.getStorageVolumes());
        shadowOf(sm).resetStorageVolumeList();
        // Volumes are matched by File.equals, which compares paths, so the same root path is
        // needed.
        for (StorageVolume v : keep) if (!v.getDirectory().equals(root)) shadowOf(sm).addStorageVolume(v);
    }

    private void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A capability set without INTERNET reads as offline.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // The broadcast makes the app re-check connectivity; changing the capabilities alone sends
        // none.
        host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void storageAndNetworkChangesReachTheDeviceList() throws Exception {
        OpticalDrive drive = StartApp.newDrive();
        drive.insert(dataDisc());
        ContainerActivity a = Shell.start(host, drive);
        assertTrue(host.runUntil(20000, () -> Shell.find(a, ExplorerDeviceStorageFragment.class) != null));
        ExplorerDeviceStorageFragment f = Shell.find(a, ExplorerDeviceStorageFragment.class);
        // The count before is used later to check that removing the card restores the list
        // exactly.
        int before = devices(f).size();

        File sd = Files.createTempDirectory("sd").toFile();
        host.addVolume("ABCD-1234", sd, "SD card", false, true);
        // The volume is registered before the mount broadcast, so the app finds it when it
        // rescans.
        host.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(sd)));
        host.run(300);
        assertTrue(devices(f).toString(), devices(f).contains(sd.getAbsolutePath()));

        unmount(sd);
        // The removal broadcast follows the list change, so the rescan no longer sees the card.
        host.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(sd)));
        host.run(300);
        assertFalse(devices(f).contains(sd.getAbsolutePath()));
        assertEquals(before, devices(f).size());

        // A USB stick: a mass-storage device the drive table does not know, and its volume.
        File usb = Files.createTempDirectory("usb").toFile();
        host.addVolume("USB-1", usb, "USB drive", false, true);
        UsbInterface iface = new UsbInterface(0, 0, "Mass Storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50);
        UsbConfiguration config = new UsbConfiguration(1, "default", 0x80, 250);
        config.setInterfaces(new Parcelable[]{iface});
        UsbDevice stick = new UsbDevice.Builder("/dev/bus/usb/001/003", 0x0781, 0x5567, 0, 0, 0, "Stick", "Stick",
                "1.00", new UsbConfiguration[]{config}, "0002", false, false, false, false, false).build(
                new android.hardware.usb.IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "0002"; }
                });
        // Only the attach broadcast is sent; the stick's volume was added above, and the list must
        // then show its path.
        host.app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, stick));
        host.run(300);
        assertTrue(devices(f).toString(), devices(f).contains(usb.getAbsolutePath()));

        online(false);
        host.run(300);
        // The offline notice shows with no INTERNET capability and hides again once it is back.
        assertTrue(Shell.shown(f.getView().findViewById(R.id.tvInternetConnectionExplorer)));
        online(true);
        host.run(300);
        assertFalse(Shell.shown(f.getView().findViewById(R.id.tvInternetConnectionExplorer)));
    }

    private static String get(String path) throws Exception {
        // Only the loopback address is used, and the short timeouts make a dead server fail
        // quickly.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8081" + path).openConnection();
        c.setConnectTimeout(2000);
        c.setReadTimeout(5000);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    @Test
    public void streamServerStartsAndStopsOnPort8081() throws Exception {
        OpticalDrive drive = StartApp.newDrive();
        drive.insert(dataDisc());
        ContainerActivity a = Shell.start(host, drive);
        assertNotNull("the stream service is bound at start", a.serverService);
        assertTrue(host.runUntil(20000, () -> Shell.find(a, ExplorerDeviceStorageFragment.class) != null));
        AbsListView list = Shell.find(a, ExplorerDeviceStorageFragment.class).getView().findViewById(R.id.adapterViewExplorerDevice);
        // The optical drive's row is found by its label string, so the test does not depend on row
        // order.
        int disc = devices(Shell.find(a, ExplorerDeviceStorageFragment.class)).indexOf(a.getString(R.string.optical_disc_drive));
        list.performItemClick(list.getAdapter().getView(disc, null, list), disc, disc);
        // The disc's files are served only after its root node is read into the session.
        assertTrue("the disc is read into the session", host.runUntil(20000, () -> a.getDiscSession().rootNode != null));
        a.setCloudSessionEnabled(true);
        // Served path: /UDLink, then the volume label, then the file name.
        assertEquals("hello from the disc", get("/UDLink/SHELL/hello.txt"));
        a.setServiceEnabled(true);
        // After setServiceEnabled(true), a refused connection means nothing listens on 8081; any
        // other result fails the test.
        try {
            get("/UDLink/SHELL/hello.txt");
            fail("the server still answers");
        } catch (ConnectException stopped) {
            // nothing listens on 8081 any more
        }
    }
}
