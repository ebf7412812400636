package co.callavan.xbackup.api;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Found through Bukkit's services manager, where xBackup registers its implementation while
 * enabled.
 */
public interface XBackupApi {

    // Thrown rather than returning null, so a caller that forgot to depend on xBackup is told so.
    static XBackupApi get() {
        // The services manager returns null when no provider is registered, which is turned into
        // the exception below.
        XBackupApi api = Bukkit.getServicesManager().load(XBackupApi.class);
        if (api == null) {
            throw new IllegalStateException(
                    "xBackup isn't enabled. Add it to the server, and depend on it in your "
                    + "plugin.yml or paper-plugin.yml so it loads first.");
        }
        return api;
    }

    CompletableFuture<BackupSnapshot> backupNow(String reason);

    List<BackupSnapshot> listSnapshots();

    /** What it is doing now, what it last did and what comes next. */
    BackupStatus getStatus();

    void registerSource(Plugin owner, Path root, List<String> excludes);

    void unregisterSources(Plugin owner);

    void registerQuietMoment(Plugin owner, QuietMoment quiet);

    void unregisterQuietMoment(Plugin owner);

    /// @param owner the plugin the backend belongs to.
    /// @param name  how the backend is addressed.
    void registerBackend(Plugin owner, String name, StorageBackend backend);

    void unregisterBackend(String name);
}
