package kr.co.obbelix.udlink.backup4;

/**
 * Static, so one value is shared process-wide; 0 means no earlier backup.
 */
public final class BackupState {
    // Value stored under "end" in the photo disc backup preferences
    private static long backupEndTime;

    public static final long getBackupEndTime() {
        return backupEndTime;
    }

    public static final void setBackupEndTime(long time) {
        backupEndTime = time;
    }
}
