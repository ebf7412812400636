package co.callavan.xbackup.api;

import java.time.Instant;

/** What a backup is doing now. */
public record BackupStatus(
        // What is running right now, or null when nothing is.
        String activity,
        BackupSnapshot last,
        Instant nextBackup,
        int snapshots, long repositoryBytes,
        String problem) {

    /**
     * Busy exactly when activity is non-null.
     */
    public boolean busy() {
        return activity != null;
    }
}
