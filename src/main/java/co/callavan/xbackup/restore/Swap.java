package co.callavan.xbackup.restore;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Puts a staged restore in place, and undoes it if that fails.
 * <p>
 * {@link #schedule} writes the {@code pending} journal; {@link #apply} moves each
 * staged copy in, putting what was there aside under {@code replaced}, and records
 * every step in the journal, so an apply that was cut off can be run again. If a
 * step fails, what was done is undone and the journal is kept as {@code failed}.
 * {@link #cancel} drops a restore that hasn't touched anything yet.
 */
public final class Swap {

    /** The journal of the restore to put in place. */
    public static final String PENDING = "pending";

    /** Where the restored copies wait. */
    public static final String STAGED = "staged";

    /** Where what was replaced is kept, one folder per restore. */
    public static final String REPLACED = "replaced";

    /** Files that sit next to a database and move with it. */
    private static final String[] DATABASE_FILES = {"-wal", "-shm", "-journal"};

    /** The journal of a restore that failed and was undone. */
    public static final String FAILED = "failed";

    private Swap() {
    }

    /** One path to restore, relative to the server folder; empty for the folder itself. */
    public record Entry(String path, boolean database) {}

    /** A scheduled restore, and how many of its entries are done. */
    public record Pending(String snapshot, String created, List<Entry> entries, int done) {}

    /** Writes the journal of a restore to put in place on the next start. */
    public static void schedule(Path folder, String snapshot, List<Entry> entries)
            throws IOException {
        Properties file = new Properties();
        file.setProperty("snapshot", snapshot);
        // The same stamp names the replaced folder, so it must stay usable as a file name.
        file.setProperty("created", LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")));
        // Read back as the number of path.N and database.N keys. A missing count reads as zero
        // entries.
        file.setProperty("count", Integer.toString(entries.size()));
        for (int index = 0; index < entries.size(); index++) {
            file.setProperty("path." + index, entries.get(index).path());
            file.setProperty("database." + index, Boolean.toString(entries.get(index).database()));
        }

        StringBuilder text = new StringBuilder()
                .append("# A restore xBackup will put in place on the next start. Delete this\n")
                .append("# file (or run /backup restore cancel) to cancel it.\n");
        StringWriter fields = new StringWriter();
        file.store(fields, null);
        text.append(fields);

        // The journal is written whole to a part file, flushed, then renamed over pending, so a
        // reader sees either the old journal or all of the new one.
        Path part = folder.resolve(PENDING + ".part");
        Files.writeString(part, text, StandardCharsets.UTF_8);
        force(part);
        Files.move(part, folder.resolve(PENDING), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);

        // Make the rename durable.
        syncFolder(folder);
    }

    /** What is waiting to be put in place, or null if nothing is. */
    public static Pending pending(Path folder) throws IOException {
        Journal journal = Journal.read(folder);
        if (journal == null) return null;

        int done = 0;
        for (int index = 0; index < journal.entries().size(); index++) {
            if (journal.done(index)) done++;
        }
        return new Pending(journal.snapshot, journal.created, journal.entries, done);
    }

    /**
     * The journal: what was scheduled, and the state each entry reached.
     * <p>
     * The states come from the step lines appended after the properties. Only lines
     * starting with a step word count, and only ones naming an entry in range.
     */
    private record Journal(String snapshot, String created, List<Entry> entries, int[] state) {

        boolean done(int index) {
            return state[index] == DONE;
        }

        static Journal read(Path folder) throws IOException {
            Path pending = folder.resolve(PENDING);
            if (!Files.exists(pending)) return null;

            String raw = Files.readString(pending, StandardCharsets.UTF_8);
            StringBuilder fields = new StringBuilder();
            List<String> steps = new ArrayList<>();
            // Step lines are appended after the properties; keep them apart.
            for (String line : raw.split("\n")) {
                if (line.startsWith("done ") || line.startsWith("undone ") || line.startsWith("aside ")) {
                    steps.add(line.strip());
                } else {
                    fields.append(line).append('\n');
                }
            }

            Properties file = new Properties();
            try (Reader reader = new StringReader(fields.toString())) {
                file.load(reader);
            }

            int count;
            try {
                count = Integer.parseInt(file.getProperty("count", "0"));
            } catch (NumberFormatException damaged) {
                // A count that can't be read is a damaged journal, not an empty one.
                throw new IOException("The restore journal " + pending + " is damaged.");
            }

            List<Entry> entries = new ArrayList<>();
            for (int index = 0; index < count; index++) {
                String rawPath = file.getProperty("path." + index);
                if (rawPath == null) {
                    throw new IOException("The restore journal " + pending + " is damaged.");
                }
                // A journal edited by hand mustn't reach outside the server folder.
                String path;
                try {
                    path = Restore.normalise(rawPath);
                } catch (IllegalArgumentException unsafe) {
                    throw new IOException("The restore journal " + pending
                            + " has a path outside the server folder: " + rawPath);
                }
                entries.add(new Entry(path, Boolean.parseBoolean(file.getProperty("database." + index))));
            }

            // The last step line for an entry sets its state.
            int[] states = new int[count];
            for (String line : steps) {
                String[] parts = line.split(" ");
                try {
                    int index = Integer.parseInt(parts[1]);
                    if (index < 0 || index >= count) continue;
                    int state;
                    switch (parts[0]) {
                        // "undone" falls to NONE, so an undone entry is started afresh on the next
                        // apply.
                        case "done" -> state = DONE;
                        case "aside" -> state = ASIDE;
                        default -> state = NONE;
                    }
                    states[index] = state;
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException ignored) {
                    // Not a step line; ignore it.
                }
            }
            return new Journal(file.getProperty("snapshot", "?"),
                    file.getProperty("created", "unknown"), entries, states);
        }
    }

    /**
     * Gives up a restore that hasn't touched anything.
     *
     * @return whether there was a restore to give up
     * @throws IOException if the restore is already part way done, since then it has to finish
     */
    public static boolean cancel(Path folder) throws IOException {
        Journal journal = Journal.read(folder);
        if (journal == null) return false;

        // Any step line, or a replaced folder from a run cut off before its first line, means an
        // entry was started and what it moved aside must be put back or finished.
        boolean started = Files.exists(folder.resolve(REPLACED).resolve(journal.created()));
        for (int state : journal.state()) started |= state != NONE;
        if (started) {
            throw new IOException("This restore is part way done; it has to finish. Restart the server.");
        }

        Files.delete(folder.resolve(PENDING));
        deleteTree(folder.resolve(STAGED));
        return true;
    }

    /** The swap failed and was undone: the server folder is as it was before. */
    public static final class FailedException extends IOException {
        FailedException(String message, Throwable cause) { super(message, cause); }
    }

    /** The swap failed and undoing it failed too: the server folder is part way restored. */
    public static final class StuckException extends IOException {
        StuckException(String message, Throwable cause) { super(message, cause); }
    }

    /** The state an entry has reached in the journal. */
    private static final int NONE = 0, ASIDE = 1, DONE = 2;

    private record Places(Path target, Path from, Path old) {}

    /** Where an entry's target, staged copy and replaced copy are. */
    private static Places places(Entry entry, Path serverFolder, Path stagedFolder,
                                 Path replacedFolder, String created)
            throws IOException {
        Path target = entry.path().isEmpty() ? serverFolder : serverFolder.resolve(entry.path());
        Path from = stagedFolder.resolve(entry.path());
        Path old = replacedFolder.resolve(entry.path());

        // A target behind a symlink: renaming onto the link would replace the link,
        // not the folder it points to. Work on the real folder instead, and keep its
        // old copy next to it.
        if (!entry.path().isEmpty() && Files.isSymbolicLink(target)) {
            // A relative link is resolved against the link's own folder. A link server/world
            // pointing to /mnt/w keeps its old copy as /mnt/w.replaced-<created>, beside the real
            // folder rather than under replaced.
            Path real = target.toAbsolutePath().getParent().resolve(Files.readSymbolicLink(target)).normalize();
            old = real.resolveSibling(real.getFileName() + ".replaced-" + created);
            target = real;
        }

        return new Places(target, from, old);
    }

    /**
     * Puts everything in {@code pending} in place, or finishes doing it.
     *
     * @param folder       the folder holding the journal
     * @param serverFolder the server folder
     * @return where what was replaced is kept, or null if nothing was pending
     */
    public static Path apply(Path folder, Path serverFolder, Consumer<String> log)
            throws IOException {
        Journal journal = Journal.read(folder);
        if (journal == null) return null;
        Path pending = folder.resolve(PENDING);
        Path staged = folder.resolve(STAGED);
        Path replaced = folder.resolve(REPLACED).resolve(journal.created());

        // Work out every entry's places once, before anything moves.
        List<Places> layout = new ArrayList<>();
        for (Entry entry : journal.entries()) {
            layout.add(places(entry, serverFolder, staged, replaced, journal.created()));
        }

        // Entries that may have something to put back if this fails.
        List<Integer> aside = new ArrayList<>();
        for (int index = 0; index < layout.size(); index++) {
            // A target can be moved aside and the run cut off before its "aside" line is written,
            // so an existing old copy also marks the entry for undo.
            if (journal.state()[index] != NONE || exists(layout.get(index).old())) {
                aside.add(index);
            }
        }

        // A staged copy missing for an entry that hasn't been started.
        String missing = null;
        for (int index = 0; index < layout.size() && missing == null; index++) {
            if (journal.state()[index] == NONE && !exists(layout.get(index).from())) {
                missing = display(journal.entries().get(index));
            }
        }

        // Nothing has been started, so the journal is left pending and nothing has to be undone.
        if (missing != null && aside.isEmpty()) {
            throw new IOException("The staged copy of " + missing + " is missing from " + staged
                    + ", so the restore can't be put in place. Nothing was changed. Stage it"
                    + " again, or delete " + pending + " to cancel it.");
        }

        // The entry being put in place when something failed.
        int inProgress = -1;
        try {
            // Thrown inside the try so that entries an earlier run started are put back.
            if (missing != null) {
                // Some entries were already started: fail through the undo below.
                throw new IOException("the staged copy of " + missing + " is missing from " + staged);
            }

            for (int index = 0; index < layout.size(); index++) {
                if (!journal.done(index)) {
                    inProgress = index;
                    Entry entry = journal.entries().get(index);
                    Places places = layout.get(index);

                    // Counts as started, so a failure puts it back.
                    if (!aside.contains(index)) aside.add(index);

                    // Left over from an interrupted move.
                    deleteTree(sibling(places.target(), MOVED));

                    if (journal.state()[index] == ASIDE) {
                        // Put aside by an earlier run: the staged copy, or the restored
                        // one, has to be there.
                        if (!exists(places.from()) && !exists(places.target())) {
                            throw new IOException("the staged copy of " + display(entry)
                                    + " disappeared part way");
                        }
                    } else if (exists(places.target()) && !exists(places.old())) {
                        move(places.target(), places.old());
                    }

                    if (entry.database()) {
                        for (String suffix : DATABASE_FILES) {
                            Path current = sibling(places.target(), suffix);
                            Path kept = sibling(places.old(), suffix);
                            if (exists(current) && !exists(kept)) move(current, kept);
                        }
                    }

                    // Written only after the target and its database files are aside, so an ASIDE
                    // entry always has its old copy kept.
                    if (journal.state()[index] != ASIDE) {
                        step(pending, "aside " + index);
                    }

                    // A missing staged copy here means an earlier run already moved it in before
                    // writing "done".
                    if (exists(places.from())) {
                        // Clear the target, then move the staged copy in.
                        if (exists(places.target())) deleteTree(places.target());
                        move(places.from(), places.target());
                    }
                    step(pending, "done " + index);
                    log.accept("Restored " + display(entry) + ".");
                }
            }
        } catch (IOException | RuntimeException failed) {
            String what = failed.getMessage() == null ? failed.getClass().getSimpleName()
                    : failed.getMessage();
            String which = inProgress < 0 ? "the restore" : display(journal.entries().get(inProgress));

            // Put things back the way they were; if even that fails, say the folder
            // isn't safe to start the server on.
            try {
                undo(journal, layout, aside, pending);
                finishFailed(folder);
            } catch (IOException | RuntimeException stuck) {
                stuck.addSuppressed(failed);
                throw new StuckException("Putting " + which + " in place failed (" + what
                        + "), and undoing the restore failed too (" + stuck.getMessage()
                        + "). The server folder is part way restored: don't start the server on"
                        + " it. The journal is " + pending + ", the restored copies are in "
                        + staged + ", and what was there before is in " + replaced + ".",
                        stuck);
            }

            // Everything is back as it was; the journal is kept as the record of what happened.
            throw new FailedException("Putting " + which + " in place failed (" + what
                    + "), so the restore was undone: everything is as it was before. The"
                    + " restore's journal is kept as " + folder.resolve(FAILED)
                    + ". Fix the cause, then restore again.", failed);
        }

        // Everything is in place: the journal and the staged copies can go.
        Files.delete(pending);
        deleteTree(staged);
        return replaced;
    }

    /**
     * Puts back what an apply moved, the last entry first, recording each entry
     * undone in the journal.
     */
    private static void undo(Journal journal, List<Places> layout, List<Integer> aside, Path pending)
            throws IOException {
        // Undo runs from the highest index down, the reverse of apply's order.
        Collections.sort(aside);
        for (int k = aside.size() - 1; k >= 0; k--) {
            int index = aside.get(k);
            Entry entry = journal.entries().get(index);
            Places places = layout.get(index);

            // Get the restored copy out of the way of the old one.
            if (exists(places.from())) {
                if (exists(places.old()) && exists(places.target())) deleteTree(places.target());
            } else if (exists(places.target())) {
                move(places.target(), places.from());
            }

            if (exists(places.old()) && !exists(places.target())) move(places.old(), places.target());

            if (entry.database()) {
                for (String suffix : DATABASE_FILES) {
                    Path current = sibling(places.target(), suffix);
                    Path kept = sibling(places.old(), suffix);
                    if (exists(kept) && !exists(current)) move(kept, current);
                }
            }

            step(pending, "undone " + index);
        }
    }

    /**
     * Keeps the journal of an undone restore as {@code failed}, so it is no longer
     * pending, and drops the staged copies.
     */
    private static void finishFailed(Path folder) throws IOException {
        // REPLACE_EXISTING means only the latest failed journal is kept.
        Files.move(folder.resolve(PENDING), folder.resolve(FAILED),
                StandardCopyOption.REPLACE_EXISTING);
        deleteTree(folder.resolve(STAGED));
    }

    private static Path sibling(Path path, String extra) {
        return path.resolveSibling(path.getFileName() + extra);
    }

    private static String display(Entry entry) {
        return entry.path().isEmpty() ? "the server folder" : entry.path();
    }

    // ==============================================================================================
    // The steps a crash can fall between, numbered for tests.
    // ==============================================================================================

    /** Called before each step, with its number from zero. Test hook. */
    static volatile IntConsumer beforeStep;

    /**
     * Counts across every apply and move in the JVM and is never reset here, so step numbers keep
     * rising from the first hook.
     */
    private static final AtomicInteger STEPS = new AtomicInteger();

    private static final String MOVED = ".xbackup-moved";

    private static void hook() {
        IntConsumer test = beforeStep;
        // Runs before each journal line and each move, so a test can stop at any point a crash
        // could hit.
        if (test != null) test.accept(STEPS.getAndIncrement());
    }

    private static void step(Path pending, String line) throws IOException {
        hook();
        Files.writeString(pending, line + "\n", StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        force(pending);
    }

    private static boolean exists(Path path) {
        return Files.exists(path, LinkOption.NOFOLLOW_LINKS);
    }

    // ==============================================================================================
    // Moving a folder
    // ==============================================================================================

    /**
     * Moves a file or folder: atomically where the file system allows it, otherwise
     * by copying it to a sibling, renaming that into place and then deleting the
     * original.
     */
    static void move(Path from, Path to) throws IOException {
        hook();
        Files.createDirectories(to.getParent());
        try {
            // On failure this also lands in the catch below, not only when the volume differs.
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
            // Make the rename durable in both folders.
            syncFolder(to.getParent());
            syncFolder(from.getParent());
        } catch (AtomicMoveNotSupportedException notAtomic) {
            // Copy to a sibling first, so the target only ever appears whole.
            Path part = to.resolveSibling(to.getFileName() + ".xbackup-part");
            deleteTree(part);

            try {
                copyTree(from, part);        // copies links as links
                Files.move(part, to, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException | RuntimeException copyFailed) {
                // Don't leave a half copy behind.
                deleteTree(part);
                throw copyFailed;
            }
            syncFolder(to.getParent());

            // Rename the original out of the way before deleting it.
            Path moved = from.resolveSibling(from.getFileName() + MOVED);
            deleteTree(moved);
            Files.move(from, moved, StandardCopyOption.ATOMIC_MOVE);
            deleteTree(moved);
        }
    }

    /** Copies a tree, copying links as links. */
    private static void copyTree(Path from, Path to) throws IOException {
        Files.walkFileTree(from, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attrs)
                    throws IOException {
                // Relative paths are resolved as strings so that a source and target on different
                // file system providers still combine.
                Files.createDirectories(to.resolve(from.relativize(directory).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, to.resolve(from.relativize(file).toString()),
                        StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Deletes a tree, if there is one, without following links. */
    public static void deleteTree(Path folder) throws IOException {
        if (!exists(folder)) return;
        // Links are not followed, so a link inside the tree is deleted as a link and the folder it
        // points to is left alone.
        Files.walkFileTree(folder, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException error) throws IOException {
                if (error != null) throw error;
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Flushes a folder's entries to disk, where the platform allows it. */
    static void syncFolder(Path folder) {
        if (folder == null) return;
        // Opening a folder for READ, or forcing it, is not supported everywhere; the step is
        // skipped there.
        try (FileChannel directory = FileChannel.open(folder, StandardOpenOption.READ)) {
            directory.force(true);
        } catch (IOException | UnsupportedOperationException ignored) {
            // A folder can't be opened or flushed here: nothing more to do.
        }
    }

    private static void force(Path file) throws IOException {
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
            channel.force(true);
        }
    }
}
