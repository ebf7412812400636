/*
 * Adapts the engine to the public API that other plugins call. Backups and snapshot listings go
 * through the engine, and its snapshots are converted with toApi. Registrations go straight into
 * the engine's shared maps of sources, quiet moments and backends. Sources and quiet moments are
 * keyed by the registering plugin, and backends by a normalized type name. Registering again adds
 * another source to the plugin's list but replaces its quiet moment.
 */
package co.callavan.xbackup.server;

import co.callavan.xbackup.api.BackupSnapshot;
import co.callavan.xbackup.api.BackupStatus;
import co.callavan.xbackup.api.QuietMoment;
import co.callavan.xbackup.api.StorageBackend;
import co.callavan.xbackup.api.XBackupApi;
import co.callavan.xbackup.remote.Remotes;
import co.callavan.xbackup.store.Snapshot;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

/** The {@link XBackupApi} that other plugins use, backed by the {@link Engine}. */
public final class Api implements XBackupApi
{
    private final Engine engine;

    public Api(Engine engine)
    {
        this.engine = engine;
    }

    @Override
    public CompletableFuture<BackupSnapshot> backupNow(String reason)
    {
        // A null or blank reason falls back to "api"; otherwise surrounding whitespace is
        // stripped, so "  nightly " becomes "nightly".
        String why = reason != null && !reason.isBlank() ? reason.strip() : "api";
        return engine.backup(why, false).thenApply(engine::toApi);
    }

    @Override
    public List<BackupSnapshot> listSnapshots()
    {
        List<Snapshot> snaps = engine.snapshots();
        List<BackupSnapshot> out = new ArrayList<>(snaps.size());
        // Newest first.
        for (int i = snaps.size() - 1; i >= 0; i--) out.add(engine.toApi(snaps.get(i)));
        // The copy is unmodifiable, so callers can't change the list they get back.
        return List.copyOf(out);
    }

    @Override
    public BackupStatus getStatus()
    {
        return engine.status();
    }

    @Override
    public void registerSource(Plugin plugin, Path path, List<String> excludes)
    {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(path, "path");
        // Each plugin's list is created on its first registration. The copy-on-write list lets
        // entries be added without a ConcurrentModificationException for code iterating it. The
        // path is made absolute and normalized, so "plugins/x/../x/data" and "plugins/x/data" are
        // stored alike. Null excludes become an empty list.
        engine.sources
                .computeIfAbsent(plugin, p -> new CopyOnWriteArrayList<>())
                .add(new Engine.ApiSource(path.toAbsolutePath().normalize(),
                        excludes == null ? List.of() : List.copyOf(excludes)));
    }

    @Override
    public void unregisterSources(Plugin plugin)
    {
        engine.sources.remove(plugin);
    }

    @Override
    public void registerQuietMoment(Plugin plugin, QuietMoment quietMoment)
    {
        engine.quietMoments.put(
                Objects.requireNonNull(plugin, "plugin"),
                Objects.requireNonNull(quietMoment, "quietMoment"));
    }

    @Override
    public void unregisterQuietMoment(Plugin plugin)
    {
        engine.quietMoments.remove(plugin);
    }

    @Override
    public void registerBackend(Plugin plugin, String type, StorageBackend backend)
    {
        Objects.requireNonNull(plugin, "plugin");
        // Trimmed and lower-cased, so " MyStore " is stored as "mystore". A name found in
        // Remotes.TYPES is rejected, and the message quotes the type as it was given.
        String key = Objects.requireNonNull(type, "type").strip().toLowerCase(Locale.ROOT);
        if (Remotes.TYPES.contains(key))
            throw new IllegalArgumentException(
                    "\"" + type + "\" is one of xBackup's own remote types.");
        // The plugin's isEnabled is passed as a method reference, so it is read when called, not
        // at registration.
        engine.backends.put(key, new Remotes.Registered(
                plugin::isEnabled, Objects.requireNonNull(backend, "backend")));
    }

    @Override
    public void unregisterBackend(String type)
    {
        // Normalized as in registerBackend so both meet on the same key; a null type throws
        // NullPointerException from strip.
        engine.backends.remove(type.strip().toLowerCase(Locale.ROOT));
    }
}
