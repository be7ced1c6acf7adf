/*
 * Application subclass that stores the application context in a static field during onCreate, so
 * its static helpers can resolve colors, strings and package features from anywhere. On API 26 and
 * up, onCreate also registers a low-importance notification channel whose id is the package name
 * and whose name is the app label. File logging is switched by setLogToFile, whose state lives
 * both in the logToFile field, which gates logDebug, and in the LOG2FILE preference read back at
 * startup. The helpers need onCreate to have run first.
 */
package kr.co.obbelix.udlink;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import androidx.multidex.MultiDexApplication;

import com.bosphere.filelogger.FL;
import com.bosphere.filelogger.FLConfig;

import java.io.File;

import kr.co.obbelix.udlink.util.FileUtils;

public class HLDS extends MultiDexApplication {


    /**
     * Gates logDebug and is mirrored in the LOG2FILE preference, so the setting survives restarts.
     */
    private static boolean logToFile;

    private static Context appContext;
    
    /**
     * Set only on API 26 and up, where it doubles as the notification channel id; on older
     * versions it stays null.
     */
    public static String packageName;

    /**
     * Any exception while resolving the color is printed, and 0 is returned instead.
     */
    public static int getColorById(int id) {

        int color = 0;

        try {
            color = androidx.core.content.ContextCompat.getColor(appContext, id);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        return color;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getStringById(int resourceId) {
        return appContext.getResources().getString(resourceId);
    }

    public static void onError(Exception ex) {
    }

    public static void onActivityError(String message, Activity activity) {
    }

    public interface LogListener {
        void onEvent();
    }


    public static LogListener logListener;

    public static void onLogsFlushed() {
    }

    /**
     * Marks in the log that the drive/disc state was reset (no device, unsupported drive, a new
     * USB attach, or a wrong/absent disc).
     */
    public static void resetState() {
        logDebug("HLDS", "drive state reset");
    }

    /** Marks in the log that the screen turned on (reported on ARC devices only). */
    public static void onScreenOn() {
        logDebug("HLDS", "screen on");
    }

    /** Prints the exception and writes its stack trace to the file log. */
    public static void logException(Exception e) {
        e.printStackTrace();
        logDebug("HLDS", android.util.Log.getStackTraceString(e));
    }

    /**
     * Messages are dropped unless file logging is on; the empty array passes no format arguments.
     */
    public static void logDebug(String tag, String message) {
        if (logToFile) {
            FL.d(tag, message, new Object[0]);
        }
    }

     public static void setLogListener(LogListener listener) {
        logListener = listener;
    }


    /**
     * Enabling sets the logger to verbose level, writing into getLogDirectory and trimming old
     * files once their total passes 1024 * 1024 = 1,048,576 bytes. Disabling turns logging off and
     * deletes the whole log directory. Either way the choice is then stored in the field and in
     * the LOG2FILE preference.
     */
    public static void setLogToFile(boolean enable) {
        if (enable) {
            FLConfig.Builder logLibConfig = new FLConfig.Builder(appContext);
            logLibConfig.minLevel(FL.LEVEL_V);
            logLibConfig.logToFile(true);
            logLibConfig.dir(getLogDirectory());
            logLibConfig.retentionPolicy(FLConfig.RETENTION_POLICY_TOTAL_SIZE);
            logLibConfig.maxTotalSize(1024 * 1024L); // 1MB

            FL.init(logLibConfig.build());
            FL.setEnabled(true);
        }
        else {
            FL.setEnabled(false);

            FileUtils.deleteRecursively(getLogDirectory());
        }

        logToFile = enable;

        SharedPreferences pref = appContext.getSharedPreferences("PREFERENCES_FILE", Context.MODE_PRIVATE);
        pref.edit().putBoolean("LOG2FILE", enable).apply();
    }

    public static File getLogDirectory() {
        // The path is the external storage root followed by the default_directory string, with a
        // FileLogger subfolder that is created when missing.
        String logPath = Environment.getExternalStorageDirectory() + appContext.getString(R.string.default_directory);
        File logDirectory = new File(logPath, "FileLogger"); // Default Log Path
        if(!logDirectory.exists()) {
            logDirectory.mkdirs();
        }

        return logDirectory;
    }


    

    public static boolean isArcDevice() {
        return appContext.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    public static void restartApp() {
        // Builds a fresh task for the launcher activity and starts it, and only then ends the
        // process with status 0, so the app comes back up in a new process.
        Intent intent = android.content.Intent.makeRestartActivityTask(appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName()).getComponent());
        appContext.startActivity(intent);
        Runtime.getRuntime().exit(0);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            packageName = getPackageName();
            final String channelName = getApplicationInfo().loadLabel(getPackageManager()).toString();


            NotificationChannel mChannel = new NotificationChannel(packageName, channelName, NotificationManager.IMPORTANCE_LOW);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);

        }


        // 기본 File Logger 설정
        SharedPreferences pref = appContext.getSharedPreferences("PREFERENCES_FILE", Context.MODE_PRIVATE);
        logToFile = pref.getBoolean("LOG2FILE", false);

        // Reapplies the stored setting on every start; when it is off, this also deletes any
        // leftover log directory.
        HLDS.setLogToFile(logToFile);
    }
}
