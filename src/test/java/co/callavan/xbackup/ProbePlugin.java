/*
 * A second plugin, loaded into the test server, that uses xBackup's public API from outside. It
 * registers a source folder with an exclude, a quiet moment and a folder-backed storage backend,
 * then logs each outcome as a line the tests await. Console commands under probe go through run,
 * which calls the API, or, for a scheduled run, the engine behind it. Backup start, finish and
 * failure events reach the listener methods. Registration happens in onEnable, once xBackup is up,
 * and the api field set there is what run uses afterwards.
 */
package co.callavan.xbackup;

import co.callavan.xbackup.api.BackupStatus;
import co.callavan.xbackup.api.QuietMoment;
import co.callavan.xbackup.api.StorageBackend;
import co.callavan.xbackup.api.XBackupApi;
import co.callavan.xbackup.api.event.BackupFailedEvent;
import co.callavan.xbackup.api.event.BackupFinishedEvent;
import co.callavan.xbackup.api.event.BackupStartEvent;
import co.callavan.xbackup.server.Engine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Another plugin that depends on xBackup and uses its API, packed into a jar by {@link ApiScheduleIT}. It logs what
 * it sees; the console drives it: {@code probe backup <reason>}, {@code probe list}, {@code probe status},
 * {@code probe unregister}, {@code probe scheduled}. A backup with reason "cancel" is cancelled by its start listener.
 */
public class ProbePlugin extends JavaPlugin implements Listener {

    /**
     * Set in onEnable; commands only reach run after that point.
     */
    private XBackupApi api;

    @Override
    public void onLoad() {
        // During loading xBackup isn't enabled yet, so get throws and only its message is logged,
        // for the test to read.
        try {
            XBackupApi.get();
        } catch (IllegalStateException off) {
            getLogger().info("refused: " + off.getMessage());
        }
    }

    @Override
    public void onEnable() {
        api = XBackupApi.get();
        getDataFolder().mkdirs();
        // The server process runs with its folder as working directory, so the empty path resolves
        // there and both extra and probe-remote end up inside the prepared server folder.
        Path root = Path.of("").toAbsolutePath();
        api.registerSource(this, root.resolve("extra"), List.of("*.log"));
        api.registerQuietMoment(this, new QuietMoment() {
            @Override
            public void pause() {
                getLogger().info("paused");
            }

            @Override
            public void resume() {
                getLogger().info("resumed");
            }
        });
        api.registerBackend(this, "Probe", new Folder(root.resolve("probe-remote")));
        try {
            // local is one of xBackup's own remote types, so this registration throws and only the
            // message is logged.
            api.registerBackend(this, "local", new Folder(root));
        } catch (IllegalArgumentException refused) {
            getLogger().info("refused local: " + refused.getMessage());
        }
        getServer().getPluginManager().registerEvents(this, this);
        // Registered straight into the command map, so the jar's descriptor needs no commands;
        // execute returns true, so no usage text prints.
        getServer().getCommandMap().register("probe", new Command("probe", "", "", List.of()) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                run(args);
                return true;
            }
        });
    }

    private void run(String[] args) {
        // args[0] must exist, so a bare probe throws. Any word other than backup, scheduled, list
        // and status, such as unregister, takes the default branch.
        switch (args[0]) {
            // The api future's failure message is read from its cause, while the scheduled branch
            // reads the exception's own message.
            case "backup" -> api.backupNow(args[1]).whenComplete((snapshot, failed) -> getLogger().info(
                    failed == null ? "backed up " + snapshot.reason() : "no backup: " + failed.getCause().getMessage()));
            // The scheduled run itself, as the timer starts it, without waiting for the timer.
            case "scheduled" -> engine().backup("scheduled", true).whenComplete((snapshot, failed) -> getLogger().info(
                    failed == null ? "backed up scheduled" : "no backup: " + failed.getMessage()));
            case "list" -> getLogger().info("list: " + api.listSnapshots().stream().map(s -> s.reason())
                    .collect(Collectors.joining(", ")));
            case "status" -> {
                BackupStatus status = api.getStatus();
                getLogger().info("status: " + status.snapshots() + " backups, last " + status.last().reason());
            }
            default -> {
                api.unregisterSources(this);
                api.unregisterQuietMoment(this);
                api.unregisterBackend("probe");
                getLogger().info("unregistered");
            }
        }
    }

    /**
     * Reads the api object's private field named engine; if that field is renamed, every scheduled
     * call throws IllegalStateException.
     */
    private Engine engine() {
        try {
            Field engine = api.getClass().getDeclaredField("engine");
            engine.setAccessible(true);
            return (Engine) engine.get(api);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @EventHandler
    public void onStart(BackupStartEvent event) {
        // Sets the flag either way, so any reason other than cancel leaves the event uncancelled.
        event.setCancelled(event.reason().equals("cancel"));
    }

    @EventHandler
    public void onFinished(BackupFinishedEvent event) {
        getLogger().info("finished " + event.snapshot().reason());
    }

    @EventHandler
    public void onFailed(BackupFailedEvent event) {
        getLogger().info("failed " + event.reason() + ": " + event.problem());
    }

    /** Keeps what it is given in a folder. */
    record Folder(Path folder) implements StorageBackend {

        @Override
        public String describe() {
            return "probe " + folder;
        }

        @Override
        public void put(String name, Path file) throws IOException {
            // A name may contain slashes, so parent folders are created first; an existing file is
            // overwritten.
            Files.createDirectories(folder.resolve(name).getParent());
            Files.copy(file, folder.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }

        @Override
        public InputStream get(String name) throws IOException {
            return Files.newInputStream(folder.resolve(name));
        }

        @Override
        public List<StoredFile> list(String prefix) throws IOException {
            // Before the first put the folder doesn't exist, and an empty list is returned instead
            // of walking a missing path.
            if (!Files.isDirectory(folder)) return List.of();
            try (Stream<Path> files = Files.walk(folder)) {
                // Names are made relative to the folder with / separators and filtered by prefix;
                // an empty prefix keeps every file.
                return files.filter(Files::isRegularFile)
                        .map(file -> new StoredFile(folder.relativize(file).toString().replace(File.separatorChar, '/'),
                                file.toFile().length()))
                        .filter(stored -> stored.name().startsWith(prefix)).toList();
            }
        }

        @Override
        public void delete(String name) throws IOException {
            // Deleting a name that isn't there is not an error.
            Files.deleteIfExists(folder.resolve(name));
        }
    }
}
