package kr.co.obbelix.udlink.backup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import kr.co.obbelix.udlink.R;
import standin.drive.Disc;
import standin.drive.OpticalDrive;
import standin.host.Host;
import standin.host.StartApp;

/** The app booted on the host with the stand-in drive, and the few moves a user makes on the backup page. */
class BackupHost {
    final Host host = new Host();
    final OpticalDrive drive = StartApp.newDrive();
    final File sdcard;

    BackupHost() throws Exception {
        sdcard = Files.createTempDirectory("sdcard").toFile();
    }

    /** Boots the app (onboarding done once before) with the disc in the drive, and opens the backup page. */
    Activity boot(Disc disc) throws Exception {
        host.app().getSharedPreferences("PREFERENCES_FILE", Context.MODE_PRIVATE).edit()
                .putBoolean("ONBOARD_DONE", true).commit();
        if (disc != null) drive.insert(disc);
        host.boot(drive, false, sdcard.getPath());
        host.run(7000);
        kr.co.obbelix.udlink.activity.container.ContainerActivity a = (kr.co.obbelix.udlink.activity.container.ContainerActivity) host.top();
        if (disc != null && !host.runUntil(30000, () -> a.discLoaded)) throw new AssertionError("disc not loaded");
        NavigationView nav = host.top().findViewById(R.id.navigationView);
        nav.getMenu().performIdentifierAction(R.id.navigation_item_data_backup, 0);
        host.run(500);
        return host.top();
    }

    File file(String path, int size) throws Exception {
        File f = new File(sdcard, path);
        f.getParentFile().mkdirs();
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 31 + path.length());
        Files.write(f.toPath(), b);
        return f;
    }

    /** The first fragment of that class anywhere in the activity. */
    <T extends Fragment> T fragment(Class<T> cls) {
        return find(((FragmentActivity) host.top()).getSupportFragmentManager(), cls);
    }

    private static <T extends Fragment> T find(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
            T t = find(f.getChildFragmentManager(), cls);
            if (t != null) return t;
        }
        return null;
    }

    /** The dialog on top, if it is of that class and showing. */
    <T extends Dialog> T dialog(Class<T> cls) {
        Dialog d = ShadowDialog.getLatestDialog();
        return cls.isInstance(d) && d.isShowing() ? cls.cast(d) : null;
    }

    boolean waitFor(long ms, java.util.function.BooleanSupplier c) throws Exception {
        return host.runUntil(ms, c);
    }

    /** The battery the device reports (percent). */
    void battery(int percent) {
        android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED);
        i.putExtra(android.os.BatteryManager.EXTRA_LEVEL, percent);
        i.putExtra(android.os.BatteryManager.EXTRA_SCALE, 100);
        host.app().sendStickyBroadcast(i);
    }

    /** Closes what the app showed on its own at boot (the loading/insert-disc messages). */
    void dismissAll() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
    }

    /** Start -> source dialog (the radio button given) -> target dialog (the radio button given, or the default). */
    kr.co.obbelix.udlink.backup3.BackupFragment choose(int source, int target) throws Exception {
        kr.co.obbelix.udlink.backup3.BackupFragment bf = fragment(kr.co.obbelix.udlink.backup3.BackupFragment.class);
        dismissAll();
        click(bf.getView().findViewById(R.id.btnBackupSelectStart));
        Dialog src = dialog(kr.co.obbelix.udlink.backup.dialog.BackupSourceDialog.class);
        click(src.findViewById(source));
        click(src.findViewById(R.id.btnBackupSourceSelect));
        Dialog tgt = dialog(kr.co.obbelix.udlink.backup.dialog.BackupTargetDialog.class);
        if (target != 0) click(tgt.findViewById(target));
        click(tgt.findViewById(R.id.btnBackupTargetSelect));
        host.run(1000);
        return bf;
    }

    /** Taps (or long-taps, to mark) the row of that name in a FileSelectFragment list. */
    void tap(android.widget.AbsListView list, String name, boolean mark) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            kr.co.obbelix.udlink.media.BrowseEntry e = (kr.co.obbelix.udlink.media.BrowseEntry) list.getAdapter().getItem(i);
            if (!e.name.equals(name)) continue;
            if (mark) list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
            else list.performItemClick(null, i, i);
            host.run(300);
            return;
        }
        throw new AssertionError("no row " + name);
    }

    static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }

    void click(View v) throws Exception {
        v.performClick();
        host.run(300);
    }
}
