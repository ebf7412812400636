/*
 * Saved-backup record whose compact constructor copies the warnings list so later changes to the
 * caller's list don't show through.
 */
package co.callavan.xbackup.api;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

// One saved backup.
public record BackupSnapshot(
        String id, Instant time, Duration duration,
        String reason, long files, long bytes, long addedBytes, Duration pause,
        boolean pinned, List<String> warnings) {

    public BackupSnapshot {
        warnings = List.copyOf(warnings);
    }

    /**
     * Gives the first eight characters of the id, or the whole id when it is shorter.
     */
    public String shortId() {
        return id.substring(0, Math.min(8, id.length()));
    }
}
