/*
 * The start command (README): boots the app under Robolectric, its host here, from its manifest, with
 * the stand-in drive on USB or on the ChromeOS socket bridge and the disc given, lets it run, writes a
 * PNG of the screen it shows and prints where. Not app code, and not a test: surefire runs it only when
 * asked (-Dtest=StartApp). System properties:
 *   disc       an image file (ISO9660/UDF), a folder of WAV files (an audio CD), blank-cd-r, blank-cd-rw,
 *              blank-dvd-r, blank-dvd+r, blank-dvd+rw, or empty for no disc
 *   transport  usb (default) or socket
 *   seconds    how long the app runs (default 15)
 *   swap, swap.after  a second disc (same forms) put in after that many seconds
 *   out        the PNG file (default target/start/screen.png)
 *   sdcard     the folder that stands for the device's shared storage (default: a new empty one)
 *   onboarded  true: the app has been through its onboarding once (it goes straight to the drive)
 */
package standin.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.drive.Disc;
import standin.drive.OpticalDrive;
import standin.drive.ShadowUsbDrive;
import standin.drive.SocketBridge;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbDrive.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /** A drive the app knows: USB ids from its table, INQUIRY names from its list of supported drives. */
    public static final int VENDOR_ID = 0x0E8D, PRODUCT_ID = 0x1887;

    public static OpticalDrive newDrive() {
        return new OpticalDrive(System.getProperty("drive.vendor", "HL-DT-ST"),
                System.getProperty("drive.product", "DVDRAM GP0STAND"), "1.00");
    }

    /** A disc from its description (see the class comment), or null for none. */
    public static Disc disc(String spec) throws Exception {
        if (spec == null || spec.isEmpty()) return null;
        switch (spec) {
            case "blank-cd-r": return new Disc.Recordable(Disc.PROFILE_CD_R);
            case "blank-cd-rw": return new Disc.Recordable(Disc.PROFILE_CD_RW);
            case "blank-dvd-r": return new Disc.Recordable(Disc.PROFILE_DVD_R);
            case "blank-dvd+r": return new Disc.Recordable(Disc.PROFILE_DVD_PLUS_R);
            case "blank-dvd+rw": return new Disc.Recordable(Disc.PROFILE_DVD_PLUS_RW);
        }
        File f = new File(spec);
        if (f.isDirectory()) {
            File[] wavs = f.listFiles((d, n) -> n.toLowerCase().endsWith(".wav"));
            Arrays.sort(wavs);
            List<File> tracks = new ArrayList<>(Arrays.asList(wavs));
            return new Disc.Audio(tracks);
        }
        return new Disc.Image(f);
    }

    @Test
    public void start() throws Exception {
        Host host = new Host();
        if (Boolean.getBoolean("onboarded"))
            host.app().getSharedPreferences("PREFERENCES_FILE", 0).edit().putBoolean("ONBOARD_DONE", true).commit();
        OpticalDrive drive = newDrive();
        Disc first = disc(System.getProperty("disc"));
        if (first != null) drive.insert(first);
        SocketBridge bridge = host.boot(drive, "socket".equals(System.getProperty("transport")), System.getProperty("sdcard"));

        long seconds = Long.getLong("seconds", 15);
        String swap = System.getProperty("swap");
        if (swap != null && !swap.isEmpty()) {
            long after = Math.min(seconds, Long.getLong("swap.after", seconds / 2));
            host.run(after * 1000);
            drive.pressEjectButton();       // the user presses the drive's button: the app ejects a loaded disc
            host.runUntil(5000, () -> drive.disc() == null);
            drive.eject();
            drive.insert(disc(swap));
            seconds -= after;
        }
        host.run(seconds * 1000);

        File png = host.screenshot(new File(System.getProperty("out", "target/start/screen.png")).getAbsoluteFile());
        System.out.println("Screen: " + png);
        if (bridge != null) bridge.close();
    }
}
