/*
 * Boots the app through Host with an OpticalDrive attached over USB or over a SocketBridge. It
 * checks connection and saved drive ids, the disc poll that moves the activity between DiscMode
 * states and menu pages, ejecting from the app and the drive's button, and release and reconnect
 * on USB detach. The drive logs each command block it receives; sent and ejected scan that log
 * under the drive's lock, and tests clear it between phases so a check sees only later commands.
 * Discs are built per test: an ISO image from genisoimage, or audio from generated WAV files.
 */
package kr.co.obbelix.udlink.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.activity.container.DiscMode;
import kr.co.obbelix.udlink.dialog.BlankDiscDialog;
import kr.co.obbelix.udlink.dialog.ConnectingDialog;
import kr.co.obbelix.udlink.usb.UsbPermissionHelper;
import standin.drive.Disc;
import standin.drive.OpticalDrive;
import standin.drive.ShadowUsbDrive;
import standin.drive.SocketBridge;
import standin.host.Host;
import standin.host.StartApp;

/** The drive jobs from the app's start: connect (USB, socket), the disc poll, eject, USB detach. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbDrive.class)
public class DriveTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * The default drive; anUnknownDriveIsNotPolled builds one with other ids instead.
     */
    private final OpticalDrive drive = StartApp.newDrive();
    /**
     * Set only by the socket test and closed in closeApp.
     */
    private SocketBridge bridge;

    @Before
    public void freshProcess() throws Exception {
        // a new process: no USB helper left from an earlier test in this JVM; onboarding already done
        java.lang.reflect.Field f = UsbPermissionHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // commit writes synchronously, so the flag is stored before any test boots the app.
        app.getSharedPreferences("PREFERENCES_FILE", 0).edit().putBoolean("ONBOARD_DONE", true).commit();
    }

    @After
    public void closeApp() throws Exception {
        ContainerActivity a = activity();
        if (a != null) {
            a.finish();                                     // onDestroy ends the poll and closes the drive
            // Gives the looper time to run the activity's teardown before the drive is closed here
            // as well.
            host.run(1500);
            if (a.opticalDrive != null) a.opticalDrive.close();   // frees ports 9002-9004
        }
        if (bridge != null) bridge.close();
    }

    /**
     * Null before boot, which closeApp checks before finishing anything.
     */
    private ContainerActivity activity() { return (ContainerActivity) host.top(); }

    /** A data CD image (ISO9660 + Joliet) with one file. */
    static Disc iso() throws Exception {
        File dir = Files.createTempDirectory("iso").toFile(), out = new File(dir, "d.iso"), files = new File(dir, "files");
        files.mkdir();
        Files.write(new File(files, "readme.txt").toPath(), "hello".getBytes());
        // Needs genisoimage on the PATH; -J adds Joliet names, -r Rock Ridge, -V sets the volume
        // label, and inheritIO sends its errors to the test output.
        Process p = new ProcessBuilder("genisoimage", "-quiet", "-J", "-r", "-V", "TESTDISC", "-o", out.getPath(), files.getPath())
                .inheritIO().start();
        // A non-zero exit code fails the test before a broken image reaches the drive.
        assertEquals(0, p.waitFor());
        return new Disc.Image(out);
    }

    /** An audio CD from two WAV files (44.1 kHz, 16 bit, stereo). */
    static Disc audioCd() throws Exception {
        File dir = Files.createTempDirectory("wav").toFile();
        // Two tracks of 3 s and 2 s.
        return new Disc.Audio(Arrays.asList(wav(new File(dir, "1.wav"), 3), wav(new File(dir, "2.wav"), 2)));
    }

    static File wav(File f, int seconds) throws Exception {
        // Each frame holds two 16-bit samples, 4 bytes; for 3 s: 132300 frames, 529200 data bytes
        // and a 529244-byte buffer with the 44-byte header.
        int frames = 44100 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        // Standard WAV header: RIFF size 36 plus data (529236 for 3 s), fmt chunk of 16 bytes,
        // format 1 (PCM), 2 channels, 44100 Hz, byte rate 176400, block align 4, 16 bits, then the
        // data chunk size.
        b.put("RIFF".getBytes()).putInt(36 + frames * 4).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 2).putInt(44100).putInt(44100 * 4).putShort((short) 4).putShort((short) 16)
                .put("data".getBytes()).putInt(frames * 4);
        for (int i = 0; i < frames; i++) {
            // A sine of amplitude 8000 stays inside the short range; the same sample goes to both
            // channels.
            short s = (short) (8000 * Math.sin(i * 0.05));
            b.putShort(s).putShort(s);
        }
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(b.array()); }
        return f;
    }

    /** Whether a visible view of the top activity shows the text. */
    private boolean shows(String text) { return shows(activity().getWindow().getDecorView(), text); }

    private static boolean shows(View v, String text) {
        // A hidden view hides its whole subtree, so the search stops there; only each view's own
        // visibility flag is checked.
        if (v.getVisibility() != View.VISIBLE) return false;
        // contentEquals compares the text as a CharSequence, so styled text also matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static boolean showing(Class<? extends Dialog> type) {
        // getShownDialogs also lists dialogs already dismissed, hence the isShowing check.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (type.isInstance(d) && d.isShowing()) return true;
        return false;
    }

    private boolean sent(int opcode) {
        // Locks the drive, as ejected does, while walking a log that keeps growing as the app
        // sends commands.
        synchronized (drive) {
            // Masking with 0xFF turns the signed byte into 0–255, so opcodes above 0x7F also
            // compare correctly.
            for (byte[] cdb : drive.log) if ((cdb[0] & 0xFF) == opcode) return true;
        }
        return false;
    }

    /** The explorer's storage list names the drive while a data disc is loaded. */
    private boolean explorerShowsDisc() {
        // True only when the app is in EXPLORER mode, the disc reader has a root node, and a
        // visible view shows the drive's name.
        return activity().getDiscState() == DiscMode.EXPLORER && activity().discReader.rootNode != null
                && shows(app.getString(R.string.optical_disc_drive));
    }

    private boolean ejected() {
        synchronized (drive) {
            // Returns on the first matching entry and is true only if the drive is empty by then;
            // clearing the log between phases keeps an older eject from matching.
            for (byte[] cdb : drive.log) if (cdb[0] == 0x1B && (cdb[4] & 3) == 2) return drive.disc() == null;
        }
        return false;
    }

    @Test
    public void connectsOverUsbOnceTheDriveIsPluggedInAndSavesItsIds() throws Exception {
        // Boots with no drive attached, not over a socket, and with the default storage path.
        host.boot(null, false, null);
        assertTrue("waits for a drive", host.runUntil(10000, () -> showing(ConnectingDialog.class)));

        drive.insert(iso());
        // The attached device is kept in host.usbDevice, as boot does for its own drive.
        host.usbDevice = ShadowUsbDrive.attach(app, drive, StartApp.VENDOR_ID, StartApp.PRODUCT_ID);
        assertTrue(host.runUntil(15000, this::explorerShowsDisc));
        assertFalse(showing(ConnectingDialog.class));
        SharedPreferences ids = app.getSharedPreferences("drive", 0);
        // The ids saved are the ones this drive reports.
        assertEquals("HL-DT-ST", ids.getString("vendorID", null));
        assertEquals("GP0STAND", ids.getString("productID", null));
    }

    @Test
    public void anUnknownDriveIsNotPolled() throws Exception {
        OpticalDrive other = new OpticalDrive("ACME", "CDROM XYZ-1", "1.00");
        other.insert(iso());
        host.boot(other, false, null);
        // After 9 s of looper time, the unknown drive's ids are still saved, but none of its
        // logged commands may be TEST UNIT READY (opcode 0x00).
        host.run(9000);
        assertEquals("ACME", app.getSharedPreferences("drive", 0).getString("vendorID", null));
        for (byte[] cdb : other.log) assertTrue("no TEST UNIT READY", cdb[0] != 0x00);
    }

    @Test
    public void connectsOverTheChromeOsSocketAndPlaysAnAudioCd() throws Exception {
        drive.insert(audioCd());
        // The true flag boots over the socket; boot returns the bridge, kept so closeApp can close
        // it.
        bridge = host.boot(drive, true, null);
        // An audio CD puts the activity in AUDIO_PLAY on menu index 2.
        assertTrue(host.runUntil(15000, () -> activity().getDiscState() == DiscMode.AUDIO_PLAY
                && activity().getSelectedMenuIndex() == 2));
        assertTrue("TOC read through the bridge", sent(0x43));
        assertFalse(showing(ConnectingDialog.class));
    }

    @Test
    public void thePollFollowsTheDiscInTheDrive() throws Exception {
        // An empty drive at boot must leave the activity in NODISC.
        host.boot(drive, false, null);
        host.run(7000);
        assertEquals(DiscMode.NODISC, activity().getDiscState());

        drive.insert(iso(), 4000);                          // a disc that takes 4 s to spin up
        // While the disc spins up, the poll shows BlankDiscDialog.
        assertTrue("loading", host.runUntil(8000, () -> showing(BlankDiscDialog.class)));
        assertTrue(host.runUntil(15000, this::explorerShowsDisc));

        drive.eject();                                      // taken out: no disc
        assertTrue(host.runUntil(8000, () -> activity().getDiscState() == DiscMode.NODISC));

        // A blank CD-R switches to BURNER on menu index 3.
        drive.insert(new Disc.Recordable(Disc.PROFILE_CD_R));
        assertTrue("burner", host.runUntil(15000, () -> activity().getDiscState() == DiscMode.BURNER
                && activity().getSelectedMenuIndex() == 3));
        drive.pressEjectButton();                           // a loaded disc comes out through the app
        assertTrue(host.runUntil(5000, this::ejected));

        drive.insert(audioCd());
        assertTrue("CD player", host.runUntil(15000, () -> activity().getDiscState() == DiscMode.AUDIO_PLAY
                && activity().getSelectedMenuIndex() == 2));
        // Cleared so the next ejected check cannot match the eject from the burner phase.
        drive.log.clear();
        drive.pressEjectButton();
        assertTrue(host.runUntil(5000, this::ejected));

        drive.log.clear();
        // 32 zeroed 2048-byte sectors carrying a BD-ROM profile.
        drive.insert(new Disc.Image(new byte[2048 * 32], Disc.PROFILE_BD_ROM));   // a disc this drive cannot read
        // No button is pressed here; the app must put this disc out by itself.
        assertTrue("wrong disc put out", host.runUntil(15000, this::ejected));
    }

    @Test
    public void ejectsFromTheAppAndFromTheDriveButton() throws Exception {
        drive.insert(iso());
        host.boot(drive, false, null);
        assertTrue(host.runUntil(20000, this::explorerShowsDisc));
        activity().findViewById(R.id.btnDiscEject).performClick();
        assertTrue(host.runUntil(5000, this::ejected));

        drive.log.clear();
        drive.insert(iso());
        assertTrue(host.runUntil(15000, this::explorerShowsDisc));
        // on the settings page the app asks first, and No keeps the disc in
        android.view.Menu menu = ((com.google.android.material.navigation.NavigationView) activity().findViewById(R.id.navigationView)).getMenu();
        host.run(3000);                                 // the app has turned to the explorer for the disc
        menu.performIdentifierAction(R.id.navigation_item_setting, 0);
        host.run(1000);
        // Index 5 is the settings page the menu action opened.
        assertEquals(5, activity().getSelectedMenuIndex());
        drive.pressEjectButton();
        // On the settings page the button opens EjectDialog instead of ejecting at once.
        assertTrue(host.runUntil(5000, () -> ShadowDialog.getLatestDialog() instanceof ContainerActivity.EjectDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        host.run(2000);
        assertTrue("asked first", drive.disc() != null);
        // Answering No must keep the disc in the drive.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
        host.run(2000);
        assertTrue("No keeps the disc in", drive.disc() != null);
        // Back on the explorer, the button ejects without asking.
        menu.performIdentifierAction(R.id.navigation_item_explorer, 0);
        host.run(1000);
        drive.pressEjectButton();
        assertTrue(host.runUntil(5000, this::ejected));
        assertTrue(host.runUntil(5000, () -> activity().getDiscState() == DiscMode.NODISC));
    }

    @Test
    public void letsGoOfADetachedDriveAndTakesItBack() throws Exception {
        drive.insert(iso());
        host.boot(drive, false, null);
        assertTrue(host.runUntil(20000, this::explorerShowsDisc));

        // Detaches the device that boot attached.
        ShadowUsbDrive.detach(app, host.usbDevice);
        host.run(3000);
        // The activity drops its reference to the detached drive.
        assertNull(activity().opticalDrive);
        drive.log.clear();
        host.run(2000);
        // With the log cleared and 2 s more run, no command may reach the drive.
        assertEquals("no commands to a detached drive", 0, drive.log.size());
        assertEquals(DiscMode.NODISC, activity().getDiscState());

        UsbDevice again = ShadowUsbDrive.attach(app, drive, StartApp.VENDOR_ID, StartApp.PRODUCT_ID);
        // attach returns a new device; the null check short-circuits before waiting for the
        // explorer.
        assertTrue(again != null && host.runUntil(20000, this::explorerShowsDisc));
    }
}
