/*
 * Stand-in for the part of Android that runs an app, under Robolectric: not app code. It starts the
 * launcher activity from the manifest, then keeps the app going as the system would: it runs the main
 * looper in step with real time (the app's own threads sleep in real time), starts the activities and
 * services the app asks for, hands activity results back, binds the app's services, and loads the app's
 * native libraries (Robolectric makes System.loadLibrary a no-op).
 */
package standin.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<ActivityController<? extends Activity>, Object[]> waitingResult = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** Loads the app's JNI libraries from the folder the build names (system property udlink.native). */
    public static void loadNativeLibraries() {
        String dir = System.getProperty("udlink.native");
        // On java.library.path the app loads them itself (System.loadLibrary), into the sandbox that uses them.
        if (dir != null && System.getProperty("java.library.path", "").contains(dir)) return;
        File[] libs = dir == null ? null : new File(dir).listFiles((d, n) -> n.endsWith(".so"));
        if (libs != null) for (File lib : libs) {
            try {
                System.load(lib.getAbsolutePath());
            } catch (UnsatisfiedLinkError loadedInAnotherSandbox) {
                // a library file binds to one class loader, and each Robolectric sandbox has its own: load a copy
                try {
                    File copy = File.createTempFile(lib.getName(), ".so");
                    copy.deleteOnExit();
                    java.nio.file.Files.copy(lib.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    System.load(copy.getAbsolutePath());
                } catch (IOException e) {
                    throw loadedInAnotherSandbox;
                }
            }
        }
    }

    public Application app() { return app; }

    /** The device's shared storage (/sdcard): the folder given, or a new empty one. */
    public File mountStorage(String folder) throws IOException {
        java.nio.file.Path p = folder == null || folder.isEmpty()
                ? java.nio.file.Files.createTempDirectory("sdcard") : new File(folder).getAbsoluteFile().toPath();
        java.nio.file.Files.createDirectories(p);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(p);
        org.robolectric.shadows.ShadowEnvironment.addExternalDir(p.toString());
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        addVolume("emulated", p.toFile(), "Internal shared storage", true, false);
        return p.toFile();
    }

    /** Puts a storage volume in the system's list (primary storage, or an SD card or USB stick). */
    public android.os.storage.StorageVolume addVolume(String id, File path, String description, boolean primary, boolean removable) {
        android.os.storage.StorageVolume v = new android.os.storage.StorageVolume.Builder(id, path, description,
                android.os.Process.myUserHandle(), android.os.Environment.MEDIA_MOUNTED)
                .setPrimary(primary).setRemovable(removable).setEmulated(primary).build();
        org.robolectric.shadows.ShadowStatFs.registerStats(path, (int) (path.getTotalSpace() / 4096),   // its space, as StatFs reads it
                (int) (path.getFreeSpace() / 4096), (int) (path.getUsableSpace() / 4096));
        shadowOf((android.os.storage.StorageManager) app.getSystemService(android.content.Context.STORAGE_SERVICE)).addStorageVolume(v);
        return v;
    }

    /** The tree Uri of a volume's document tree (the folder given), as the system's folder picker hands it back. */
    public android.net.Uri documentTree(String volume, File folder) {
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = LocalDocuments.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        org.robolectric.Robolectric.buildContentProvider(LocalDocuments.class).create(info);
        LocalDocuments.volumes.put(volume, folder);
        return android.provider.DocumentsContract.buildTreeDocumentUri(LocalDocuments.AUTHORITY, volume + ":");
    }

    /** The system's folder picker: the volume root it opened at (EXTRA_INITIAL_URI), granted to the app. */
    private Intent pickTree(Intent request) {
        android.net.Uri initial = request.getParcelableExtra(android.provider.DocumentsContract.EXTRA_INITIAL_URI);
        String volume = initial == null ? "" : android.provider.DocumentsContract.getDocumentId(initial).replace(":", "");
        for (android.os.storage.StorageVolume v : ((android.os.storage.StorageManager) app.getSystemService(android.content.Context.STORAGE_SERVICE)).getStorageVolumes())
            if (v.getDirectory() != null && v.getDirectory().getName().equals(volume))
                return new Intent().setData(documentTree(volume, v.getDirectory())).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        return null;
    }

    /** The state of a device whose user let the app at its files: storage permissions and all-files access. */
    public void grantStorage() {
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.app.AppOpsManager ops = (android.app.AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
    }

    /** The device's battery charge: the sticky ACTION_BATTERY_CHANGED broadcast the system keeps. */
    public void battery(int percent) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, percent).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
    }

    /** The device on a network with internet access, as ConnectivityManager reports it. */
    public void networkUp() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Creates the app's services and makes them bindable, as the system does once asked. */
    public void registerServices() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        if (info.services == null) return;
        for (ServiceInfo s : info.services) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(s.name);
            Intent intent = new Intent(app, cls);
            ServiceController<? extends Service> c = Robolectric.buildService(cls, intent).create();
            services.put(s.name, c);
            android.os.IBinder binder;
            try {
                binder = c.get().onBind(intent);
            } catch (RuntimeException | Error notBindable) {
                continue;                       // a started service only
            }
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
        }
    }

    /**
     * Boots the app as StartApp does: shared storage (folder, or a new one), storage granted, the drive on USB
     * (or, with socket, the ChromeOS feature on and the bridge connected once the app listens), services ready,
     * the launcher started. Returns the bridge, or null on USB.
     */
    public standin.drive.SocketBridge boot(standin.drive.OpticalDrive drive, boolean socket, String storage) throws Exception {
        loadNativeLibraries();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);   // as Android: an unbind calls no onServiceDisconnected
        standin.media.MediaDecoder.install();   // the device's decoders for MediaPlayer
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);   // frames as the clock moves (in step with real time), not a clock pushed on by each frame asked for
        standin.media.MediaIndex.install();     // the device's media index (MediaStore)
        mountStorage(storage);
        grantStorage();
        standin.google.PlayServices.install(app);
        if (socket)
            shadowOf(app.getPackageManager()).setSystemFeature("org.chromium.arc.device_management", true);
        else if (drive != null)
            usbDevice = standin.drive.ShadowUsbDrive.attach(app, drive, StartApp.VENDOR_ID, StartApp.PRODUCT_ID);
        registerServices();
        launch();
        // The app listens only after its splash (and onboarding): the bridge connects once it does.
        return socket ? standin.drive.SocketBridge.connectWhenListening(drive, 9001) : null;
    }

    /** The drive's USB device while it is attached. */
    public android.hardware.usb.UsbDevice usbDevice;

    /** Starts the launcher activity of the manifest. */
    public Activity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent).get();
    }

    private ActivityController<? extends Activity> start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        activities.add(c);
        return c;
    }

    /** The activity on top. */
    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** Lets the app run for the given real time, the main looper kept in step. */
    public void run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            dispatch();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until the condition holds or the time runs out; tells which. */
    public boolean runUntil(long millis, java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            run(20);
        }
        return true;
    }

    /** What the app asked other apps to open (a player, a viewer), in order. */
    public final List<Intent> otherApps = new java.util.concurrent.CopyOnWriteArrayList<>();

    private void dispatch() throws Exception {
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            ShadowActivity.IntentForResult r = shadowOf(c.get()).getNextStartedActivityForResult();
            // Robolectric lists every started activity here; a plain start (request code -1) is left to the loop below
            if (r != null && r.requestCode >= 0 && r.intent.getComponent() != null
                    && r.intent.getComponent().getPackageName().equals(app.getPackageName())) {
                shadowOf(app).getNextStartedActivity();
                c.pause();
                ActivityController<? extends Activity> started = start(r.intent);
                waitingResult.put(started, new Object[]{c, r.requestCode});
            } else if (r != null && r.requestCode >= 0 && standin.google.PlayServices.answer(r.intent) != null) {
                Object[] res = standin.google.PlayServices.answer(r.intent);   // Play services' sign-in answers the activity on top
                shadowOf(top()).receiveResult(r.intent, (Integer) res[0], (Intent) res[1]);
            }
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(next.getAction())) {
                shadowOf(top()).receiveResult(next, Activity.RESULT_OK, pickTree(next));   // the user picks the volume offered
                continue;
            }
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                standin.dropbox.DropboxServer.signInPage(app, next);   // the browser, on Dropbox's sign-in page
                otherApps.add(next);
                continue;                           // another app: the host has none
            }
            ActivityController<? extends Activity> existing = find(next.getComponent().getClassName());
            if (existing != null) existing.newIntent(next);
            else if (activities.isEmpty()) start(next);
            else {                                  // the one below pauses, and resumes once this one finishes
                ActivityController<? extends Activity> below = activities.get(activities.size() - 1);
                below.pause();
                waitingResult.put(start(next), new Object[]{below, null});
            }
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            if (!c.get().isFinishing()) continue;
            activities.remove(c);
            Object[] w = waitingResult.remove(c);
            ShadowActivity finished = shadowOf(c.get());
            c.pause().stop().destroy();
            if (w != null) {
                @SuppressWarnings("unchecked")
                ActivityController<? extends Activity> requester = (ActivityController<? extends Activity>) w[0];
                if (w[1] != null) shadowOf(requester.get()).receiveResult(c.getIntent(), finished.getResultCode(), finished.getResultIntent());
                requester.resume();
            }
        }
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> s = service.getComponent() == null ? null
                    : services.get(service.getComponent().getClassName());
            if (s != null) s.withIntent(service).startCommand(0, 1);
        }
    }

    private ActivityController<? extends Activity> find(String className) {
        for (ActivityController<? extends Activity> c : activities)
            if (c.get().getClass().getName().equals(className)) return c;
        return null;
    }

    /** Draws what the top activity shows into a PNG file. */
    public File screenshot(File file) throws IOException {
        View root = top().getWindow().getDecorView().getRootView();
        int w = root.getWidth() > 0 ? root.getWidth() : 1080, h = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
