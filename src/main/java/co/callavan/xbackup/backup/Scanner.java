package co.callavan.xbackup.backup;

import co.callavan.xbackup.store.BlobType;
import co.callavan.xbackup.store.Chunker;
import co.callavan.xbackup.store.Hash;
import co.callavan.xbackup.store.RegionLayout;
import co.callavan.xbackup.store.Session;
import co.callavan.xbackup.store.Throttle;
import co.callavan.xbackup.store.Tree;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Walks the source paths and builds the tree for a snapshot. A strict scan stores
 * everything and returns the nodes; an optimistic one only records the nodes that
 * changed, in {@link #nodes} and {@link #regions}.
 */
final class Scanner {

    /**
     * Files changed this close to the previous read time aren't trusted to be unchanged,
     * even when their size and mtime match.
     */
    static final long RACY_MILLIS = 2000;

    /** Nodes an optimistic scan found changed, by path. */
    final Map<String, Tree.Node> nodes = new HashMap<>();

    /** Region layouts recorded by an optimistic scan, keyed by the hash of their encoding. */
    final Map<Hash, RegionLayout> regions = new HashMap<>();

    /** The files backed up by the scan itself, for the statistics. */
    long files;
    /**
     * The sum of the sizes of the counted nodes.
     */
    long bytes;

    /** Region chunks read and stored, and chunks reused from the previous snapshot. */
    long chunksRead;
    long chunksReused;

    /** Problems to show in the console; the limit avoids flooding on directory-wide failures. */
    final List<String> warnings = new ArrayList<>();

    private final Session session;
    private final Reference reference;
    private final boolean strict;
    /** The real path of the source, compared against the real paths of link targets. */
    private final Path realRoot;
    private final Selection selection;
    /** Nodes already known, by path; used as they are. */
    private final Map<String, Tree.Node> ready;
    private final Throttle throttle;
    private final Databases databases;
    private final Path temp;
    private final BooleanSupplier cancelled;

    Scanner(Session session, Reference reference, boolean strict, Path source,
            Selection selection, Map<String, Tree.Node> ready, Throttle throttle,
            Databases databases, Path temp, BooleanSupplier cancelled) {
        this.session = session;
        this.reference = reference;
        this.strict = strict;
        Path real;
        try {
            // Without a real path, link targets are compared against the path as given.
            real = source.toRealPath();
        } catch (IOException e) {
            real = source;
        }
        this.realRoot = real;
        this.selection = selection;
        this.ready = ready;
        this.throttle = throttle;
        this.databases = databases;
        this.temp = temp;
        this.cancelled = cancelled;
    }

    /** Thrown out of the walk when the backup is stopped. */
    static final class Cancelled extends IOException {

        Cancelled() {
            super("The backup was stopped.");
        }
    }

    /** Checked while walking and around heavy operations. */
    private void checkCancelled() throws Cancelled {
        if (cancelled.getAsBoolean()) {
            throw new Cancelled();
        }
    }

    /** Capped so that a directory-wide failure doesn't flood the console. */
    private static final int MAX_WARNINGS = 20;

    private void warn(String message) {
        // At most 20 warnings are kept, plus one closing line. Later ones are dropped.
        if (warnings.size() < MAX_WARNINGS) {
            warnings.add(message);
        } else if (warnings.size() == MAX_WARNINGS) {
            warnings.add("and more; the console has the rest.");
        }
    }

    /** Scans the whole source folder as the node named root. */
    Tree.Node scanRoot(Path root) throws IOException {
        // The root has the empty relative path, which display shows as the server folder.
        return folder(root, "", "root", Files.readAttributes(root, BasicFileAttributes.class));
    }

    /** Scans one path on its own, without looking at its siblings. */
    Tree.Node scan(Path path, String rel) throws IOException {
        BasicFileAttributes attributes = sourceAttributes(path, rel);
        if (attributes == null) {
            return null;
        }
        // The last segment of rel, or all of rel when it has no slash.
        String name = rel.substring(rel.lastIndexOf('/') + 1);
        // With no siblings, a database is only recognised by its name ending, not by a journal
        // next to it.
        return entry(path, rel, name, attributes, Set.of());
    }

    /**
     * The attributes of a source, following links. A link to a directory registers its
     * target as an alias of it.
     */
    private BasicFileAttributes sourceAttributes(Path path, String rel)
            throws IOException {
        BasicFileAttributes own;
        try {
            // The link itself is read first, so a link can be told apart from its target.
            own = Files.readAttributes(path, BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException e) {
            return null;
        }
        if (!own.isSymbolicLink()) {
            return own;
        }
        try {
            BasicFileAttributes target =
                    Files.readAttributes(path, BasicFileAttributes.class);
            if (target.isDirectory()) {
                selection.alias(path, path.toRealPath());
            }
            return target;
        } catch (NoSuchFileException e) {
            warn(display(rel) + " is a link to " + Files.readSymbolicLink(path)
                    + ", which doesn't exist; it was left out.");
            return null;
        }
    }

    /**
     * One entry of its parent. {@code siblings} are the names in its folder, used to
     * tell databases apart.
     */
    private Tree.Node entry(Path path, String rel, String name, BasicFileAttributes attributes,
                            Set<String> siblings) throws IOException {
        // Ready nodes are returned renamed but not counted in files and bytes.
        Tree.Node copy = ready.get(rel);
        if (copy != null) {
            return copy.named(name);
        }
        if (attributes.isSymbolicLink()) {
            if (strict) {
                warnIfLeadsOutside(path, rel);
            }
            return Tree.Node.link(name, attributes.lastModifiedTime().toMillis(),
                    Files.readSymbolicLink(path).toString().replace('\\', '/'));
        }
        if (attributes.isDirectory()) {
            return folder(path, rel, name, attributes);
        }
        if (!attributes.isRegularFile()) {
            return null; // Sockets and similar are left out.
        }
        // A .mca file shorter than its 8192-byte header is never read as a region. The ending is
        // matched case-sensitively.
        if (name.endsWith(".mca") && attributes.size() >= RegionLayout.HEADER) {
            return region(path, rel, name, attributes);
        }
        if (isDatabase(path, name, attributes, siblings)) {
            return database(path, rel, name, attributes);
        }
        return file(path, rel, name, attributes);
    }

    /** Warns when a link leads to a folder outside the server folder. */
    private void warnIfLeadsOutside(Path path, String rel) {
        try {
            Path target = path.toRealPath();
            if (Files.isDirectory(target) && !target.startsWith(realRoot)) {
                warn(display(rel) + " is a link to " + target
                        + ", outside the server folder: only the link is backed up, not what's in it. "
                        + "Add that folder as a source, or keep it inside the server folder.");
            }
        } catch (IOException ignored) {
        }
    }

    private Tree.Node folder(Path path, String rel, String name, BasicFileAttributes attributes)
            throws IOException {
        checkCancelled();
        // The listing is collected first so the stream is closed before recursing into children.
        List<Path> entries = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
            for (Path entry : stream) {
                entries.add(entry);
            }
        } catch (NoSuchFileException e) {
            return null;
        } catch (AccessDeniedException e) {
            warn("Couldn't read the folder " + display(rel) + ": access denied.");
            return null;
        }
        Set<String> siblings = new HashSet<>();
        for (Path entry : entries) {
            siblings.add(entry.getFileName().toString());
        }
        // The journals next to a database in this folder are left out.
        Set<String> journals = new HashSet<>();
        // Each database name excludes its -wal, -shm and -journal files. A journal is only skipped
        // when the database it belongs to is also in the folder.
        for (String sibling : siblings) {
            if (isDatabaseName(sibling, siblings)) {
                journals.add(sibling + "-wal");
                journals.add(sibling + "-shm");
                journals.add(sibling + "-journal");
            }
        }
        entries.sort(null); // Children in a stable order.
        List<Tree.Node> children = new ArrayList<>();
        for (Path entry : entries) {
            String child = entry.getFileName().toString();
            String childRel = rel.isEmpty() ? child : rel + "/" + child;
            Selection.Choice choice = selection.choose(childRel, entry);
            if (choice == Selection.Choice.SKIP) {
                continue;
            }
            if (journals.contains(child) && siblings.contains(stripJournal(child))) {
                continue;
            }
            // Sources and folders to descend into follow links; anything else is read as
            // it is, links included.
            BasicFileAttributes own;
            if (choice == Selection.Choice.DESCEND || selection.isSource(childRel)) {
                own = sourceAttributes(entry, childRel);
                if (own == null) {
                    continue;
                }
            } else {
                try {
                    own = Files.readAttributes(entry, BasicFileAttributes.class,
                            LinkOption.NOFOLLOW_LINKS);
                } catch (NoSuchFileException e) {
                    continue;
                }
            }
            // A path chosen only to descend through records nothing unless it is a folder or
            // already ready.
            if (choice == Selection.Choice.DESCEND && !own.isDirectory()
                    && !ready.containsKey(childRel)) {
                continue; // Nothing to record on its behalf.
            }
            // Ready paths go through entry, so their known node wins over a new walk.
            Tree.Node childNode = choice == Selection.Choice.DESCEND && own.isDirectory()
                    && !ready.containsKey(childRel)
                    ? folder(entry, childRel, child, own)
                    : entry(entry, childRel, child, own, siblings);
            if (childNode != null) {
                children.add(childNode);
            }
        }
        // The children were still walked, so changed nodes below were recorded in nodes and
        // regions.
        if (!strict) {
            // An optimistic scan only records changed nodes.
            return null;
        }
        Hash hash = session.storeTree(new Tree(children));
        return Tree.Node.dir(name, attributes.lastModifiedTime().toMillis(),
                mode(path), hash);
    }

    /** The database's name for a journal's name; other names as they are. */
    private static String stripJournal(String name) {
        for (String suffix : List.of("-wal", "-shm", "-journal")) {
            if (name.endsWith(suffix)) {
                return name.substring(0, name.length() - suffix.length());
            }
        }
        return name;
    }

    private Tree.Node file(Path path, String rel, String name, BasicFileAttributes attributes)
            throws IOException {
        checkCancelled();
        long size = attributes.size();
        long mtime = attributes.lastModifiedTime().toMillis();
        Reference.Previous previous = reference.find(rel);
        // Reuse needs matching kind, size and mtime outside the racy window, and every chunk still
        // stored.
        if (previous != null && unchanged(previous, Tree.Kind.FILE, size, mtime)
                && stored(previous.node().blobs())) {
            Tree.Node node = previous.node().named(name);
            count(node);
            return node;
        }
        Content content = null;
        boolean consistent = false;
        // A read counts as consistent when the size afterwards equals the bytes read and the mtime
        // hasn't moved. Attempts 0 and 1 retry with the new mtime. After attempt 2 the copy is
        // kept anyway with a warning.
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                content = store(path);
            } catch (NoSuchFileException e) {
                return null;
            } catch (AccessDeniedException e) {
                warn("Couldn't read " + display(rel) + ": access denied.");
                return null;
            }
            BasicFileAttributes after;
            try {
                // Followed like the read, so a source that is a link is compared with its target.
                after = Files.readAttributes(path, BasicFileAttributes.class);
            } catch (NoSuchFileException e) {
                return null;
            }
            consistent = after.size() == content.size()
                    && after.lastModifiedTime().toMillis() == mtime;
            // An optimistic scan leaves out a file that changed while it was read.
            if (!consistent && !strict) {
                return null;
            }
            if (consistent || attempt >= 2) {
                break;
            }
            // A strict scan reads it again, up to three times in all.
            mtime = after.lastModifiedTime().toMillis();
        }
        if (!consistent) {
            warn(display(rel) + " kept changing while it was read; its copy may be mid-write.");
        }
        Tree.Node node = Tree.Node.file(name, mtime, content.size(), mode(path),
                content.blobs(), content.hash());
        // In a strict scan this records nothing. Only the returned node is used.
        remember(rel, node, previous);
        count(node);
        return node;
    }

    /** What one stream produces, together and on the way: chunks, size and hash. */
    private record Content(List<Hash> blobs, long size, Hash hash) {

    }

    private Content store(Path path) throws IOException {
        // The digest sees exactly the bytes the chunker consumes, so one pass yields the chunks,
        // the size and the whole-file hash. The size counts bytes read, not the size from the
        // attributes.
        MessageDigest digest = Hash.digest();
        List<Hash> blobs = new ArrayList<>();
        long size = 0;
        try (InputStream input =
                     new DigestInputStream(throttle.wrap(Files.newInputStream(path)), digest)) {
            Chunker chunker = new Chunker(input);
            byte[] chunk;
            while ((chunk = chunker.next()) != null) {
                checkCancelled();
                blobs.add(session.store(BlobType.DATA, chunk, true));
                size += chunk.length;
            }
        }
        return new Content(blobs, size, Hash.of(digest.digest()));
    }

    private static boolean unchanged(Reference.Previous previous, Tree.Kind kind, long size, long mtime) {
        Tree.Node node = previous.node();
        // Changes too close to the previous read may not show in size and mtime.
        return node.kind() == kind && node.size() == size && node.mtime() == mtime
                && mtime < previous.readAt() - RACY_MILLIS;
    }

    /** Previous nodes are reused only when their chunks are still stored. */
    private boolean stored(List<Hash> blobs) {
        for (Hash blob : blobs) {
            if (!session.has(blob)) {
                return false;
            }
        }
        return true;
    }

    /** Records a changed node in an optimistic scan. */
    private void remember(String rel, Tree.Node node, Reference.Previous previous) {
        if (!strict && (previous == null || !previous.node().equals(node))) {
            nodes.put(rel, node);
        }
    }

    private void count(Tree.Node node) {
        files++;
        bytes += node.size();
    }

    /**
     * Stores a region file chunk by chunk, reusing chunks unchanged since the previous
     * snapshot.
     */
    private Tree.Node region(Path path, String rel, String name, BasicFileAttributes attributes)
            throws IOException {
        checkCancelled();
        Reference.Previous previous = reference.find(rel);
        RegionLayout previousLayout = previous != null
                && previous.node().kind() == Tree.Kind.REGION
                ? reference.region(previous.node().ref()) : null;
        // Chunk timestamps are in seconds.
        long since = previous == null ? 0 : Math.floorDiv(previous.readAt(), 1000);
        // Up to three passes. A change seen in every pass falls through to the bottom, as an
        // unreadable region does.
        for (int pass = 0; pass < 3; pass++) {
            RegionLayout layout;
            try (FileChannel file = FileChannel.open(path, StandardOpenOption.READ)) {
                layout = readRegion(file, rel, previousLayout, since);
            } catch (NoSuchFileException e) {
                return null;
            } catch (AccessDeniedException e) {
                warn("Couldn't read " + display(rel) + ": access denied.");
                return null;
            }
            // UNREADABLE is compared by identity, never by equals.
            if (layout == UNREADABLE) {
                break;
            }
            if (layout == null) {
                continue; // A live save rewrote while reading: the next pass will see it.
            }
            // The mtime comes from the attributes read before the file was opened.
            long mtime = attributes.lastModifiedTime().toMillis();
            if (!strict) {
                // The same layout always encodes to the same bytes, so it gets the same key.
                if (!layout.equals(previousLayout)) {
                    Hash key = Hash.sha256(encodeForOverlay(layout));
                    regions.put(key, layout);
                    nodes.put(rel, Tree.Node.region(name, mtime, layout.fileLength(),
                            mode(path), key));
                }
                return null;
            }
            Hash hash = session.storeRegion(layout);
            Tree.Node node = Tree.Node.region(name, mtime, layout.fileLength(), mode(path), hash);
            count(node);
            return node;
        }
        // A region that can't be read as one is stored as a plain file by a strict scan.
        return strict ? file(path, rel, name, attributes) : null;
    }

    /** The layout's bytes, hashed to key it in {@link #regions}. */
    private static byte[] encodeForOverlay(RegionLayout layout) {
        // 8 bytes of file length, then per chunk 3 ints and a 32-byte hash: 8 + 1024 * 44 = 45064
        // bytes.
        ByteBuffer buffer = ByteBuffer.allocate(8 + RegionLayout.CHUNKS * (12 + Hash.BYTES));
        buffer.putLong(layout.fileLength());
        for (int z = 0; z < RegionLayout.CHUNKS; z++) {
            buffer.putInt(layout.location(z)).putInt(layout.timestamp(z))
                    .putInt(layout.recordLength(z));
            // No chunk is written as 32 zero bytes.
            buffer.put(layout.blob(z) == null ? new byte[Hash.BYTES] : layout.blob(z).bytes());
        }
        return buffer.array();
    }

    /**
     * A sentinel. Only its identity matters.
     */
    private static final RegionLayout UNREADABLE = new RegionLayout(0,
            new int[RegionLayout.CHUNKS], new int[RegionLayout.CHUNKS], new int[RegionLayout.CHUNKS], new Hash[RegionLayout.CHUNKS]);

    /**
     * Null when an entry changed while reading; {@link #UNREADABLE} when the file can't
     * be read as a region.
     */
    private RegionLayout readRegion(FileChannel file, String rel, RegionLayout previous, long since)
            throws IOException {
        long fileLength = file.size();
        if (fileLength < RegionLayout.HEADER) {
            return UNREADABLE;
        }
        RegionFiles.Header verified = RegionFiles.header(file);
        if (RegionFiles.problem(verified, fileLength) != null) {
            return UNREADABLE;
        }
        // Copies, because an optimistic scan zeroes dropped entries and the header arrays stay as
        // read.
        int[] locations = verified.location().clone();
        int[] timestamps = verified.timestamp().clone();
        int[] lengths = new int[RegionLayout.CHUNKS];
        Hash[] blobs = new Hash[RegionLayout.CHUNKS];
        for (int z = 0; z < RegionLayout.CHUNKS; z++) {
            if (locations[z] == 0) {
                continue;
            }
            // A chunk with the same entry as in the previous layout, older than the previous
            // read and still stored, is reused without reading it.
            if (previous != null && previous.location(z) == locations[z]
                    && previous.timestamp(z) == timestamps[z]
                    && (timestamps[z] & 0xFFFFFFFFL) < since && session.has(previous.blob(z))) {
                blobs[z] = previous.blob(z);
                lengths[z] = previous.recordLength(z);
                chunksReused++;
                continue;
            }
            // Checks cancellation on chunks 0, 64, 128 and so on. Reused chunks skip the check.
            if ((z & 63) == 0) {
                checkCancelled();
            }
            byte[] record;
            try {
                // In a strict scan, any bad chunk makes the whole file unreadable, so it is then
                // stored as a plain file.
                record = RegionFiles.record(file, locations[z], fileLength);
            } catch (IOException e) {
                if (strict) {
                    return UNREADABLE;
                }
                // An optimistic scan drops an unreadable chunk.
                locations[z] = 0;
                timestamps[z] = 0;
                continue;
            }
            throttle.acquire(record.length);
            // The bytes just read may belong to another chunk if the entry was rewritten
            // meanwhile.
            if (RegionFiles.entry(file, z) != ((long) locations[z] << 32 | timestamps[z] & 0xFFFFFFFFL)) {
                // The entry changed while the chunk was read: a strict scan reads the file
                // again; an optimistic one drops the chunk.
                if (strict) {
                    return null;
                }
                locations[z] = 0;
                timestamps[z] = 0;
                continue;
            }
            blobs[z] = session.store(BlobType.DATA, record, RegionFiles.uncompressed(record));
            lengths[z] = record.length;
            chunksRead++;
        }
        return new RegionLayout(fileLength, locations, timestamps, lengths, blobs);
    }

    /** Name endings that mark a database file. */
    private static final Set<String> DATABASE_ENDINGS = Set.of(".db", ".sqlite", ".sqlite3", ".db3");

    /** The first bytes of every SQLite 3 file. */
    private static final byte[] SQLITE_MAGIC =
            "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);

    /** Whether a name looks like a database: by its ending, or by a journal next to it. */
    private static boolean isDatabaseName(String name, Set<String> siblings) {
        // Endings are matched in ROOT-locale lower case. Journal names are matched exactly.
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ending : DATABASE_ENDINGS) {
            if (lower.endsWith(ending)) {
                return true;
            }
        }
        return siblings.contains(name + "-wal") || siblings.contains(name + "-journal");
    }

    /** Whether a file is a SQLite database, by its size, its name and its first bytes. */
    private static boolean isDatabase(Path path, String name, BasicFileAttributes attributes,
                                      Set<String> siblings) {
        if (attributes.size() < 512L || !isDatabaseName(name, siblings)) {
            return false;
        }
        // Starts with the SQLite signature.
        try (InputStream input = Files.newInputStream(path)) {
            return Arrays.equals(input.readNBytes(SQLITE_MAGIC.length), SQLITE_MAGIC);
        } catch (IOException e) {
            return false;
        }
    }

    /** A consistent copy of a database, or the previous one when that fails. */
    private Tree.Node database(Path path, String rel, String name, BasicFileAttributes attributes)
            throws IOException {
        checkCancelled();
        long size = attributes.size();
        long mtime = attributes.lastModifiedTime().toMillis();
        Path wal = path.resolveSibling(name + "-wal");
        // -1 marks a missing WAL, so a WAL appearing or disappearing defeats reuse.
        long walSize = -1;
        long walMtime = -1;
        try {
            BasicFileAttributes walAttributes = Files.readAttributes(wal, BasicFileAttributes.class);
            walSize = walAttributes.size();
            walMtime = walAttributes.lastModifiedTime().toMillis();
        } catch (NoSuchFileException ignored) {
            // No WAL file.
        }
        Reference.Previous previous = reference.find(rel);
        // Both the database and its WAL must be older than the racy window before the previous
        // read.
        if (previous != null && previous.node().kind() == Tree.Kind.SQLITE
                && previous.node().size() == size && previous.node().mtime() == mtime
                && previous.node().walSize() == walSize && previous.node().walMtime() == walMtime
                && Math.max(mtime, walMtime) < previous.readAt() - RACY_MILLIS
                && stored(previous.node().blobs())) {
            Tree.Node node = previous.node().named(name);
            count(node);
            return node;
        }
        if (!strict) {
            return null; // An optimistic scan doesn't copy databases.
        }
        String cause;
        if (databases == null) {
            cause = "SQLite isn't available to copy it safely";
        } else if (!roomFor(size + Math.max(walSize, 0))) {
            cause = "there isn't room on the disk to copy it and keep retention.min-free-space free";
        } else {
            Files.createDirectories(temp);
            // A random name keeps copies from colliding in the shared temp folder.
            Path copy = temp.resolve("db-" + UUID.randomUUID() + ".db");
            try {
                // A consistent copy rather than the raw bytes.
                databases.copy(path, copy);
                Content content = store(copy);
                Tree.Node node = Tree.Node.database(name, mtime, size, mode(path),
                        content.blobs(), content.size(), content.hash(), walSize, walMtime);
                count(node);
                return node;
            } catch (Cancelled e) {
                // Stopping isn't a copy failure: the backup is over.
                throw e;
            } catch (IOException e) {
                cause = e.getMessage();
            } finally {
                // This runs on success, failure and cancellation alike.
                Files.deleteIfExists(copy);
            }
        }
        // The previous copy is only kept when all of its chunks are still stored.
        if (previous != null && previous.node().kind() == Tree.Kind.SQLITE
                && stored(previous.node().blobs())) {
            warn(display(rel) + ": kept the previous copy, because " + cause + ".");
            Tree.Node node = previous.node().named(name);
            count(node);
            return node;
        }
        warn(display(rel) + " was left out, because " + cause + ".");
        return null;
    }

    /** Whether a copy of this size still leaves the minimum free space on the disk. */
    private boolean roomFor(long bytes) {
        try {
            // The temp folder may not exist yet, so its parent's disk is measured.
            return Files.getFileStore(Files.exists(temp) ? temp : temp.getParent())
                    .getUsableSpace() - bytes >= session.minFreeBytes();
        } catch (IOException e) {
            return true; // Reading the disk failing isn't a reason to drop the database.
        }
    }

    /**
     * The POSIX permission bits; {@code -1} when the platform doesn't have them. Links are
     * followed, since only a source that is a link gets here as its target.
     */
    private static int mode(Path path) {
        try {
            Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(path);
            int mode = 0;
            for (PosixFilePermission p :
                    permissions) {
                // The enum runs from OWNER_READ at ordinal 0 to OTHERS_EXECUTE at 8, so OWNER_READ
                // sets bit 8. Example: rw-r--r-- gives octal 644, which is 420.
                mode |= 1 << (8 - p.ordinal());
            }
            return mode;
        } catch (UnsupportedOperationException | IOException e) {
            // Filesystems without POSIX attributes throw UnsupportedOperationException.
            return -1;
        }
    }

    private static String display(String rel) {
        return rel.isEmpty() ? "the server folder" : rel;
    }

}
