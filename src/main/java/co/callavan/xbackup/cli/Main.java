/*
 * Parses options and a command, then lists backups, verifies the local repository, or restores one
 * backup either in place or into another folder. run calls parse, which fills the option fields
 * and collects the plain words; run then removes the first word as the command, and restore takes
 * the next word as the backup id and the rest as paths. Every command opens the repository through
 * open, which reads a remote (downloading its metadata into a scratch folder that is deleted
 * afterwards) or the local one. An in-place restore claims the running lock, checks for open
 * worlds, stages the files, checks again, then schedules and applies a swap; a --to restore writes
 * straight into the target.
 */
package co.callavan.xbackup.cli;

import co.callavan.xbackup.remote.Fetch;
import co.callavan.xbackup.remote.RemoteConfig;
import co.callavan.xbackup.remote.Remotes;
import co.callavan.xbackup.remote.RestoreSettings;
import co.callavan.xbackup.remote.SecretFile;
import co.callavan.xbackup.restore.Restore;
import co.callavan.xbackup.restore.ServerCheck;
import co.callavan.xbackup.restore.Swap;
import co.callavan.xbackup.store.Backend;
import co.callavan.xbackup.store.LocalBackend;
import co.callavan.xbackup.store.Maintenance;
import co.callavan.xbackup.store.Repository;
import co.callavan.xbackup.store.Sizes;
import co.callavan.xbackup.store.Snapshot;
import co.callavan.xbackup.store.Throttle;
import co.callavan.xbackup.store.Tree;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The command-line tool: lists, restores and verifies backups without a running server,
 * from the local repository or from a remote.
 *
 * <p>{@link #run(String[])} parses the command line and dispatches to the command.
 */
public final class Main {

    /**
     * Times are shown in the machine's time zone.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());

    private final PrintStream out;
    private final BufferedReader in;
    /**
     * Set by parse, from --server or else guessServer, and never null after it; restore compares
     * the jar and repository locations against it with startsWith.
     */
    private Path server;
    private Path repositoryFolder;
    private String remote;
    /**
     * Null means restore in place over the server folder; any value sends the restore to that
     * folder instead.
     */
    private Path to;
    private boolean dryRun;
    private boolean yes;
    private boolean full;
    private boolean allowLinksOutside;
    /**
     * Plain words in order; run removes the command from the front and restore then removes the
     * backup id, so what is left are the paths.
     */
    private final List<String> arguments = new ArrayList<>();

    /**
     * Output and the confirmation input are passed in rather than taken from System, so run can be
     * driven with any pair of streams.
     */
    Main(PrintStream out, BufferedReader in) {
        this.out = out;
        this.in = in;
    }

    public static void main(String[] arguments) {
        // The console is read as UTF-8.
        Main main = new Main(System.out,
                new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        // The process exits with run's code, so 2 for a bad command line reaches the shell
        // unchanged.
        System.exit(main.run(arguments));
    }

    /**
     * Returns the exit code: 0, success; 1, something went wrong; 2, the command line didn't.
     */
    int run(String[] arguments) {
        try {
            if (!parse(arguments)) {
                return 2;
            }
            // A help word can come from the command line or from --help and -h, which parse puts
            // at the front; an empty command line prints help but still exits 2, while an explicit
            // help exits 0.
            if (this.arguments.isEmpty() || this.arguments.get(0).equals("help")) {
                help();
                return this.arguments.isEmpty() ? 2 : 0;
            }
            // Removing the command here leaves only the command's own words for restore to read.
            String command = this.arguments.remove(0);
            return switch (command) {
                case "list" -> list();
                case "restore" -> restore();
                case "verify" -> verify();
                default -> {
                    out.println("Unknown command \"" + command + "\".");
                    help();
                    yield 2;
                }
            };
        } catch (Repository.LockedException exception) {
            // Something else holds the repository's lock.
            out.println(exception.getMessage() + " Stop the server first, or wait for the backup to finish.");
            return 1;
        } catch (IOException | IllegalArgumentException exception) {
            out.println("Couldn't do that: " + exception.getMessage());
            return 1;
        }
    }

    /**
     * Returns false, having said why, if it isn't a command line.
     */
    private boolean parse(String[] arguments) {
        // Options may come anywhere, so "restore --to out latest world" sets to and leaves the
        // words [restore, latest, world].
        for (int i = 0; i < arguments.length; i++) {
            String argument = arguments[i];
            switch (argument) {
                case "--dry-run", "-n" -> dryRun = true;
                case "--yes", "-y" -> yes = true;
                case "--full" -> full = true;
                case "--allow-links-outside" -> allowLinksOutside = true;
                // The value is the next element, and ++i below skips it so it isn't read again as
                // an option or a word.
                case "--server", "--repo", "--remote", "--to" -> {
                    if (i + 1 >= arguments.length) {
                        out.println(argument + " needs a value.");
                        return false;
                    }
                    String value = arguments[++i];
                    switch (argument) {
                        case "--server" -> server = Path.of(value).toAbsolutePath().normalize();
                        case "--repo" -> repositoryFolder = Path.of(value).toAbsolutePath().normalize();
                        case "--remote" -> remote = value;
                        // Only --to reaches this branch, since the outer case admits just these
                        // four options.
                        default -> to = Path.of(value).toAbsolutePath().normalize();
                    }
                }
                // Inserted at index 0 so run sees help as the command wherever the flag appeared.
                case "--help", "-h" -> this.arguments.add(0, "help");
                default -> {
                    // Only words starting with -- are rejected; a single-dash word other than -n,
                    // -y and -h is kept as a plain word.
                    if (argument.startsWith("--")) {
                        out.println("Unknown option " + argument + ".");
                        return false;
                    }
                    this.arguments.add(argument);
                }
            }
        }
        // Guessed only when --server wasn't given, so an explicit folder always wins.
        if (server == null) {
            server = guessServer();
        }
        return true;
    }

    /**
     * The folder the jar's plugins folder is in, or else the working folder.
     */
    private static Path guessServer() {
        try {
            // With the jar at /srv/mc/plugins/xBackup.jar, jarFolder is /srv/mc/plugins, its name
            // is plugins, and /srv/mc is returned as the server folder.
            Path jarFolder = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                    .toAbsolutePath().getParent();
            if (jarFolder != null && jarFolder.getFileName() != null
                    && jarFolder.getFileName().toString().equals("plugins") && jarFolder.getParent() != null) {
                return jarFolder.getParent();
            }
        } catch (Exception ignored) {
            // Falls back to the working folder.
        }
        // Reached when the jar isn't inside a folder named plugins or its location can't be turned
        // into a path.
        return Path.of("").toAbsolutePath().normalize();
    }

    private void help() {
        out.println("""
                xBackup's command-line restore. Run it with the server stopped.

                  java -jar xBackup.jar list                          list the backups
                  java -jar xBackup.jar restore <id|latest> [path...] restore everything, or only these paths
                  java -jar xBackup.jar verify [--full]               check the stored data

                Options:
                  --dry-run         show what a restore would change, and change nothing
                  --yes             don't ask before restoring
                  --to <folder>     restore into another folder instead, which must be empty or new
                                    (the server can keep running)
                  --remote <name>   read from a remote in config.yml instead of the local repository
                  --server <folder> the server folder (default: the one this jar's plugins folder is in)
                  --repo <folder>   the repository folder (default: from xBackup's config)
                  --allow-links-outside
                                    restore links that point outside the server folder too;
                                    only for links you made yourself

                Paths are relative to the server folder, such as world, world_nether or
                plugins/xRewind. What's there now is moved to plugins/xBackup/restore/replaced/.""");
    }

    /**
     * Settings, temp files, the restore staging area and the running lock all live under this
     * folder.
     */
    private Path home() {
        return server.resolve("plugins").resolve("xBackup");
    }

    /**
     * Opens the repository: the remote named by --remote, with its metadata downloaded into
     * {@code scratchDirectory}, or else the local one.
     */
    private Repository open(Path scratchDirectory) throws IOException {
        // May be null, in which case a remote can't be used and the local repository falls back to
        // the default folder.
        RestoreSettings settings = RestoreSettings.read(home());
        if (remote != null) {
            if (settings == null || !settings.remotes().containsKey(remote)) {
                throw new IllegalArgumentException("there's no remote named " + remote + " in "
                        + home().resolve(RestoreSettings.NAME)
                        + ". Start the server once with it in config.yml.");
            }
            // A problem reading the passwords is reported but doesn't stop the command; opening
            // the remote may still succeed or fail on its own.
            if (settings.secretsProblem() != null) {
                out.println("Couldn't read the passwords in " + home().resolve(SecretFile.SECRETS) + ": "
                        + settings.secretsProblem());
            }
            RemoteConfig configuration = settings.remotes().get(remote);
            Remotes.Context context = new Remotes.Context(home(), Throttle.NONE, Logger.getLogger("xBackup"),
                    name -> null);
            Backend backend = Remotes.open(remote, configuration, context);
            out.println("Reading " + backend.describe() + "...");
            // Only metadata is downloaded here; a restore later fetches the data it needs with
            // Fetch.data.
            return Fetch.metadata(backend, scratchDirectory, out::println);
        }
        // The local folder comes from --repo first, then the repository named in the settings,
        // then plugins/xBackup/repository.
        Path local = repositoryFolder;
        if (local == null) {
            local = settings != null && settings.repository() != null
                    ? settings.repository() : home().resolve("repository");
        }
        LocalBackend backend = new LocalBackend(local);
        if (!Repository.exists(backend)) {
            throw new IllegalArgumentException("there's no xBackup repository in " + local + ". Use --repo <folder>.");
        }
        return Repository.open(backend, home().resolve("temp"), false);
    }

    /**
     * The remote's backend, for downloading the data a restore needs.
     */
    private Backend remoteBackend() throws IOException {
        // Only called when remote is set and after open has already checked that the settings name
        // this remote, so settings isn't null here.
        RestoreSettings settings = RestoreSettings.read(home());
        return Remotes.open(remote, settings.remotes().get(remote),
                new Remotes.Context(home(), Throttle.NONE, Logger.getLogger("xBackup"), name -> null));
    }

    /**
     * Lists the backups, newest first. A remote's downloaded metadata is deleted afterwards.
     */
    private int list() throws IOException {
        // One scratch folder per remote name; for the local repository the path is computed but
        // open never uses it.
        Path scratch = home().resolve("temp").resolve("remote-" + (remote == null ? "" : remote));
        try (Repository repository = open(scratch);
             Repository.Lock lock = repository.lock(false)) {
            List<String> problems = new ArrayList<>();
            // Unreadable backups are gathered into problems and printed after the list instead of
            // failing the whole listing.
            List<Snapshot> snapshots = repository.snapshots(problems);
            Set<?> pinned = repository.pins();
            out.println(snapshots.size() + " backups in " + repository.backend().describe() + ":");
            // snapshots is walked from its end, which find also treats as the latest, so the
            // newest is printed first.
            for (int i = snapshots.size() - 1; i >= 0; i--) {   // Newest first.
                Snapshot snapshot = snapshots.get(i);
                // Columns: short id, local time, reason padded to 12, total size, and the bytes
                // this backup added, with a pinned marker.
                out.printf("  %s  %s  %-12s %8s  +%s%s%n",
                        snapshot.id().shortHex(), TIME.format(snapshot.time()), snapshot.reason(),
                        Sizes.format(snapshot.bytes()), Sizes.format(snapshot.added()),
                        pinned.contains(snapshot.id()) ? "  pinned" : "");
            }
            problems.forEach(problem -> out.println("  ! " + problem));
            return 0;
        } finally {
            if (remote != null) {
                // Runs even when listing fails, so a remote's downloaded metadata never stays
                // behind.
                Swap.deleteTree(scratch);
            }
        }
    }

    private int verify() throws IOException {
        // Refused before anything is opened, so no remote metadata is downloaded for nothing.
        if (remote != null) {
            throw new IllegalArgumentException("verify reads the local repository; copy it back first, "
                    + "or check the remote with its own tools.");
        }
        // Null is passed as the scratch folder because open only uses it for a remote, which was
        // refused above.
        try (Repository repository = open(null);
             Repository.Lock lock = repository.lock(false)) {
            out.println("Checking " + (full ? "everything" : "the structure and a 10% sample")
                    + " in " + repository.backend().describe() + "...");
            Maintenance.Report report = new Maintenance(repository, () -> false)
                    .check(full ? 1 : 0.10, null, new Random());
            out.println("Read back " + report.packsChecked() + " of " + report.packsTotal() + " packs ("
                    + Sizes.format(report.bytesChecked()) + ") across " + report.snapshots() + " backups.");
            // Any problem found makes the exit code 1, so scripts can tell a damaged repository
            // apart.
            if (!report.ok()) {
                report.problems().forEach(problem -> out.println("  ! " + problem));
                return 1;
            }
            out.println("All good.");
            return 0;
        }
    }

    private int restore() throws IOException {
        // A missing id counts as a bad command line, hence exit code 2 rather than 1.
        if (arguments.isEmpty()) {
            out.println("Which backup? Give its id (from list) or latest.");
            return 2;
        }
        String which = arguments.remove(0);
        List<String> paths = new ArrayList<>();
        for (String argument : arguments) {
            // Each path is normalised first, so describe and the checks below see the same form
            // Restore.expand does.
            paths.add(Restore.normalise(argument));
        }
        if (paths.isEmpty()) {
            // An empty path stands for the whole backup, which describe prints as everything,
            // matching how an empty include covers every path in Selection.
            paths.add("");      // Everything.
        }

        boolean replace = to == null;
        if (!replace && !dryRun) {
            // A --to folder must be empty or new, unless this is a dry run, which writes nothing.
            String problem = ServerCheck.notEmpty(to, server);
            if (problem != null) {
                out.println(problem);
                return 1;
            }
        }
        // Replacing in the server folder needs xBackup's running lock and no open world
        // among the restored paths. A dry run changes nothing, so it checks neither.
        ServerCheck.Claim claim = null;
        // A null claim means something else holds xBackup's running lock, which is reported the
        // same way as an open world.
        if (replace && !dryRun) {
            claim = ServerCheck.claim(home());
            String open = claim == null
                    ? "xBackup holds plugins/xBackup/running.lock"
                    : ServerCheck.worldOpen(server, paths);
            if (open != null) {
                if (claim != null) {
                    // Closed here by hand because the try below, which would close it, is never
                    // reached on this path.
                    claim.close();
                }
                out.println("The server is running (" + open + "). Stop it first, or restore "
                        + "with /backup restore in game, or into an empty folder with --to.");
                return 1;
            }
        }

        Path scratch = home().resolve("temp").resolve("remote-" + (remote == null ? "" : remote));
        // The try takes over the claim so it is released on every exit; a null claim is allowed
        // because try-with-resources skips closing null resources.
        try (ServerCheck.Claim held = claim;
             Repository repository = open(scratch);
             Repository.Lock lock = repository.lock(false)) {
            Snapshot snapshot = find(repository, which);
            // Never restored over: xBackup's own data, this jar, and a local repository
            // inside the server folder.
            Set<String> always = new HashSet<>(Set.of("plugins/xBackup"));
            try {
                Path code = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                // With server /srv/mc and the jar at /srv/mc/plugins/xBackup.jar,
                // plugins/xBackup.jar is added, with / separators on every platform.
                if (code.toAbsolutePath().startsWith(server)) {
                    always.add(server.relativize(code.toAbsolutePath()).toString().replace('\\', '/'));
                }
            } catch (Exception ignored) {
                // The jar's location is unknown: nothing more to leave out.
            }
            // A local repository inside the server folder is left alone too, so a restore can't
            // overwrite the data it reads from.
            if (repository.backend() instanceof LocalBackend local && local.root().startsWith(server)) {
                always.add(server.relativize(local.root()).toString().replace('\\', '/'));
            }
            List<Restore.Item> items = Restore.expand(repository, snapshot, paths,
                    replace ? always : Set.of());
            out.println("Backup " + snapshot.id().shortHex() + " from "
                    + TIME.format(snapshot.time()) + " (" + snapshot.reason() + ").");
            if (replace) {
                // The plan is computed against the current server folder, so the counts describe
                // what would change and nothing is written yet.
                Restore.Plan plan = Restore.dryRun(repository, items, server);
                out.println("Restoring " + describe(paths) + " into " + server + " changes "
                        + plan.changed() + " files" + (plan.changedChunks() > 0
                        ? " (" + plan.changedChunks() + " region chunks)" : "") + ", brings back "
                        + plan.added() + " and sets aside " + plan.removed() + " ("
                        + plan.files() + " files, " + Sizes.format(plan.bytes()) + " in all).");
                plan.examples().forEach(example -> out.println("  " + example));
            } else {
                out.println("Restoring " + describe(paths) + " into " + to + ".");
            }
            // Returning here still releases the claim, the repository and its lock through the
            // try.
            if (dryRun) {
                out.println("Dry run: nothing was changed.");
                return 0;
            }
            // A declined or closed input leaves exit code 1 and nothing changed.
            if (!yes && !confirm()) {
                out.println("Nothing was changed.");
                return 1;
            }
            // A remote's data has to be downloaded before it can be written out.
            if (remote != null) {
                // Data is downloaded only after confirmation, so a dry run or a refusal costs no
                // transfer.
                Fetch.data(remoteBackend(), repository, items, out::println);
            }
            if (replace) {
                Path restoreFolder = home().resolve("restore");
                // A restore already staged in game must be finished or cancelled first, since both
                // use the same restore folder.
                if (Swap.pending(restoreFolder) != null) {
                    out.println("A restore staged in game is waiting in " + restoreFolder + ". Start the"
                            + " server to finish it, or delete " + restoreFolder.resolve(Swap.PENDING)
                            + " to cancel it, then try again.");
                    return 1;
                }
                Path staged = restoreFolder.resolve(Swap.STAGED);
                // Leftovers from an earlier staging are removed so only this backup's files end up
                // in staged.
                Swap.deleteTree(staged);
                Files.createDirectories(staged);
                // Files go into the staging folder, not the server folder; the server folder is
                // passed as the fourth argument here, while a --to restore passes the target
                // folder itself.
                Restore.Written written = Restore.write(repository, items, staged, server,
                        allowLinksOutside, Throttle.NONE, () -> false, out::println);
                out.println("Checked " + written.files() + " files (" + Sizes.format(written.bytes())
                        + "). Putting them in place...");
                List<Swap.Entry> entries = new ArrayList<>();
                for (Restore.Item item : items) {
                    // Each restored path is recorded with whether its tree node is an SQLite file,
                    // for the swap to handle it.
                    entries.add(new Swap.Entry(item.path(),
                            item.node().kind() == Tree.Kind.SQLITE));
                }
                // Check again: a world may have been opened while the restore was staged.
                String intruder = ServerCheck.worldOpen(server, paths);
                // If a world opened in the meantime, the staged files are discarded and the server
                // folder is left untouched.
                if (intruder != null) {
                    Swap.deleteTree(staged);
                    out.println("A world was opened while the restore was staged (" + intruder
                            + "), so nothing was changed. Stop the server, then restore again.");
                    return 1;
                }
                // The swap is scheduled and then applied at once; apply returns the folder holding
                // what was replaced.
                Swap.schedule(restoreFolder, snapshot.id().hex(), entries);
                Path replaced = Swap.apply(restoreFolder, server, line -> out.println("  " + line));
                out.println("Done. What was there before is in " + replaced + "; delete it once you're happy.");
            } else {
                // The target may not exist yet; notEmpty above already refused a non-empty one.
                Files.createDirectories(to);
                Restore.Written written = Restore.write(repository, items, to, to,
                        allowLinksOutside, Throttle.NONE, () -> false, out::println);
                out.println("Wrote " + written.files() + " files (" + Sizes.format(written.bytes())
                        + "), each checked against its backup, into " + to + ".");
            }
            return 0;
        } finally {
            if (remote != null) {
                Swap.deleteTree(scratch);
            }
        }
    }

    private static String describe(List<String> paths) {
        // Only the single empty path means everything; any other list is printed as given,
        // comma-separated.
        return paths.equals(List.of("")) ? "everything" : String.join(", ", paths);
    }

    private boolean confirm() throws IOException {
        out.print("Type yes to restore: ");
        out.flush();
        String line = in.readLine();
        // End of input gives null and counts as no; only yes, in any case and with surrounding
        // spaces, confirms.
        return line != null && line.strip().equalsIgnoreCase("yes");
    }

    private static Snapshot find(Repository repository, String which) throws IOException {
        List<Snapshot> snapshots = repository.snapshots(new ArrayList<>());
        if (snapshots.isEmpty()) {
            throw new IllegalArgumentException("the repository has no backups.");
        }
        // latest and last both take the final element, the same end list prints first as newest.
        if (which.equalsIgnoreCase("latest") || which.equalsIgnoreCase("last")) {
            return snapshots.get(snapshots.size() - 1);
        }
        Snapshot matching = null;
        for (Snapshot snapshot : snapshots) {
            // The typed id is lowered before matching, so an id typed in upper case still matches.
            if (snapshot.id().hex().startsWith(which.toLowerCase(Locale.ROOT))) {
                // Ambiguity is reported as soon as a second backup matches, before the length
                // check below.
                if (matching != null) {
                    throw new IllegalArgumentException("more than one backup starts with " + which
                            + "; give more of it.");
                }
                matching = snapshot;
            }
        }
        // A match still needs at least 4 characters: "ab" naming exactly one backup is refused,
        // while "a" matching two is reported as ambiguous above.
        if (matching == null || which.length() < 4) {
            throw new IllegalArgumentException("no backup's id starts with " + which + ". list shows them.");
        }
        return matching;
    }
}
