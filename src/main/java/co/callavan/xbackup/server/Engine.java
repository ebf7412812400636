/*
 * Runs backup, check, prune, restore and remote-copy jobs against a local repository, and queues
 * most of them on one low-priority daemon worker thread through submit, which returns a future and
 * shows the running job as the activity text. configure publishes new settings at once, then opens
 * the repository and loads the bookkeeping state on the worker, and finally calls arm to schedule
 * the next backup. A backup holds the repository's exclusive lock while it re-stores damaged
 * packs, makes room, backs up and applies retention, then copies to remotes under a shared lock.
 * refresh rebuilds the volatile snapshot, pin, size and top-level fields that callers on other
 * threads read. stop raises the stopping flag that running jobs poll, resumes paused worlds and
 * waits briefly for the worker.
 */
package co.callavan.xbackup.server;

import co.callavan.xbackup.XBackup;
import co.callavan.xbackup.api.BackupSnapshot;
import co.callavan.xbackup.api.BackupStatus;
import co.callavan.xbackup.api.QuietMoment;
import co.callavan.xbackup.api.event.BackupFailedEvent;
import co.callavan.xbackup.api.event.BackupFinishedEvent;
import co.callavan.xbackup.api.event.BackupStartEvent;
import co.callavan.xbackup.backup.Backup;
import co.callavan.xbackup.backup.Databases;
import co.callavan.xbackup.config.XBConfig;
import co.callavan.xbackup.core.text.Durations;
import co.callavan.xbackup.core.text.Message;
import co.callavan.xbackup.core.text.Placeholders;
import co.callavan.xbackup.remote.Mirror;
import co.callavan.xbackup.remote.OAuth;
import co.callavan.xbackup.remote.RemoteConfig;
import co.callavan.xbackup.remote.Remotes;
import co.callavan.xbackup.restore.Restore;
import co.callavan.xbackup.restore.ServerCheck;
import co.callavan.xbackup.restore.Swap;
import co.callavan.xbackup.store.Backend;
import co.callavan.xbackup.store.Hash;
import co.callavan.xbackup.store.LocalBackend;
import co.callavan.xbackup.store.Maintenance;
import co.callavan.xbackup.store.Repository;
import co.callavan.xbackup.store.Session;
import co.callavan.xbackup.store.Sizes;
import co.callavan.xbackup.store.Snapshot;
import co.callavan.xbackup.store.Throttle;
import co.callavan.xbackup.store.Tree;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class Engine {

    /**
     * One day in milliseconds. upkeep uses it as the shortest gap between space collections,
     * unless the repository is over its size cap.
     */
    private static final long DAY = Duration.ofDays(1).toMillis();

    private final XBackup plugin;
    private final Logger logger;

    private final Path root;
    private final Path home;
    /**
     * Every job passed to submit runs here one at a time. This is why repository, repositoryPath
     * and state are plain fields that the jobs read and change without further locking.
     */
    private final ExecutorService worker;
    /**
     * Set once by stop. After that submit refuses new jobs, and running jobs see it through the
     * stopping::get checks that are handed to Maintenance, Mirror, Restore and Backup.run.
     */
    private final AtomicBoolean stopping = new AtomicBoolean();

    private volatile Settings settings;
    private volatile Map<String, RemoteConfig> remoteSettings = Map.of();

    private Repository repository;
    private Path repositoryPath;

    /**
     * Holds the keys damaged-packs (comma-separated pack hashes), last-collect and last-verify
     * (epoch milliseconds) and last-verify-result. loadState reads it from state.properties and
     * saveState writes it back.
     */
    private final Properties state = new Properties();

    private volatile List<Snapshot> snapshots = List.of();
    private volatile Set<Hash> pins = Set.of();
    private volatile List<String> topLevel = List.of();
    private volatile long repositoryBytes;

    private volatile String activity;
    private volatile String problem;
    private volatile Instant nextBackup;
    private volatile Backup.Result lastResult;
    private final Map<String, String> remoteStatus = new ConcurrentHashMap<>();

    /**
     * Starts true so the first scheduled backup after a start is never skipped as idle. playerSeen
     * sets it, and each backup resets it to whether anyone is online at that moment.
     */
    private volatile boolean playersSeen = true;

    /**
     * Set at the start of every scheduled run, including runs that are skipped or fail. arm counts
     * the next interval from it, so a failed run is not retried at once.
     */
    private volatile Instant lastAttempt;

    private volatile ScheduledTask timer;
    private volatile WorldPause pause;

    /**
     * Set by the WorldPause callback when reading the worlds outlasts the configured max pause.
     * Backup.run's cancel check reads it, and runBackup then reports the abandoned backup in plain
     * words.
     */
    private final AtomicBoolean abandoned = new AtomicBoolean();

    /**
     * Folders other plugins registered for backup. plan drops the entries of disabled plugins
     * while it walks this map.
     */
    final Map<Plugin, List<ApiSource>> sources = new ConcurrentHashMap<>();
    /**
     * Hooks other plugins registered to pause their own writes. plan drops disabled plugins here
     * too.
     */
    final Map<Plugin, QuietMoment> quietMoments = new ConcurrentHashMap<>();
    /**
     * Remote backends registered by name. remotesContext passes backends::get so Remotes.open can
     * look them up.
     */
    final Map<String, Remotes.Registered> backends = new ConcurrentHashMap<>();

    /**
     * A folder another plugin asked to have backed up, with exclude patterns written relative to
     * that folder. scoped rewrites them relative to the server root.
     */
    record ApiSource(Path path, List<String> excludes) {}

    /**
     * root is the server's working directory and home is the plugin's data folder, both absolute
     * and normalized. The worker thread is a daemon, so a job that is still running cannot keep
     * the JVM alive.
     */
    public Engine(XBackup plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.root = Path.of("").toAbsolutePath().normalize();
        this.home = plugin.getDataFolder().toPath().toAbsolutePath().normalize();
        this.worker = Executors.newSingleThreadExecutor(run -> {
            Thread thread = new Thread(run, "xBackup worker");
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        });
    }

    public Path root() {
        return root;
    }

    public Path home() {
        return home;
    }

    public Path restoreFolder() {
        return home.resolve("restore");
    }

    Path temp() {
        return home.resolve("temp");
    }


    /**
     * The settings field changes at once, but the repository is opened later on the worker. Each
     * remote gets the password and client secret stored under its name, or Secrets.Entry.NONE when
     * none are stored.
     */
    public void configure(XBConfig config, Map<String, Secrets.Entry> secrets) {
        Settings loaded = Settings.of(config, root, warning -> logger.warning("config.yml: " + warning));
        Settings previous = settings;
        settings = loaded;

        Map<String, RemoteConfig> remotes = new LinkedHashMap<>();
        for (Map.Entry<String, XBConfig.Remote> remote : config.remotes().entrySet()) {
            Secrets.Entry entry = secrets.getOrDefault(remote.getKey(), Secrets.Entry.NONE);
            remotes.put(remote.getKey(), RemoteConfig.of(remote.getValue(), entry.password(), entry.clientSecret()));
        }
        remoteSettings = Collections.unmodifiableMap(remotes);

        // The null activity keeps this setup job out of the status text. previous being null marks
        // the first configure, which empties the temp folder and loads state. The repository is
        // reopened only when none is open or its path changed.
        submit(null, () -> {
            if (previous == null) {
                Files.createDirectories(temp());
                Swap.deleteTree(temp());
                loadState();
            }
            if (repository == null || !loaded.repository().equals(repositoryPath)) {
                openRepository(loaded.repository());
            }
            CliFile.write(home, loaded, remotes, logger);
            return null;
        }).whenComplete((ok, failed) -> {
            if (failed != null) {
                logger.warning("Opening the repository failed: " + describe(failed));
            }
            arm();
        });
    }

    /**
     * Closes any repository already open before opening the one at path. The exclusive lock is
     * taken only to clear the backend's temp files.
     */
    private void openRepository(Path path) throws IOException {
        if (repository != null) {
            repository.close();
            repository = null;
        }
        Files.createDirectories(path);
        LocalBackend backend = new LocalBackend(path);
        Repository opened = Repository.open(backend, temp(), true);

        try (Repository.Lock lock = opened.lock(true)) {
            backend.clearTemp();
        } catch (Repository.LockedException locked) {
        } catch (IOException | RuntimeException failed) {
            // Any other failure closes the half-opened repository before rethrowing, so the
            // repository field stays null.
            opened.close();
            throw failed;
        }

        repository = opened;
        repositoryPath = path;
        refresh();
        logger.info("Repository: " + path + " (" + snapshots.size() + " backups, " + Sizes.format(repositoryBytes) + ").");
    }

    /**
     * Reads the snapshot list and pins into immutable copies and adds up the size of every backend
     * file to get repositoryBytes. topLevel takes the entry names from the tree of the last
     * snapshot in the list, which this class treats as the newest everywhere.
     */
    private void refresh() throws IOException {
        List<String> warnings = new ArrayList<>();
        List<Snapshot> walked = repository.snapshots(warnings);
        for (String warning : warnings) {
            logger.warning(warning);
        }
        snapshots = List.copyOf(walked);
        pins = Set.copyOf(repository.pins());

        long bytes = 0;
        for (Backend.FileInfo file : repository.backend().list("")) {
            bytes += file.size();
        }
        repositoryBytes = bytes;

        List<String> names = new ArrayList<>();
        if (!walked.isEmpty()) {
            try {
                for (Tree.Node node : repository.tree(walked.get(walked.size() - 1).tree()).nodes()) {
                    names.add(node.name());
                }
            } catch (IOException ignored) {
            }
        }
        topLevel = List.copyOf(names);
    }


    /**
     * If stopping is set, the future fails at once without queueing. The activity text is set only
     * once the job starts on the worker, and it is cleared in finally. Because Throwable is
     * caught, the future always completes.
     */
    private <T> CompletableFuture<T> submit(String activity, Callable<T> action) {
        CompletableFuture<T> future = new CompletableFuture<>();
        if (stopping.get()) {
            future.completeExceptionally(new IllegalStateException("xBackup is stopping."));
            return future;
        }
        try {
            worker.execute(() -> {
                if (activity != null) {
                    this.activity = activity;
                }
                try {
                    future.complete(action.call());
                } catch (Throwable thrown) {
                    future.completeExceptionally(thrown);
                } finally {
                    this.activity = null;
                    // repository.release() runs after every job, whether it succeeded or failed.
                    if (repository != null) {
                        repository.release();
                    }
                }
            });
        } catch (RejectedExecutionException rejected) {
            future.completeExceptionally(new IllegalStateException("xBackup is stopping."));
        }
        return future;
    }

    /**
     * Opens the repository lazily when configure's open failed or has not run yet. It must only be
     * called from worker jobs.
     */
    private Repository repository() throws IOException {
        if (repository == null) {
            openRepository(settings.repository());
        }
        return repository;
    }

    private void progress(String stage, String detail) {
        activity = stage + ": " + detail;
    }


    /**
     * The scheduled timer fires only once, so a scheduled backup re-arms it whether it succeeded,
     * was skipped or failed. Manual backups leave the pending timer as it is.
     */
    public CompletableFuture<Snapshot> backup(String reason, boolean scheduled) {
        CompletableFuture<Snapshot> future = submit("backing up", () -> runBackup(reason, scheduled));
        future.whenComplete((snapshot, error) -> {
            if (scheduled) {
                arm();
            }
        });
        return future;
    }

    /**
     * An IOException subclass for a backup that did not run. It sets no problem and fires no
     * failed event, so callers can tell a skip from a failure.
     */
    public static final class Skipped extends IOException {
        Skipped(String reason) {
            super(reason);
        }
    }

    /**
     * Example of the first skip: every is 6h and a manual backup ran at 12:00. When the timer
     * fires at 14:00, 18:00 is after 14:01, so the run is skipped. Because lastAttempt is now
     * 14:00, arm then schedules the next run for 20:00.
     */
    private Snapshot runBackup(String reason, boolean scheduled) throws Exception {
        if (scheduled) {
            lastAttempt = Instant.now();
            Settings current = settings;
            List<Snapshot> existing = snapshots;
            if (current.every() != null && !existing.isEmpty()
                    && existing.get(existing.size() - 1).time().plus(current.every())
                            .isAfter(Instant.now().plus(Duration.ofMinutes(1)))) {
                throw new Skipped("a backup ran since this one was scheduled");
            }
            // The idle skip needs all four conditions: the option is on, nobody has been seen
            // since the last backup, nobody is online now, and at least one backup exists.
            if (current.skipWhenIdle() && !playersSeen && Bukkit.getOnlinePlayers().isEmpty()
                    && !snapshots.isEmpty()) {
                logger.fine("Skipped a scheduled backup: nobody has been online since the last one.");
                throw new Skipped("nobody has been online since the last backup");
            }
        }

        if (!fireStart(reason)) {
            throw new Skipped("a plugin cancelled it");
        }
        // The player check is reset only after the start event passes, so a cancelled backup keeps
        // the flag as it was.
        playersSeen = !Bukkit.getOnlinePlayers().isEmpty();

        Settings config = settings;
        Repository opened;
        broadcast(plugin.config().messages().broadcastStart(), null);
        long started = System.nanoTime();

        // The exclusive lock covers damaged-pack repair, space checks, the backup itself and
        // retention. Remote copying happens after it is released. The repository is opened here
        // too, so a repository that can't be opened fails the backup like any other error.
        try (Repository.Lock lock = (opened = repository()).lock(true)) {
            // The damaged packs found by the last check are dropped before the backup, so this
            // backup stores their data again from the live files.
            dropDamaged(opened);
            ensureSpace(opened, config);

            Backup.Plan plan = plan(config, reason);
            // Cleared for each run so an earlier abandonment does not cancel this one.
            abandoned.set(false);
            WorldPause worldPause = new WorldPause(plugin, plugin.isFolia(), logger,
                    config.maxPause(), () -> abandoned.set(true));
            // Kept in a field so stop can resume the worlds at once.
            pause = worldPause;
            Backup.Result result;
            try {
                result = Backup.run(opened, plan, worldPause, Databases.sqlite(),
                        () -> stopping.get() || abandoned.get(), message -> progress("backing up", message));
            } finally {
                // The finally block turns autosave back on even when Backup.run throws.
                worldPause.resume();
                pause = null;
            }

            lastResult = result;
            Snapshot snapshot = result.snapshot();
            // A successful backup clears any earlier problem. A failure in upkeep below may set a
            // new one.
            problem = null;
            logger.info("Backed up " + snapshot.files() + " files (" + Sizes.format(snapshot.bytes())
                    + ") in " + seconds(snapshot.durationMillis()) + ": " + Sizes.format(snapshot.added())
                    + " new. The server paused " + snapshot.pauseMillis() + " ms.");
            for (String warning : snapshot.warnings()) {
                logger.warning("Backup " + snapshot.id().shortHex() + ": " + warning);
            }

            // If retention or the periodic check fails, the backup itself still counts as done. A
            // NoSpaceException is logged without its stack trace.
            try {
                upkeep(opened, config, scheduled);
            } catch (IOException upkeepError) {
                problem = "Backed up, but tidying old backups failed: " + describe(upkeepError);
                logger.log(Level.WARNING, problem,
                        upkeepError instanceof Session.NoSpaceException ? null : upkeepError);
            }
            // refresh runs before the finished event and the broadcast, so listeners see the new
            // snapshot in snapshots().
            refresh();
            fireFinished(snapshot);
            broadcast(plugin.config().messages().broadcastDone(),
                    Durations.format(Duration.ofNanos(System.nanoTime() - started)));

        } catch (Skipped skipped) {
            throw skipped;
        } catch (Exception failure) {
            // When the pause limit was hit, the reported text names the cause instead of the
            // exception that the cancellation produced.
            String reported = abandoned.get()
                    ? "Reading the worlds took longer than performance.max-pause; autosave went back on and this backup was abandoned."
                    : describe(failure);
            problem = reported;
            logger.log(Level.WARNING, "Backup failed: " + reported,
                    failure instanceof IOException ? null : failure);
            fireFailed(reason, reported);
            try {
                refresh();
            } catch (IOException ignored) {
            }
            // Callers receive an IOException whose message is the same text stored in problem.
            throw new IOException(reported, failure);
        }
        // The snapshot returned is the newest one after refresh. Copying to remotes runs after the
        // exclusive lock is released, and a remote failure never fails the backup.
        Snapshot taken = snapshots.isEmpty() ? null : snapshots.get(snapshots.size() - 1);
        syncRemotes();
        return taken;
    }

    /**
     * Builds the backup's inputs. The world folders are read on the main thread, and the call
     * waits 60 units set by MainThread.call. Each enabled plugin's registered folders are added as
     * sources, and their excludes are rewritten from the server root.
     */
    private Backup.Plan plan(Settings config, String reason) throws Exception {
        List<Path> worlds = MainThread.call(plugin.tasks(), 60, Sources::worldFolders);
        List<Path> apis = new ArrayList<>();
        List<String> excludes = new ArrayList<>(config.excludes());
        for (Map.Entry<Plugin, List<ApiSource>> entry : sources.entrySet()) {
            if (!entry.getKey().isEnabled()) {
                sources.remove(entry.getKey());
                continue;
            }
            for (ApiSource source : entry.getValue()) {
                apis.add(source.path());
                excludes.addAll(scoped(Sources.relative(root, source.path()), source.excludes()));
            }
        }
        Sources.Resolved resolved = Sources.resolve(root, config.sources(), worlds,
                plugin.getServer().getPluginsFolder().toPath(), apis, logger);

        // Collects the plugin's own folders and credential files, plus each remote's private key
        // file resolved under home, into the set handed to Backup.Plan as always.
        Set<Path> always = new HashSet<>();
        always.add(config.repository());
        always.add(restoreFolder());
        always.add(temp());
        always.add(home.resolve("libraries"));
        always.add(home.resolve(CliFile.NAME));
        always.add(home.resolve(OAuth.TOKENS));
        always.add(home.resolve("tokens.properties"));
        always.add(home.resolve(Secrets.NAME));
        always.add(home.resolve(ServerCheck.MARKER));
        for (RemoteConfig remote : remoteSettings.values()) {
            if (!remote.privateKey().isBlank()) {
                always.add(home.resolve(remote.privateKey().strip()));
            }
        }

        // Each quiet hook is keyed by its plugin's data folder relative to root. When
        // Sources.relative gives null for that folder, the plugin gets no entry.
        Map<String, Backup.Quiet> quiet = new LinkedHashMap<>();
        for (Map.Entry<Plugin, QuietMoment> entry : quietMoments.entrySet()) {
            if (!entry.getKey().isEnabled()) {
                quietMoments.remove(entry.getKey());
                continue;
            }
            String under = Sources.relative(root, entry.getKey().getDataFolder().toPath());
            if (under != null) {
                QuietMoment moment = entry.getValue();
                quiet.put(under, new Backup.Quiet() {
                    @Override public void pause() throws Exception { moment.pause(); }
                    @Override public void resume() { moment.resume(); }
                });
            }
        }

        // The Session options pass 16 MiB (16L << 20) and a free-space floor of at least 64 MiB.
        // For example, a min-free of 10 MiB becomes 64 MiB here.
        return new Backup.Plan(root, resolved.worlds(), resolved.others(), excludes, always, quiet,
                reason, plugin.getName() + " " + plugin.getPluginMeta().getVersion(), temp(),
                new Throttle(config.readLimit()),
                new Session.Options(config.level(), 16L << 20, Math.max(config.minFree(), 64L << 20)));
    }

    /**
     * Turns a plugin's excludes into root-relative patterns. With under "plugins/Foo", "cache/"
     * becomes "plugins/Foo/cache/", "\\tmp" becomes "plugins/Foo/tmp", and "/plugins/Foo/logs"
     * stays "plugins/Foo/logs". A null or empty under gives an empty list, and blank patterns are
     * dropped.
     */
    static List<String> scoped(String under, List<String> excludes) {
        List<String> scoped = new ArrayList<>();
        if (under == null || under.isEmpty()) {
            return scoped;
        }
        for (String exclude : excludes) {
            String pattern = exclude.strip().replace('\\', '/');
            while (pattern.startsWith("/")) {
                pattern = pattern.substring(1);
            }
            if (pattern.isEmpty()) {
                continue;
            }
            if (pattern.equals(under) || pattern.startsWith(under + "/")) {
                scoped.add(pattern);
            } else {
                scoped.add(under + "/" + pattern);
            }
        }
        return scoped;
    }

    /**
     * Entries in damaged-packs that are not valid hex are ignored. The property is removed and
     * saved only after dropDamagedPacks returns, so a failed drop leaves the list for the next
     * backup to try.
     */
    private void dropDamaged(Repository repository) throws IOException {
        String listed = state.getProperty("damaged-packs", "");
        if (listed.isEmpty()) {
            return;
        }
        Set<Hash> damaged = new HashSet<>();
        for (String hex : listed.split(",")) {
            if (Hash.isHex(hex)) {
                damaged.add(Hash.parse(hex));
            }
        }
        repository.dropDamagedPacks(damaged);
        state.remove("damaged-packs");
        saveState();
        logger.warning("Storing again the data of " + damaged.size() + " damaged pack"
                + (damaged.size() == 1 ? "" : "s") + " the last check found. Older backups that only it held may not restore in full; a remote may have it whole.");
    }

    /**
     * needed is min-free plus twice the size of the last backup's new data, but never less than
     * min-free plus 256 MiB. Example: with min-free 1 GiB and 300 MiB added last time, it needs 1
     * GiB plus 600 MiB. After a restart lastResult is null, so the 256 MiB floor applies.
     */
    private void ensureSpace(Repository repository, Settings config) throws IOException {
        long usable = Files.getFileStore(config.repository()).getUsableSpace();
        long lastAdded = lastResult != null ? lastResult.snapshot().added() : 0;
        long needed = config.minFree() + Math.max(256L << 20, 2 * lastAdded);
        if (usable >= needed) {
            return;
        }
        // When space is short, retention is applied and space is collected right away, without
        // waiting for the daily collect rule. If space is still short, the backup stops with
        // NoSpaceException.
        logger.info("Only " + Sizes.format(usable) + " free; removing old backups to make room before backing up.");
        Maintenance maintenance = new Maintenance(repository, stopping::get);
        maintenance.forget(config.retention(), config.maxSize(), ZoneId.systemDefault());
        maintenance.collect(new Session.Options(config.level(), 16L << 20, config.minFree()), 0.3);
        state.setProperty("last-collect", Long.toString(System.currentTimeMillis()));
        saveState();
        long usableAfter = Files.getFileStore(config.repository()).getUsableSpace();
        if (usableAfter < needed) {
            throw new Session.NoSpaceException("Not enough free space to back up: " + Sizes.format(usableAfter)
                    + " free in " + config.repository() + ", and retention.min-free-space ("
                    + Sizes.format(config.minFree()) + ") plus room for the backup is " + Sizes.format(needed)
                    + ". Free some space, lower retention, or move the repository to a bigger disk.");
        }
    }

    /**
     * Retention runs after every backup. Collecting space runs only when retention removed
     * something and either more than a day has passed since the last collect, or repositoryBytes
     * (as of the last refresh, before this backup) is over the size cap.
     */
    private void upkeep(Repository opened, Settings config, boolean scheduled) throws IOException {
        progress("backing up", "applying retention");
        Maintenance tidy = new Maintenance(opened, stopping::get);
        Maintenance.Forgotten forgotten = tidy.forget(config.retention(), config.maxSize(), ZoneId.systemDefault());

        long collectedAt = Long.parseLong(state.getProperty("last-collect", "0"));
        boolean overCap = config.maxSize() > 0 && repositoryBytes > config.maxSize();
        if (!forgotten.removed().isEmpty() && (System.currentTimeMillis() - collectedAt > DAY || overCap)) {
            progress("backing up", "giving back space");
            Maintenance.Collected collected = tidy.collect(
                    new Session.Options(config.level(), 16L << 20, config.minFree()), 0.3);
            state.setProperty("last-collect", Long.toString(System.currentTimeMillis()));
            saveState();
            if (collected.bytesFreed() > 0) {
                logger.info("Gave back " + Sizes.format(collected.bytesFreed()) + " from old backups.");
            }
        }

        // The periodic check runs only on scheduled backups, once verify-every has passed.
        // verifyPercent 5 becomes a fraction of 0.05 of the packs.
        long verifiedAt = Long.parseLong(state.getProperty("last-verify", "0"));
        if (scheduled && config.verifyEvery() != null
                && System.currentTimeMillis() - verifiedAt > config.verifyEvery().toMillis()) {
            progress("backing up", "checking older data");
            recordCheck(tidy.check(config.verifyPercent() / 100.0, null, new Random()));
        }
    }

    /**
     * Merges the newly damaged pack hashes with those already listed. The TreeSet keeps them
     * sorted and unique, and removing "" drops the empty element that splitting an empty property
     * produces.
     */
    private void recordCheck(Maintenance.Report report) {
        if (!report.damaged().isEmpty()) {
            Set<String> damaged = new TreeSet<>(List.of(state.getProperty("damaged-packs", "").split(",")));
            report.damaged().forEach(hash -> damaged.add(hash.hex()));
            damaged.remove("");
            state.setProperty("damaged-packs", String.join(",", damaged));
        }
        state.setProperty("last-verify", Long.toString(System.currentTimeMillis()));
        state.setProperty("last-verify-result", report.ok() ? "ok"
                : report.problems().size() + " problems: " + report.problems().get(0));
        saveState();
        if (report.ok()) {
            logger.info("Checked " + report.packsChecked() + " of " + report.packsTotal()
                    + " packs (" + Sizes.format(report.bytesChecked()) + "): all good.");
        } else {
            problem = "The last check found " + report.problems().size()
                    + " problems. /backup verify full for details."
                    + (report.damaged().isEmpty() ? "" : " The next backup stores the damaged data again from the live files.");
            for (String sentence : report.problems()) {
                // Line breaks and control characters in each problem sentence are replaced with
                // '?' so one problem takes one log line.
                logger.warning("Check: " + sentence.replaceAll("\\R", "?").replaceAll("\\p{Cntrl}", "?"));
            }
        }
    }


    /**
     * Cancels any pending timer first, so at most one timer is armed. Nothing is scheduled when
     * stopping, not yet configured, with no interval, or when the plugin is disabled. In those
     * cases nextBackup becomes null.
     */
    public void arm() {
        ScheduledTask old = timer;
        if (old != null) {
            old.cancel();
            timer = null;
        }
        Settings config = settings;
        if (stopping.get() || config == null || config.every() == null || !plugin.isEnabled()) {
            nextBackup = null;
            return;
        }

        // The next run is counted from the later of the newest snapshot time and the last
        // scheduled attempt. With no history at all it runs in one minute.
        List<Snapshot> known = snapshots;
        Instant due = known.isEmpty() ? null : known.get(known.size() - 1).time();
        Instant lastRun = lastAttempt;
        if (lastRun != null && (due == null || lastRun.isAfter(due))) {
            due = lastRun;
        }
        due = due == null ? Instant.now().plus(Duration.ofMinutes(1)) : due.plus(config.every());
        // A due time is never sooner than one minute ahead. Example: with every 1h, a last backup
        // at 10:00 and the time now 12:30, 11:00 is raised to 12:31.
        Instant floor = Instant.now().plus(Duration.ofMinutes(1));
        if (due.isBefore(floor)) {
            due = floor;
        }
        nextBackup = due;
        long delay = Math.max(1, Duration.between(Instant.now(), due).toMillis());
        // The timer's failure is discarded here. backup itself re-arms after each scheduled run.
        timer = Bukkit.getAsyncScheduler().runDelayed(plugin,
                task -> backup("scheduled", true).exceptionally(failure -> null),
                delay, TimeUnit.MILLISECONDS);
    }

    public void playerSeen() {
        playersSeen = true;
    }


    /**
     * Checks under the shared lock. A full check reads every pack (fraction 1.0); otherwise it
     * reads verify-percent of them. The result is recorded in state the same way as the periodic
     * check.
     */
    public CompletableFuture<Maintenance.Report> verify(boolean full) {
        return submit(full ? "checking everything" : "checking", () -> {
            Repository opened = repository();
            try (Repository.Lock lock = opened.lock(false)) {
                Maintenance.Report report = new Maintenance(opened, stopping::get)
                        .check(full ? 1.0 : settings.verifyPercent() / 100.0, null, new Random());
                recordCheck(report);
                return report;
            }
        });
    }

    public record Pruned(int removed, int kept, long freed) {}

    /**
     * Unlike upkeep, this always collects space after applying retention, and it ignores the daily
     * limit.
     */
    public CompletableFuture<Pruned> prune() {
        return submit("cleaning up", () -> {
            Repository opened = repository();
            try (Repository.Lock lock = opened.lock(true)) {
                Settings config = settings;
                Maintenance tidy = new Maintenance(opened, stopping::get);
                Maintenance.Forgotten forgotten = tidy.forget(config.retention(), config.maxSize(), ZoneId.systemDefault());
                Maintenance.Collected collected = tidy.collect(
                        new Session.Options(config.level(), 16L << 20, config.minFree()), 0.3);
                state.setProperty("last-collect", Long.toString(System.currentTimeMillis()));
                saveState();
                refresh();
                return new Pruned(forgotten.removed().size(), forgotten.kept(), collected.bytesFreed());
            }
        });
    }

    /**
     * Rebuilds the index under the exclusive lock, then refreshes the cached snapshot list.
     */
    public CompletableFuture<Maintenance.Rebuilt> repair() {
        return submit("repairing", () -> {
            Repository opened = repository();
            try (Repository.Lock lock = opened.lock(true)) {
                Maintenance.Rebuilt rebuilt = new Maintenance(opened, stopping::get).rebuildIndex();
                refresh();
                return rebuilt;
            }
        });
    }

    /**
     * Sets or clears the pin and refreshes, so pinned() reflects the change.
     */
    public CompletableFuture<Snapshot> pin(Snapshot snapshot, boolean on) {
        return submit("pinning", () -> {
            Repository opened = repository();
            try (Repository.Lock lock = opened.lock(true)) {
                opened.pin(snapshot.id(), on);
                refresh();
                return snapshot;
            }
        });
    }

    /**
     * Deletes the snapshot record under the exclusive lock. The data it alone used is freed only
     * by a later collect.
     */
    public CompletableFuture<Snapshot> forget(Snapshot snapshot) {
        return submit("removing a backup", () -> {
            Repository opened = repository();
            try (Repository.Lock lock = opened.lock(true)) {
                opened.deleteSnapshot(snapshot);
                refresh();
                return snapshot;
            }
        });
    }


    /**
     * Root-relative paths of the data folder, the repository and the running jar, which are passed
     * to Restore.expand. The repository is left out when it is the root itself (empty path). If
     * the jar's location can't be found, the jar is simply not added.
     */
    public Set<String> protectedPaths() {
        Set<String> protectedPaths = new HashSet<>();
        String us = Sources.relative(root, home);
        if (us != null) {
            protectedPaths.add(us);
        }
        String repo = Sources.relative(root, settings.repository());
        if (repo != null && !repo.isEmpty()) {
            protectedPaths.add(repo);
        }
        try {
            Path jar = Path.of(XBackup.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            String jarPath = Sources.relative(root, jar);
            if (jarPath != null) {
                protectedPaths.add(jarPath);
            }
        } catch (Exception ignored) {
        }
        return protectedPaths;
    }

    /**
     * A dry run under the shared lock. It writes nothing to disk.
     */
    public CompletableFuture<Restore.Plan> plan(Snapshot snapshot, List<String> roots) {
        return submit("planning a restore", () -> {
            Repository opened = repository();
            try (Repository.Lock shared = opened.lock(false)) {
                List<Restore.Item> items = Restore.expand(opened, snapshot, roots, protectedPaths());
                return Restore.dryRun(opened, items, root);
            }
        });
    }

    public record Staged(Restore.Written written, List<String> jars) {}

    /**
     * Refuses to run while an earlier restore is waiting. It clears the staged folder and demands
     * room for the plan's bytes plus min-free. If writing fails, the partial stage is deleted and
     * Swap.schedule is never reached.
     */
    public CompletableFuture<Staged> stage(Snapshot snapshot, List<String> roots) {
        return submit("staging a restore", () -> {
            Path folder = restoreFolder();
            if (Swap.pending(folder) != null) {
                throw new IOException("A restore is already waiting for the next start. /backup restore cancel first.");
            }
            Repository opened = repository();
            try (Repository.Lock shared = opened.lock(false)) {
                List<Restore.Item> items = Restore.expand(opened, snapshot, roots, protectedPaths());
                Restore.Plan plan = Restore.dryRun(opened, items, root);
                Path staged = folder.resolve(Swap.STAGED);
                Swap.deleteTree(staged);
                Files.createDirectories(staged);
                long free = Files.getFileStore(staged).getUsableSpace();
                if (free < plan.bytes() + settings.minFree()) {
                    throw new Session.NoSpaceException("Restoring that needs " + Sizes.format(plan.bytes())
                            + " and only " + Sizes.format(free) + " is free (keeping retention.min-free-space).");
                }
                Restore.Written written;
                try {
                    written = Restore.write(opened, items, staged, root, false,
                            new Throttle(settings.readLimit()), stopping::get,
                            message -> progress("staging a restore", message));
                } catch (IOException failure) {
                    Swap.deleteTree(staged);
                    throw failure;
                }
                // SQLite items are flagged so Swap can treat them as databases when it moves them
                // at the next start.
                List<Swap.Entry> moves = new ArrayList<>();
                for (Restore.Item item : items) {
                    moves.add(new Swap.Entry(item.path(), item.node().kind() == Tree.Kind.SQLITE));
                }
                Swap.schedule(folder, snapshot.id().hex(), moves);

                // Lists the restored jar files: items that are jars themselves, and jars sitting
                // directly inside a restored folder. Jars in deeper subfolders are not listed.
                List<String> jars = new ArrayList<>();
                for (Restore.Item item : items) {
                    if (item.path().endsWith(".jar") && item.node().kind() != Tree.Kind.DIR) {
                        jars.add(item.path());
                    } else if (item.node().kind() == Tree.Kind.DIR) {
                        for (Tree.Node child : opened.tree(item.node().ref()).nodes()) {
                            if (child.name().endsWith(".jar") && child.kind() != Tree.Kind.DIR) {
                                jars.add(item.path() + "/" + child.name());
                            }
                        }
                    }
                }
                return new Staged(written, jars);
            }
        });
    }

    public CompletableFuture<Boolean> cancelRestore() {
        return submit("cancelling a restore", () -> Swap.cancel(restoreFolder()));
    }

    public CompletableFuture<Swap.Pending> pendingRestore() {
        return submit(null, () -> Swap.pending(restoreFolder()));
    }


    /**
     * Copies to each enabled remote in config order, under one shared lock. Remotes left once
     * stopping is set are skipped. A remote that fails records its own status and does not stop
     * the others.
     */
    private void syncRemotes() {
        Map<String, RemoteConfig> remotes = remoteSettings;
        if (remotes.values().stream().noneMatch(RemoteConfig::enabled)) {
            return;
        }
        try (Repository.Lock shared = repository.lock(false)) {
            for (Map.Entry<String, RemoteConfig> entry : remotes.entrySet()) {
                if (!entry.getValue().enabled() || stopping.get()) {
                    continue;
                }
                String name = entry.getKey();
                progress("copying", name);
                long timed = System.nanoTime();
                try (Backend remote = Remotes.open(name, entry.getValue(), remotesContext())) {
                    Mirror.Result copied = Mirror.push(repository, remote, stopping::get,
                            message -> progress("copying to " + name, message));
                    remoteStatus.put(name, "up to date (" + Sizes.format(copied.bytesSent()) + " sent in "
                            + seconds((System.nanoTime() - timed) / 1_000_000)
                            + ", " + LocalTime.now().withNano(0) + ")"
                            + (copied.held() == null ? "" : "; kept some files: see the console"));
                    if (copied.filesSent() > 0 || copied.filesDeleted() > 0) {
                        logger.info("Copied to " + name + ": " + copied.filesSent() + " files ("
                                + Sizes.format(copied.bytesSent()) + ") sent, " + copied.filesDeleted() + " removed.");
                    }
                    if (copied.held() != null) {
                        logger.warning("Copying to " + name + ": " + copied.held() + ".");
                    }
                } catch (Exception failed) {
                    String why = describe(failed);
                    remoteStatus.put(name, "failed: " + why);
                    logger.warning("Couldn't copy the backups to " + name + ": " + why);
                }
            }
        } catch (IOException busy) {
            logger.warning("Couldn't copy the backups to the remotes: " + describe(busy));
        }
    }

    /**
     * A manual copy to one remote. An unknown name fails the future. Any failure is recorded in
     * remoteStatus and then rethrown to the caller.
     */
    public CompletableFuture<Mirror.Result> push(String name) {
        return submit("copying to " + name, () -> {
            RemoteConfig remote = remoteSettings.get(name);
            if (remote == null) {
                throw new IOException("There's no remote named " + name + " in config.yml.");
            }
            Repository opened = repository();
            try (Repository.Lock shared = opened.lock(false);
                 Backend target = Remotes.open(name, remote, remotesContext())) {
                Mirror.Result copied = Mirror.push(opened, target, stopping::get,
                        message -> progress("copying to " + name, message));
                remoteStatus.put(name, "up to date (" + LocalTime.now().withNano(0) + ")");
                if (copied.held() != null) {
                    logger.warning("Copying to " + name + ": " + copied.held() + ".");
                }
                return copied;
            } catch (Exception failed) {
                remoteStatus.put(name, "failed: " + describe(failed));
                throw failed;
            }
        });
    }

    /**
     * Runs Mirror.tidy on one remote under the shared lock. The summary is logged only when delete
     * is true.
     */
    public CompletableFuture<Maintenance.Tidy> tidy(String name, boolean delete) {
        return submit("tidying " + name, () -> {
            RemoteConfig remote = remoteSettings.get(name);
            if (remote == null) {
                throw new IOException("There's no remote named " + name + " in config.yml.");
            }
            Repository opened = repository();
            try (Repository.Lock shared = opened.lock(false);
                 Backend target = Remotes.open(name, remote, remotesContext())) {
                Maintenance.Tidy tidied = Mirror.tidy(opened, target, delete, stopping::get,
                        message -> progress("tidying " + name, message));
                if (delete) {
                    logger.info("Tidied " + name + ": removed " + tidied.extra().size() + " backups only it had and "
                            + tidied.packs() + " packs (" + Sizes.format(tidied.bytes()) + ")"
                            + (tidied.keptPacks() == 0 ? "." : "; kept " + tidied.keptPacks() + " packs a backup here needs."));
                }
                return tidied;
            }
        });
    }

    /**
     * Name and type are checked on the calling thread, which throws IllegalArgumentException. The
     * network steps run on an async task and report through reply. Dropbox takes two calls:
     * without a code it sends the link, and with a code it completes the link. Drive and OneDrive
     * use a device code and wait for the user to finish.
     */
    public void link(String name, String only, Consumer<String> reply) {
        RemoteConfig remote = remoteSettings.get(name);
        if (remote == null) {
            throw new IllegalArgumentException("There's no remote named " + name + " in config.yml.");
        }
        String type = remote.type().strip().toLowerCase(Locale.ROOT);
        if (!List.of("drive", "onedrive", "dropbox").contains(type)) {
            throw new IllegalArgumentException(name + " is a " + type
                    + " remote; only drive, onedrive and dropbox are linked.");
        }
        String plain = text(name);
        plugin.tasks().async(() -> {
            try {
                if (type.equals("dropbox")) {
                    if (only == null) {
                        reply.accept("Open " + link(OAuth.dropboxUrl(home, name, remote), "this link")
                                + ", allow xBackup, then run <highlight>/backup link " + plain
                                + " \\<code></highlight> with the code Dropbox shows.");
                        return;
                    }
                    OAuth.dropboxCode(home, name, remote, only);
                } else {
                    OAuth.DeviceCode device = OAuth.start(name, type, remote);
                    reply.accept("Go to " + link(device.url(), device.url())
                            + " on any device and enter <highlight>" + text(device.userCode())
                            + "</highlight>. Waiting...");
                    OAuth.finish(home, name, type, remote, device, stopping::get);
                }
                reply.accept("<success>Linked</success> " + plain
                        + ". Backups are copied to it from the next one;"
                        + " <highlight>/backup copy " + plain + "</highlight> copies them now.");
            } catch (IOException | RuntimeException failed) {
                reply.accept("<error>Couldn't link " + plain + ": " + text(describe(failed)) + "</error>");
            }
        });
    }

    /**
     * Escapes MiniMessage tags so names and error text show as plain text. null becomes "".
     */
    private static String text(String raw) {
        return MiniMessage.miniMessage().escapeTags(raw == null ? "" : raw);
    }

    /**
     * Only https URLs without whitespace, quotes, backslashes or angle brackets become a clickable
     * link. Anything else is shown escaped as plain text.
     */
    private static String link(String url, String drawn) {
        if (url != null && url.matches("https://[^\\s'\\\\<>]+")) {
            return "<click:open_url:'" + url + "'><highlight><underlined>" + text(drawn)
                    + "</underlined></highlight></click>";
        }
        return text(url);
    }

    /**
     * Each call builds a new Throttle from the current upload limit.
     */
    public Remotes.Context remotesContext() {
        return new Remotes.Context(home, new Throttle(settings.uploadLimit()), logger, backends::get);
    }


    public Map<String, RemoteConfig> remotes() {
        return remoteSettings;
    }

    /**
     * A read-only view that still shows later updates.
     */
    public Map<String, String> remoteStatus() {
        return Collections.unmodifiableMap(remoteStatus);
    }

    public List<Snapshot> snapshots() {
        return snapshots;
    }

    public boolean pinned(Snapshot snapshot) {
        return pins.contains(snapshot.id());
    }

    /**
     * "latest" and "last" are accepted in any case. Any other ref needs at least 4 characters and
     * must be the start of exactly one id. Example: if two ids begin "ab12", "ab12" is refused as
     * ambiguous and "ab12c" picks one.
     */
    public Snapshot find(String ref) {
        List<Snapshot> all = snapshots;
        if (all.isEmpty()) {
            throw new IllegalArgumentException("There are no backups yet.");
        }
        String wanted = ref.strip().toLowerCase(Locale.ROOT);
        if (wanted.equals("latest") || wanted.equals("last")) {
            return all.get(all.size() - 1);
        }
        if (wanted.length() < 4) {
            throw new IllegalArgumentException("Give at least 4 characters of the backup's id, or latest.");
        }
        Snapshot match = null;
        for (Snapshot snapshot : all) {
            if (snapshot.id().hex().startsWith(wanted)) {
                if (match != null) {
                    throw new IllegalArgumentException("More than one backup starts with " + wanted + "; give more of it.");
                }
                match = snapshot;
            }
        }
        if (match == null) {
            throw new IllegalArgumentException("No backup's id starts with " + wanted + ". /backup list shows them.");
        }
        return match;
    }

    public String activity() {
        return activity;
    }

    public String problem() {
        return problem;
    }

    public Instant nextBackup() {
        return nextBackup;
    }

    public long repositoryBytes() {
        return repositoryBytes;
    }

    public Backup.Result lastResult() {
        return lastResult;
    }

    public Settings settings() {
        return settings;
    }

    /**
     * Reports "never" until a check has been recorded. After that it gives the time elapsed and
     * the stored result.
     */
    public String lastCheck() {
        String atText = state.getProperty("last-verify");
        if (atText == null) {
            return "never";
        }
        Duration since = Duration.ofMillis(System.currentTimeMillis() - Long.parseLong(atText));
        return Durations.format(since) + " ago, " + state.getProperty("last-verify-result", "?");
    }

    public BackupSnapshot toApi(Snapshot snapshot) {
        return new BackupSnapshot(snapshot.id().hex(), snapshot.time(),
                Duration.ofMillis(snapshot.durationMillis()), snapshot.reason(),
                snapshot.files(), snapshot.bytes(), snapshot.added(),
                Duration.ofMillis(snapshot.pauseMillis()), pinned(snapshot), snapshot.warnings());
    }

    /**
     * Reads each volatile field once, so the newest backup and the count come from the same list.
     */
    public BackupStatus status() {
        List<Snapshot> all = snapshots;
        return new BackupStatus(activity, all.isEmpty() ? null : toApi(all.get(all.size() - 1)),
                nextBackup, all.size(), repositoryBytes, problem);
    }


    /**
     * Without listeners, the hop to the main thread is skipped. Otherwise the event runs on the
     * main thread, and the backup waits for it with a limit of 30 units set by MainThread.call.
     */
    private boolean fireStart(String reason) throws Exception {
        if (BackupStartEvent.getHandlerList().getRegisteredListeners().length == 0) {
            return true;
        }
        return MainThread.call(plugin.tasks(), 30, () -> {
            BackupStartEvent event = new BackupStartEvent(reason);
            Bukkit.getPluginManager().callEvent(event);
            return !event.isCancelled();
        });
    }

    /**
     * Fired from the worker thread that runs the backup, not from the main thread.
     */
    private void fireFinished(Snapshot snapshot) {
        if (BackupFinishedEvent.getHandlerList().getRegisteredListeners().length > 0) {
            Bukkit.getPluginManager().callEvent(new BackupFinishedEvent(toApi(snapshot)));
        }
    }

    /**
     * Also fired from the worker thread.
     */
    private void fireFailed(String reason, String error) {
        if (BackupFailedEvent.getHandlerList().getRegisteredListeners().length > 0) {
            Bukkit.getPluginManager().callEvent(new BackupFailedEvent(reason, error));
        }
    }

    /**
     * An empty message disables the broadcast. Sending is deferred to the next tick, with the
     * elapsed time filling the time placeholder when it is given.
     */
    private void broadcast(Message message, String duration) {
        if (message.isEmpty()) {
            return;
        }
        plugin.tasks().nextTick(() -> Bukkit.broadcast(
                duration == null ? message.chat() : message.chat(Placeholders.text("time", duration))));
    }


    private Path stateFile() {
        return home.resolve("state.properties");
    }

    /**
     * A missing file leaves the state empty. An unreadable file, or a malformed escape that makes
     * Properties.load throw IllegalArgumentException, is logged and the plugin continues with what
     * was loaded.
     */
    private void loadState() {
        try {
            if (Files.exists(stateFile())) {
                state.load(new StringReader(Files.readString(stateFile(), StandardCharsets.UTF_8)));
            }
        } catch (IOException | IllegalArgumentException corrupt) {
            logger.warning("Couldn't read " + stateFile() + "; starting it again: " + corrupt.getMessage());
        }
    }

    /**
     * Writes to a .part file and then renames it with ATOMIC_MOVE, so state.properties holds
     * either the old contents or the new ones. A failure is only logged.
     */
    private void saveState() {
        try {
            StringWriter out = new StringWriter();
            state.store(out, "xBackup's own bookkeeping: when it last checked and cleaned up. Safe to delete.");
            Path part = home.resolve("state.properties.part");
            Files.writeString(part, out.toString(), StandardCharsets.UTF_8);
            Files.move(part, stateFile(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException failed) {
            logger.warning("Couldn't save " + stateFile() + ": " + failed.getMessage());
        }
    }


    /**
     * Resumes any world pause before waiting for the worker, so the server is not left paused
     * while a job winds down. It waits 10 seconds, then interrupts, and closes the repository
     * last.
     */
    public void stop() {
        stopping.set(true);
        ScheduledTask pending = timer;
        if (pending != null) {
            pending.cancel();
        }
        WorldPause paused = pause;
        if (paused != null) {
            paused.resumeNow();
        }
        worker.shutdown();
        try {
            if (!worker.awaitTermination(10, TimeUnit.SECONDS)) {
                logger.warning("A backup job didn't stop within 10 seconds; it's abandoned. Nothing it wrote is used.");
                worker.shutdownNow();
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        if (repository != null) {
            try {
                repository.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Unwraps CompletionException and ExecutionException to reach the real cause. A
     * NoSuchFileException whose message has no space (just a path) reads "a file disappeared:
     * path". A blank message falls back to the exception's simple class name.
     */
    public static String describe(Throwable failure) {
        Throwable root = failure;
        while ((root instanceof CompletionException || root instanceof ExecutionException) && root.getCause() != null) {
            root = root.getCause();
        }
        if (root instanceof NoSuchFileException missing && missing.getMessage() != null
                && !missing.getMessage().contains(" ")) {
            return "a file disappeared: " + missing.getMessage();
        }
        if (root instanceof AccessDeniedException denied) {
            return "access denied to " + denied.getMessage();
        }
        String message = root.getMessage();
        return message == null || message.isBlank() ? root.getClass().getSimpleName() : message;
    }

    /**
     * Example: 750 becomes "750 ms", 12345 becomes "12.3s", and anything of 60000 or more goes to
     * Durations.format.
     */
    static String seconds(long millis) {
        if (millis < 1000) {
            return millis + " ms";
        }
        return millis < 60_000 ? String.format("%.1fs", millis / 1000.0)
                : Durations.format(Duration.ofMillis(millis));
    }

    /**
     * Entry names at the top of the newest backup, as set by the last refresh. The list is empty
     * when there are no backups or the tree could not be read.
     */
    public List<String> topLevel() {
        return topLevel;
    }
}
