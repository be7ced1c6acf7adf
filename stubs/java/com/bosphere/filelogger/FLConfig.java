/*
 * Stands in for the bosphere FileLogger library (com.bosphere.filelogger), which no registry serves.
 * Written from the calls HLDS makes: only those members are here.
 */
package com.bosphere.filelogger;

import android.content.Context;

import java.io.File;

/**
 * Settings of FL: the lowest level written, whether lines go to files, the folder, and the limit
 * on the folder's total size.
 */
public class FLConfig {

    /** Retention policy that keeps the total size of the log files under maxTotalSize. */
    public static final int RETENTION_POLICY_TOTAL_SIZE = 2;

    final Context context;
    final int minLevel;
    final boolean logToFile;
    final File dir;
    final int retentionPolicy;
    final long maxTotalSize;

    private FLConfig(Builder b) {
        context = b.context;
        minLevel = b.minLevel;
        logToFile = b.logToFile;
        dir = b.dir;
        retentionPolicy = b.retentionPolicy;
        maxTotalSize = b.maxTotalSize;
    }

    public static class Builder {
        private final Context context;
        private int minLevel = FL.LEVEL_V;
        private boolean logToFile = false;
        private File dir;
        private int retentionPolicy = RETENTION_POLICY_TOTAL_SIZE;
        private long maxTotalSize = 1024 * 1024L;

        public Builder(Context context) {
            this.context = context;
        }

        /** Lines below this level (FL.LEVEL_V or FL.LEVEL_D) are dropped. */
        public Builder minLevel(int level) {
            minLevel = level;
            return this;
        }

        public Builder logToFile(boolean enable) {
            logToFile = enable;
            return this;
        }

        /** Folder the log files are written to; it is created when missing. */
        public Builder dir(File folder) {
            dir = folder;
            return this;
        }

        public Builder retentionPolicy(int policy) {
            retentionPolicy = policy;
            return this;
        }

        /** Upper bound, in bytes, of the total size of the files in the folder. */
        public Builder maxTotalSize(long bytes) {
            maxTotalSize = bytes;
            return this;
        }

        public FLConfig build() {
            return new FLConfig(this);
        }
    }
}
