package co.callavan.xbackup.backup;

import co.callavan.xbackup.store.Hash;
import co.callavan.xbackup.store.Maintenance;
import co.callavan.xbackup.store.Repository;
import co.callavan.xbackup.store.Session;
import co.callavan.xbackup.store.Snapshot;
import co.callavan.xbackup.store.Throttle;
import co.callavan.xbackup.store.Tree;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

// Takes one backup: the worlds are read once while the server runs, then again while it is paused,
// reusing the first read; then plugins and server files are read, the new packs checked, and the
// snapshot committed.
public final class Backup {

    private Backup() {
    }

    // Holds the server still while the worlds are read the second time.
    public interface Pause {

        /**
         * Holds nothing still and reports a pause of 0 ms.
         */
        Pause NONE = new Pause() {
            public long pause() {
                return 0;
            }

            public void resume() {
            }
        };

        /**
         * The returned value is stored in the snapshot as its pause in milliseconds.
         */
        long pause() throws Exception;

        void resume();
    }

    // One plugin paused before its folder is read. It has to return when the plugin is quiet, not
    // when the pause request was accepted, because the bytes are read on this thread next.
    public interface Quiet {
        /// Throws if it cannot be quiet.
        void pause() throws Exception;
        void resume();
    }

    // How long a plugin gets to pause its writes before its folder is read anyway.
    static volatile long quietTimeoutMillis = 30_000;

    // Reads one folder while its plugin has paused its writes. A plugin that doesn't pause in time,
    // or fails to, is read anyway with a warning; one that pauses late is resumed once it has.
    private static Tree.Node quietly(Quiet quiet, String name, List<String> warnings, Read read)
            throws IOException {
        // Completed by the pauser thread, normally or with what pause threw.
        CompletableFuture<Void> paused = new CompletableFuture<>();
        // A daemon thread, so a plugin that never returns cannot keep the server from closing.
        Thread pauser = new Thread(() -> {
            try {
                quiet.pause();
                paused.complete(null);
            } catch (Throwable t) {
                paused.completeExceptionally(t);
            }
        }, "xBackup quiet moment");
        pauser.setDaemon(true);
        pauser.start();
        // Also stays true when pause threw, so resume is still called for a failed pause.
        boolean stopped = true;
        try {
            paused.get(quietTimeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException t) {
            // The pause may still complete later, so resume is deferred until it does rather than
            // called now.
            stopped = false;
            warnings.add(name + ": its plugin didn't pause its writes within "
                    + quietTimeoutMillis / 1000 + " s, so it was read while it may have been writing.");
        } catch (ExecutionException e) {
            // Falls back to the ExecutionException itself when it has no cause.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            warnings.add(name + ": its plugin couldn't pause its writes ("
                    + (cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage())
                    + "), so it was read anyway.");
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The folder is still read, and resume waits for the
            // pause as on a timeout.
            Thread.currentThread().interrupt();
            stopped = false;
        }
        try {
            // The folder is read whatever the pause outcome was.
            return read.read();
        } finally {
            if (stopped) {
                resume(quiet, name, warnings);
            }
            else {
                // The backup may be done by the time a late pause completes, so a failing resume
                // is dropped, not warned about. A pause that never returns is never resumed.
                paused.whenComplete((none, t) -> resume(quiet, name, null));
            }
        }
    }

    /**
     * Only RuntimeExceptions are caught. With null warnings the failure is ignored.
     */
    private static void resume(Quiet quiet, String name, List<String> warnings) {
        try {
            quiet.resume();
        } catch (RuntimeException e) {
            if (warnings != null) {
                warnings.add(name + ": its plugin's resume failed: " + e.getMessage());
            }
        }
    }

    private interface Read {
        Tree.Node read() throws IOException;
    }

    public record Plan(
            Path root,
            List<String> worlds,
            List<String> others,
            List<String> excludes,
            // Paths under the server folder that are never backed up.
            Set<Path> skip,
            // Keyed by server-relative directory.
            Map<String, Quiet> quiet,
            String reason,
            String source,
            Path temp,
            Throttle throttle,
            Session.Options options) {
    }

    // What a run reports: the snapshot, and how expensive it was. `pass1Millis` is how long the
    // first read of the worlds, with the server running, took.
    public record Result(Snapshot snapshot, long chunksRead, long chunksReused, long pass1Millis) {
    }

    public static Result run(
            Repository repository,
            Plan plan,
            Pause pause,
            Databases copier,
            BooleanSupplier cancelled,
            Consumer<String> phase) throws Exception {
        Instant started = Instant.now();
        List<String> lostPackWarnings = new ArrayList<>();
        // Packs the index lists but that no longer exist are dropped first, so their data is
        // stored again instead of referenced.
        List<Hash> lost = repository.dropMissingPacks();
        if (!lost.isEmpty()) {
            // Once per run, not per chunk.
            lostPackWarnings.add(lost.size() + " pack"
                    + (lost.size() == 1 ? " the index listed was" : "s the index listed were")
                    + " missing (" + lost.get(0).shortHex()
                    + (lost.size() > 1 ? ", ..." : "")
                    + "). This backup stored their data again where the files still have it; "
                    + "older backups that used them are damaged. /backup verify full says which.");
        }

        List<Snapshot> previous = repository.snapshots(new ArrayList<>());
        // The last snapshot in the list is the reference for reuse. With none, every file is read
        // as new.
        Snapshot last = previous.isEmpty() ? null : previous.get(previous.size() - 1);
        Reference reference = last == null
                ? Reference.NONE
                : Reference.of(repository, last.tree(), last.time().toEpochMilli());

        Path root = plan.root().toAbsolutePath().normalize();
        Selection selection = new Selection(plan.worlds(), plan.excludes(), plan.skip());

        try (Session session = repository.session(plan.options())) {
            phase.accept("reading the worlds");
            long pass1Start = System.currentTimeMillis();
            // Pass 1 runs without the database copier while the server runs. Its nodes reach the
            // snapshot only through pass 2's overlay reference.
            Scanner pass1Scanner = new Scanner(session, reference, false, root, selection, Map.of(),
                    plan.throttle(), null, plan.temp(), cancelled);
            for (String world : plan.worlds()) {
                pass1Scanner.scan(root.resolve(world), world);
            }
            long pass1Millis = System.currentTimeMillis() - pass1Start;

            phase.accept("saving the worlds");
            Map<String, Tree.Node> worldTrees = new LinkedHashMap<>();
            long pauseStart = System.nanoTime();
            long pauseMillis;
            Scanner pass2;
            long autosaveOffMillis;
            try {
                // resume in the finally runs even when pause itself throws.
                pauseMillis = pause.pause();
                phase.accept("reading what changed during the pause");
                // Pass 1's nodes are dated from when pass 1 started, not when it ended.
                Reference pass2Reference = Reference.overlay(
                        pass1Scanner.nodes, pass1Scanner.regions, pass1Start, reference);
                pass2 = new Scanner(session, pass2Reference, true, root, selection, Map.of(),
                        plan.throttle(), copier, plan.temp(), cancelled);
                for (String world : plan.worlds()) {
                    Tree.Node changed = pass2.scan(root.resolve(world), world);
                    // Only worlds pass 2 returned a node for are handed to the root scan
                    // ready-made.
                    if (changed != null) {
                        worldTrees.put(world, changed);
                    }
                }
            } finally {
                pause.resume();
                // Covers pause() itself and all of pass 2.
                autosaveOffMillis = (System.nanoTime() - pauseStart) / 1_000_000;
            }

            phase.accept("reading plugins and server files");
            List<String> allTopLevel = new ArrayList<>(plan.worlds());
            allTopLevel.addAll(plan.others());
            Selection rootSelection = new Selection(allTopLevel, plan.excludes(), plan.skip());
            // A copy, so quiet folders added below don't change worldTrees.
            Map<String, Tree.Node> replacements = new HashMap<>(worldTrees);
            List<String> quietWarnings = new ArrayList<>();
            Scanner rootScanner = new Scanner(
                    session, reference, true, root, rootSelection, replacements, plan.throttle(),
                    copier, plan.temp(), cancelled);
            for (Map.Entry<String, Quiet> quiet : plan.quiet().entrySet()) {
                // Only folders that are backed up and weren't already read as a world.
                String name = quiet.getKey();
                // Quiet keys are server-relative folders. Excluded folders, and ones already read
                // as worlds, are left for the root scan's own rules.
                if (rootSelection.choose(name, root.resolve(name)) == Selection.Choice.INCLUDE
                        && !replacements.containsKey(name)) {
                    Tree.Node tree = quietly(quiet.getValue(), name, quietWarnings,
                            () -> rootScanner.scan(root.resolve(name), name));
                    if (tree != null) {
                        replacements.put(name, tree);
                    }
                }
            }
            Tree.Node serverRoot = rootScanner.scanRoot(root);
            if (serverRoot == null) {
                throw new IOException("Couldn't read the server folder " + root + ".");
            }

            phase.accept("checking what was written");
            // Flushed before asking for packsWritten so the last pack is written and counted.
            session.flush();
            Set<Hash> fresh = new HashSet<>(session.packsWritten());
            if (!fresh.isEmpty()) {
                // Only this run's new packs are checked. Any problem aborts the run before commit,
                // so no snapshot refers to them.
                Maintenance.Report newPacks = new Maintenance(repository, cancelled)
                        .check(0.0, fresh, new Random());
                if (!newPacks.ok()) {
                    throw new IOException("What was just written doesn't read back correctly: "
                            + newPacks.problems().get(0) + " The backup was not saved.");
                }
            }

            // Order: lost-pack notice, pass 2, quiet moments, root scan.
            List<String> warnings = new ArrayList<>(lostPackWarnings);
            warnings.addAll(pass2.warnings);
            warnings.addAll(quietWarnings);
            warnings.addAll(rootScanner.warnings);

            Snapshot snapshot = new Snapshot(
                    null, started, Instant.now(), serverRoot.ref(),
                    last == null ? null : last.id(),
                    plan.reason(),
                    pass2.files + rootScanner.files,
                    pass2.bytes + rootScanner.bytes,
                    session.addedBytes(),
                    pauseMillis,
                    autosaveOffMillis,
                    plan.source(),
                    warnings);

            return new Result(session.commit(snapshot),
                    pass2.chunksRead + pass1Scanner.chunksRead,
                    pass2.chunksReused,
                    pass1Millis);
        } finally {
            // Remove the database copies left in the scratch folder.
            if (Files.isDirectory(plan.temp())) {
                // Runs even when the backup failed. Only top-level entries whose names start with
                // "db-" are removed.
                try (Stream<Path> stale = Files.list(plan.temp())) {
                    for (Path left : (Iterable<Path>) stale::iterator) {
                        if (left.getFileName().toString().startsWith("db-")) {
                            Files.deleteIfExists(left);
                        }
                    }
                }
            }
        }
    }
}
