package co.callavan.xbackup.restore;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decides whether anything else is using the server folder.
 * <p>
 * It looks for a locked {@code session.lock} under the server folder, under the
 * given world folders, and under wherever {@code bukkit.yml} says the worlds are
 * ({@code world-container}), and for xBackup's own locked {@code running.lock}.
 * <p>
 * Only xBackup's own {@code running.lock} is ever taken here.
 */
public final class ServerCheck {

    /** The file xBackup locks while it runs. */
    public static final String MARKER = "running.lock";

    /** How many folders deep to look for {@code session.lock} under each root. */
    private static final int DEPTH = 3;

    /**
     * Held together: closing the channel would release the lock.
     */
    private static FileChannel heldChannel;
    private static FileLock held;

    /**
     * The markers this process holds, by absolute path. They are never opened again here:
     * closing any channel on a file can give up the process's lock on it.
     */
    private static final Set<Path> OURS = ConcurrentHashMap.newKeySet();

    /** {@code world-container: world} in {@code bukkit.yml}, maybe quoted, maybe with a comment. */
    private static final Pattern WORLD_CONTAINER = Pattern.compile(
            "(?m)^\\s*world-container:\\s*['\"]?([^'\"#\\r\\n]+?)['\"]?\\s*(#.*)?$");

    private ServerCheck() {
    }

    /** The outcome of {@link #hold}. */
    public enum Hold {
        /** We hold the lock. */
        HELD,
        /** Someone else holds it. */
        BUSY,
        /** Couldn't tell: the lock couldn't be tried. */
        UNAVAILABLE
    }

    /** A lock that is ours to give back. */
    public interface Claim extends AutoCloseable {
        @Override
        void close() throws IOException;
    }

    /**
     * Take xBackup's own lock file in {@code folder} and keep it, so two restores
     * can't run at once. Returns {@link Hold#HELD} straight away if it is already held.
     */
    public static synchronized Hold hold(Path folder) {
        if (held != null && held.isValid()) {
            return Hold.HELD;
        }
        try {
            Files.createDirectories(folder);
            // CREATE without a folder to put it in would fail, hence createDirectories first. The
            // channel has to stay open, since closing it gives up the lock.
            FileChannel channel = FileChannel.open(folder.resolve(MARKER),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);

            FileLock lock;
            try {
                lock = channel.tryLock();
            } catch (OverlappingFileLockException alreadyInThisJvm) {
                lock = null;
            } catch (IOException cannotLock) {
                channel.close();
                return Hold.UNAVAILABLE;
            }
            if (lock == null) {
                channel.close();
                return Hold.BUSY;
            }

            // Kept in static fields for the life of the JVM; nothing in this class releases them,
            // so later calls return HELD at once.
            heldChannel = channel;
            held = lock;
            OURS.add(folder.resolve(MARKER).toAbsolutePath().normalize());
            return Hold.HELD;
        } catch (IOException noFolder) {
            return Hold.UNAVAILABLE;
        }
    }

    /**
     * Lock the marker file in {@code target}, so no other xBackup restores into it
     * at the same time.
     *
     * @return the claim to release, or {@code null} if the lock is already held
     * @throws IOException if the folder can't be made or the lock can't be tried
     */
    public static Claim claim(Path target) throws IOException {
        Files.createDirectories(target);
        Path marker = target.resolve(MARKER).toAbsolutePath().normalize();
        if (OURS.contains(marker)) {
            return null;
        }
        FileChannel channel = FileChannel.open(target.resolve(MARKER),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock lock;
        try {
            lock = channel.tryLock();
        } catch (OverlappingFileLockException alreadyInThisJvm) {
            lock = null;
        } catch (IOException cannotLock) {
            channel.close();
            throw new IOException("can't lock " + target.resolve(MARKER) + " ("
                    + cannotLock.getMessage() + "), so there's no telling whether the "
                    + "server is running. Restore into an empty folder with --to instead.",
                    cannotLock);
        }
        if (lock == null) {
            channel.close();
            return null;
        }
        FileLock acquired = lock;
        OURS.add(marker);
        // Releasing first and then closing the channel in finally means the channel is closed even
        // if release throws.
        return () -> {
            OURS.remove(marker);
            try {
                acquired.release();
            } finally {
                channel.close();
            }
        };
    }

    /**
     * Why {@code target} can't be restored into, or {@code null} if it is new or
     * empty and doesn't hold the server folder.
     */
    public static String notEmpty(Path target, Path serverFolder) throws IOException {
        // Checked before anything else, so a target such as the server folder's own parent is
        // refused even when it exists and is full. The test compares whole path names, not
        // characters: target /srv holds /srv/mc, but /sr does not.
        if (serverFolder.startsWith(target)) {
            return "--to " + target + " holds the server folder; give a new or empty folder.";
        }
        if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            return null;
        }
        if (!Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
            return "--to " + target + " isn't a folder; give a new or empty folder.";
        }
        try (DirectoryStream<Path> contents = Files.newDirectoryStream(target)) {
            if (contents.iterator().hasNext()) {
                return "--to " + target + " isn't empty, and a restore there could mix"
                        + " with what's in it. Give a new or empty folder.";
            }
        }
        return null;
    }

    /**
     * What holds the server, or {@code null} if nothing does.
     *
     * @param folder  the server folder
     * @param folders world folders relative to it; an empty one is the folder itself
     */
    public static String running(Path folder, List<String> folders) throws IOException {
        if (!Files.isDirectory(folder)) {
            // A fresh server: nothing can hold a folder that isn't there yet.
            return null;
        }

        Path marker = folder.resolve("plugins").resolve("xBackup").resolve(MARKER);
        // If this same process holds the marker through hold or claim, locked reports it as held
        // without opening it.
        if (Files.isRegularFile(marker) && locked(marker)) {
            return "xBackup holds " + folder.relativize(marker);
        }

        return worldOpen(folder, folders);
    }

    /**
     * The first locked {@code session.lock} found, described, or null.
     * <p>
     * Where the worlds live is also taken from {@code bukkit.yml}: on a server with
     * {@code world-container} set, the worlds may not be under this folder at all.
     */
    public static String worldOpen(Path folder, List<String> folders) {
        if (!Files.isDirectory(folder)) {
            return null;
        }

        // Keeps the search order and drops repeats, so an empty folder name and the folder itself
        // are searched once.
        Set<Path> roots = new LinkedHashSet<>();
        roots.add(folder);
        for (String path : folders) {
            // An empty path is the server folder itself.
            roots.add(path.isEmpty() ? folder : folder.resolve(path));
        }
        Path container = worldContainer(folder);
        if (container != null) {
            roots.add(container);
        }

        List<Path> sessions = new ArrayList<>();
        for (Path root : roots) {
            find(root, DEPTH, sessions);
        }

        for (Path session : sessions) {
            if (locked(session)) {
                // Paths under the server folder are shown relative to it; a world-container
                // outside it is shown in full.
                return (session.startsWith(folder) ? folder.relativize(session) : session)
                        + " is locked";
            }
        }
        return null;
    }

    /** Collects every {@code session.lock} from this folder down to {@code depth} folders below it. */
    private static void find(Path dir, int depth, List<Path> found) {
        // A link to a folder passes the second test, so linked worlds are searched too. DEPTH
        // bounds the recursion even if links loop.
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) {
            // A link to a world is still a world someone opened.
            if (!Files.isDirectory(dir)) {
                return;
            }
        }

        Path session = dir.resolve("session.lock");
        if (Files.isRegularFile(session) && !found.contains(session)) {
            found.add(session);
        }

        if (depth == 0) {
            return;
        }
        // The filter follows links, so linked subfolders are walked. With DEPTH 3,
        // root/a/b/c/session.lock is found but root/a/b/c/d/session.lock is not.
        try (DirectoryStream<Path> children = Files.newDirectoryStream(dir, Files::isDirectory)) {
            for (Path child : children) {
                find(child, depth - 1, found);
            }
        } catch (IOException unreadable) {
            // Can't look in here: skip it.
        }
    }

    /** Where {@code bukkit.yml} puts the worlds, or {@code null}. */
    static Path worldContainer(Path folder) {
        Path bukkit = folder.resolve("bukkit.yml");
        if (!Files.isRegularFile(bukkit)) {
            return null;
        }

        try {
            // Only the first match counts. The value stops at a quote, a # or the line end, so
            // `world-container: "worlds" # note` gives worlds. An absolute value stays absolute
            // when resolved.
            Matcher found = WORLD_CONTAINER.matcher(
                    Files.readString(bukkit, StandardCharsets.UTF_8));
            if (!found.find()) {
                return null;
            }
            String value = found.group(1).strip();
            return value.isEmpty() ? null : folder.resolve(value).normalize();
        } catch (IOException | InvalidPathException unreadable) {
            // Can't read it, or it isn't a usable path: ignore it.
            return null;
        }
    }

    /**
     * Whether someone holds a lock on this file, without keeping it if nobody does.
     * A file that can't be opened or locked counts as held.
     */
    private static boolean locked(Path file) {
        if (OURS.contains(file.toAbsolutePath().normalize())) {
            return true;
        }
        // WRITE is needed for an exclusive lock. Without CREATE, a file that is gone throws and
        // counts as held. The lock is released at once, so probing never keeps it.
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
            FileLock lock = channel.tryLock();
            if (lock == null) {
                return true;
            }
            lock.release();
            return false;
        } catch (OverlappingFileLockException alreadyInThisJvm) {
            return true;
        } catch (IOException weCannotTell) {
            return true;
        }
    }
}
