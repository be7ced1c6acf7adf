/*
 * Stands in for the bosphere FileLogger library (com.bosphere.filelogger), which no registry serves.
 * Written from the calls HLDS makes: only those members are here.
 */
package com.bosphere.filelogger;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Static logger: each line goes to logcat and, when the config asks for it, is appended to a
 * per-day file ("yyyy-MM-dd.log") in the config's folder. After each write the oldest files are
 * deleted until the folder's total size is under maxTotalSize.
 */
public final class FL {

    /** Levels, lowest first: verbose, debug. */
    public static final int LEVEL_V = 0;
    public static final int LEVEL_D = 1;

    private static FLConfig config;
    private static volatile boolean enabled = false;

    private FL() {
    }

    public static synchronized void init(FLConfig flConfig) {
        config = flConfig;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    /** Debug line; fmt is a String.format pattern, used as is when args is empty. */
    public static void d(String tag, String fmt, Object... args) {
        log(LEVEL_D, "D", tag, fmt, args);
    }

    private static void log(int level, String levelName, String tag, String fmt, Object... args) {
        FLConfig cfg = config;
        if (!enabled || cfg == null || level < cfg.minLevel)
            return;

        String msg = (args == null || args.length == 0) ? String.valueOf(fmt) : String.format(Locale.US, fmt, args);
        Log.d(tag, msg);

        if (cfg.logToFile && cfg.dir != null)
            writeLine(cfg, levelName + "/" + tag + ": " + msg);
    }

    private static synchronized void writeLine(FLConfig cfg, String line) {
        File dir = cfg.dir;
        if (!dir.exists())
            dir.mkdirs();

        Date now = new Date();
        File file = new File(dir, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".log");
        try (Writer w = new FileWriter(file, true)) {
            w.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now));
            w.write(' ');
            w.write(line);
            w.write('\n');
        } catch (IOException e) {
            Log.w("FL", "cannot write " + file, e);
            return;
        }

        if (cfg.retentionPolicy == FLConfig.RETENTION_POLICY_TOTAL_SIZE)
            trimToSize(dir, cfg.maxTotalSize);
    }

    /** Deletes the oldest files of dir until the total size is at most maxTotalSize. */
    private static void trimToSize(File dir, long maxTotalSize) {
        File[] files = dir.listFiles();
        if (files == null)
            return;

        long total = 0;
        for (File f : files)
            total += f.length();

        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byTime = Long.compare(a.lastModified(), b.lastModified());
                return byTime != 0 ? byTime : a.getName().compareTo(b.getName());
            }
        });

        for (int i = 0; i < files.length && total > maxTotalSize; i++) {
            long len = files[i].length();
            if (files[i].delete())
                total -= len;
        }
    }
}
