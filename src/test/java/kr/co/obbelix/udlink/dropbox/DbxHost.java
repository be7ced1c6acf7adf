package kr.co.obbelix.udlink.dropbox;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import standin.dropbox.DropboxServer;
import standin.host.Host;
import standin.host.StartApp;

/** An Amazon device with the app pointed at the Dropbox stand-in (a folder on this machine), and the user's moves. */
class DbxHost implements AutoCloseable {
    final Host host = new Host();
    final File sdcard, cloud;
    final DropboxServer server;

    DbxHost() throws Exception {
        for (Class<?> c : new Class<?>[]{kr.co.obbelix.udlink.usb.UsbPermissionHelper.class, kr.co.obbelix.udlink.lookup.AlbumDatabase.class,
                kr.co.obbelix.udlink.lookup.LookupSelector.class, DbxUserClient.class, DbxClientProvider.class})
            org.robolectric.util.ReflectionHelpers.setStaticField(c, c.getSimpleName().startsWith("Dbx") ? "client" : "instance", null);   // a new process
        sdcard = Files.createTempDirectory("sdcard").toFile();
        cloud = Files.createTempDirectory("dropbox").toFile();
        server = new DropboxServer(cloud);
        PreferenceManager.getDefaultSharedPreferences(host.app()).edit().putString("dropbox_host", server.host()).commit();
        host.app().getSharedPreferences("PREFERENCES_FILE", Context.MODE_PRIVATE).edit().putBoolean("ONBOARD_DONE", true).commit();
    }

    /** The device where the user signed in with Dropbox in an earlier run: the credential and account id the app stored. */
    void signedIn() {
        DbxAuth.getPreferences().edit().putString("DROPBOX_CREDENTIAL", server.signedInBefore(kr.co.obbelix.udlink.util.Utils.getDropboxAppKey()))
                .putString("DROPBOX_USERID", server.accountId).commit();
    }

    /** Boots the app (past its splash) and opens the page of that navigation item (0: none). */
    ContainerActivity boot(int page) throws Exception {
        return boot(page, StartApp.newDrive());
    }

    ContainerActivity boot(int page, standin.drive.OpticalDrive drive) throws Exception {
        host.networkUp();
        // Robolectric hands a sticky broadcast over inside registerReceiver, before the activity has its pages (a
        // device posts it to the main looper): the connectivity broadcast is sent once the activity runs.
        host.app().removeStickyBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        host.boot(drive, false, sdcard.getPath());
        host.networkUp();
        host.run(7000);
        if (page != 0) open(page);
        return (ContainerActivity) host.top();
    }

    void open(int page) throws Exception {
        ((NavigationView) host.top().findViewById(R.id.navigationView)).getMenu().performIdentifierAction(page, 0);
        host.run(1500);
    }

    File put(String path, byte[] data) throws Exception {
        File f = new File(cloud, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /** A PNG picture w x h of one colour. */
    static byte[] png(int w, int h, int rgb) throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    <T extends Fragment> T fragment(Class<T> cls) {
        return find(((FragmentActivity) host.top()).getSupportFragmentManager(), cls);
    }

    private static <T extends Fragment> T find(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f) && f.isAdded()) return cls.cast(f);
            T t = f.isAdded() ? find(f.getChildFragmentManager(), cls) : null;
            if (t != null) return t;
        }
        return null;
    }

    Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    boolean waitFor(long ms, java.util.function.BooleanSupplier c) throws Exception {
        return host.runUntil(ms, c);
    }

    void click(View v) throws Exception {
        v.performClick();
        host.run(300);
    }

    static String text(View root, int id) {
        View v = root.findViewById(id);
        return v == null ? null : ((android.widget.TextView) v).getText().toString();
    }

    @Override
    public void close() throws Exception {
        if (host.top() != null) host.top().finish();          // its threads would outlive the test
        host.run(300);
        server.close();
    }
}
