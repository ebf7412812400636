package co.callavan.xbackup.store;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A backup repository in a backend. Its files:
 * config
 * index/
 * data/
 * snapshots/
 * keep/
 * forgotten
 * collected
 * lost
 * lock (local backends only)
 * */
public final class Repository implements AutoCloseable {

    static final String CONFIG = "config" ;
    static final int VERSION = 1 ;
    private static final String CONFIG_HEADER = "xbackup-repository" ;

    private final Backend backend ;
    private final Path temp ;
    private final String id ;
    private Index index ;
    private final Set<String> indexFiles = new HashSet<> () ;
    /**
     * Least-recently-used cache of decoded trees and region layouts, keyed by blob id. Access
     * order is on, so every get refreshes an entry, and the least recently used one is evicted
     * once the map grows past 2048 entries.
     */
    private final Map<Hash, Object> metadata = new LinkedHashMap<> (256, .75f, true) {
        @Override
        protected boolean removeEldestEntry (final Map.Entry<Hash, Object> eldest) { return size () > 2048 ; }
    } ;

    private Repository (final Backend backend, final Path temp, final String id) {
        this.backend = backend ;
        this.temp = temp ;
        this.id = id ;
    }

    /**
     * Opens the repository in this backend, or creates it when asked to and it isn't one yet.
     */
    public static Repository open (final Backend backend, final Path temp, final boolean create)
            throws IOException {
        final byte [] raw ;
        // The config file is read only up to 64 KiB (65,536 bytes). Anything past that is ignored.
        try (final InputStream in = backend.get (CONFIG)) { raw = in.readNBytes (64 << 10) ; }
        catch (final NoSuchFileException none) {
            if (! create) throw new NoSuchFileException ("There's no backup repository in " + backend.describe() + ".");
            // 16 random bytes give a 32-character hex id.
            final String id = HexFormat.of().formatHex (SecureRandom.getSeed (16)) ;
            backend.put (CONFIG, (CONFIG_HEADER + "=" + VERSION + "\n"
                    + "id=" + id + "\n"
                    + "created=" + Instant.now () + "\n").getBytes (StandardCharsets.UTF_8)) ;
            return new Repository (backend, temp, id) ;
        }
        final Map<String, String> config = new LinkedHashMap<String, String> () ;
        for (final String line : new String (raw, StandardCharsets.UTF_8).split ("\n")) {
            final int equals = line.indexOf ('=') ;
            // Lines without '=' or starting with '=' are skipped. Only the value is stripped, and
            // a later duplicate key overwrites an earlier one.
            if (equals > 0) config.put (line.substring (0, equals), line.substring (equals + 1).strip ()) ;
        }
        final String version = config.get (CONFIG_HEADER) ;
        if (version == null) throw new CorruptException (backend.describe() + " has a config file that isn't xBackup's.") ;
        // The version is compared as text, so "01" is rejected even though it means 1.
        if (! version.equals (Integer.toString (VERSION)))
            throw new CorruptException (backend.describe() + " is repository version " + version + "; "
                    + "this xBackup reads version " + VERSION + ". Update xBackup.") ;
        // A config without an id line still opens, with the id "unknown".
        return new Repository (backend, temp, config.getOrDefault ("id", "unknown")) ;
    }

    /**
     * @return true if this backend already holds a repository.
     */
    public static boolean exists (final Backend backend) throws IOException {
        return ! backend.list (CONFIG).isEmpty () ;
    }

    public Backend backend () { return backend ; }
    public String id () { return id ; }

    Path temp () { return temp ; }

    /**
     * The repository lock, held while a backup or restore runs in this backend; shared unless
     * {@code exclusive}. Only local backends are actually locked.
     */
    public Lock lock (final boolean exclusive) throws IOException {
        // Only local backends take a real file lock. Every other backend gets the no-op lock
        // below, so nothing stops two processes from sharing it.
        if (backend instanceof LocalBackend local) {
            Files.createDirectories (local.root ()) ;
            @SuppressWarnings ("resource") // freed with the rest of the lock
            final FileChannel channel = FileChannel.open (
                    local.root ().resolve ("lock"), StandardOpenOption.CREATE,
                    StandardOpenOption.READ, StandardOpenOption.WRITE) ;
            FileLock flock ;
            // Locking from 0 to Long.MAX_VALUE covers the whole file whatever its size. tryLock
            // returns null when another process holds a conflicting lock.
            // OverlappingFileLockException means this JVM already holds one, and both cases count
            // as busy.
            try { flock = channel.tryLock (0, Long.MAX_VALUE, ! exclusive) ; }
            catch (final OverlappingFileLockException alreadyHeld) { flock = null ; }
            catch (final IOException error) { channel.close () ; throw error ; }
            if (flock == null) {
                channel.close () ;
                throw new LockedException ("The repository in " + local.root () + " is in use: "
                        + "a backup or restore is running, here or in another process.") ;
            }
            final FileLock held = flock ;
            return () -> {
                // The channel is closed even when release throws.
                try { held.release () ; } finally { channel.close () ; }
            } ;
        }
        return () -> {} ;
    }

    /** An open repository lock; releases on close. */
    public interface Lock extends AutoCloseable { @Override void close () throws IOException ; }

    /** Someone else has the repository busy. */
    public static final class LockedException extends IOException {
        public LockedException (final String message) { super (message) ; }
    }

    /**
     * The index, loaded once and kept current as backups add to it.
     */
    public synchronized Index index () throws IOException {
        // The index and file set are built in locals and published only after every file has been
        // read and verified. A failure leaves index null, and the next call tries again.
        if (index == null) {
            final Index loaded = new Index () ;
            final Set<String> files = new HashSet<> () ;
            for (final Backend.FileInfo file : backend.list ("index/")) {
                final String name = file.name ().substring ("index/".length ()) ;
                // Names that aren't hex can't be verified against their content, so they are
                // skipped.
                if (! Hash.isHex (name)) continue ;
                final Hash expected = Hash.parse (name) ;
                for (final Map.Entry<Hash, List<PackEntry>> block : Index.decode (
                        readVerified (file.name (), expected), file.name ()).entrySet ())
                    loaded.add (block.getKey (), block.getValue ()) ;
                files.add (file.name ()) ;
            }
            index = loaded ;
            indexFiles.clear () ;
            indexFiles.addAll (files) ;
        }
        return index ;
    }

    /** The index files this repository's index is read from. */
    synchronized Set<String> indexFiles () { return Set.copyOf (indexFiles) ; }

    /** Drops the cached index, so the next caller loads it afresh. */
    public synchronized void release () {
        // Cached trees and layouts are dropped too, not just the index.
        index = null ;
        indexFiles.clear () ;
        synchronized (metadata) { metadata.clear () ; }
    }

    /** Records an index file a session wrote. */
    synchronized void indexWritten (final String name) { indexFiles.add (name) ; }

    /** Forgets an index file that was deleted. */
    synchronized void indexDeleted (final String name) { indexFiles.remove (name) ; }

    /**
     * Replaces every index file with one holding exactly these packs' entries.
     */
    public synchronized void rewriteIndex (final Map<Hash, List<PackEntry>> packs)
            throws IOException {
        // Which files to delete is decided before the new file is written. The new file goes up
        // before any old one is deleted, so a failure partway leaves entries duplicated rather
        // than lost.
        final Set<String> old = new HashSet<> (indexFiles) ;
        if (index == null) // never loaded, so the store still holds parts we don't know by name
            for (final Backend.FileInfo file : backend.list ("index/")) old.add (file.name ()) ;
        String fresh = null ;
        // With no packs, no new file is written and every old index file is deleted.
        if (! packs.isEmpty ()) {
            final byte [] encoded = Index.encode (packs) ;
            fresh = Index.fileName (Hash.sha256 (encoded)) ;
            backend.put (fresh, encoded) ;
        }
        // If the new content hashes to an existing file's name, that file is the new one and is
        // kept.
        for (final String file : old) if (! file.equals (fresh)) backend.delete (file) ;
        final Index loaded = new Index () ;
        // The in-memory index is rebuilt from the given packs, not read back from the store.
        packs.forEach (loaded::add) ;
        index = loaded ;
        indexFiles.clear () ;
        if (fresh != null) indexFiles.add (fresh) ;
    }

    /**
     * Drops the index entries of packs that are no longer in the store and notes those packs
     * lost.
     *
     * @return the pack ids that were missing.
     */
    public synchronized List<Hash> dropMissingPacks () throws IOException {
        final Set<Hash> present = new HashSet<> () ;
        // Names under data/ that Pack.idOf doesn't recognise are ignored.
        for (final Backend.FileInfo file : backend.list ("data/")) {
            final Hash id = Pack.idOf (file.name ()) ;
            if (id != null) present.add (id) ;
        }
        final List<Hash> gone = keepPacks (present) ;
        // Packs are noted lost only after the index rewrite succeeded.
        if (! gone.isEmpty ()) noteLost (gone) ;
        return gone ;
    }

    /**
     * Forgets damaged packs' index entries and records them lost.
     */
    public synchronized void dropDamagedPacks (final Set<Hash> packs) throws IOException {
        // An empty set writes nothing.
        if (packs.isEmpty ()) return ;
        final Set<Hash> keep = new HashSet<> (index ().packs ()) ;
        keep.removeAll (packs) ;
        keepPacks (keep) ;
        noteLost (packs) ;
    }

    /**
     * Rewrites the index keeping only the entries of these packs.
     *
     * @return the indexed packs that were left out.
     */
    public synchronized List<Hash> keepPacks (final Set<Hash> kept) throws IOException {
        final List<Hash> dropped = new ArrayList<> () ;
        // Which packs drop is decided from the in-memory index. When none drop, the index files
        // are left untouched.
        for (final Hash pack : index ().packs ()) if (! kept.contains (pack)) dropped.add (pack) ;
        if (dropped.isEmpty ()) return dropped ;
        final Map<Hash, List<PackEntry>> entries = new LinkedHashMap<> () ;
        // Kept entries are re-read from the stored index files, and a pack's blocks from several
        // files are merged into one list.
        for (final Backend.FileInfo file : backend.list ("index/")) {
            final String name = file.name ().substring ("index/".length ()) ;
            if (! Hash.isHex (name)) continue ;
            for (final Map.Entry<Hash, List<PackEntry>> block : Index.decode (
                    readVerified (file.name (), Hash.parse (name)), file.name ()).entrySet ())
                if (kept.contains (block.getKey ()))
                    entries.computeIfAbsent (block.getKey (), id -> new ArrayList<> ())
                            .addAll (block.getValue ()) ;
        }
        rewriteIndex (entries) ;
        return dropped ;
    }

    /**
     * Reads a file from the store and proves it still says what its name says.
     */
    byte [] readVerified (final String name, final Hash expected) throws IOException {
        final byte [] raw ;
        try (final InputStream in = backend.get (name)) { raw = in.readAllBytes () ; }
        // A file's name is the SHA-256 of its bytes, so any mismatch means the content changed.
        if (! Hash.sha256 (raw).equals (expected))
            throw new CorruptException (name + " is damaged: its content doesn't match its name") ;
        return raw ;
    }

    /**
     * Reads a blob back out of its pack, decompressed and verified.
     */
    public byte [] readBlob (final Hash id) throws IOException {
        final Index.Location location = index ().find (id) ;
        if (location == null) throw new CorruptException ("blob " + id.shortHex() + " isn't in any pack") ;
        final PackEntry entry = location.entry () ;
        // Only the entry's byte range is read from the pack, not the whole pack.
        final byte [] stored = backend.read (Pack.fileName (location.pack ()),
                entry.offset (), entry.storedLength ()) ;
        return unpack (entry, stored) ;
    }

    /**
     * Restores a stored blob's plain bytes; what can't come out exactly is damaged data.
     */
    public static byte [] unpack (final PackEntry entry, final byte [] stored)
            throws CorruptException {
        // Length and hash are checked for stored and inflated bytes alike.
        final byte [] plain = entry.compressed () ? Compression.inflate (stored, entry.rawLength ()) : stored ;
        if (plain.length != entry.rawLength ()) throw new CorruptException ("blob " + entry.id().shortHex() + " has the wrong length") ;
        if (! Hash.sha256 (plain).equals (entry.id ()))
            throw new CorruptException ("blob " + entry.id().shortHex() + " is damaged") ;
        return plain ;
    }

    /**
     * Reads and caches a tree blob.
     */
    public Tree tree (final Hash id) throws IOException {
        // The lock covers only cache access, not reading or decoding. Two threads may decode the
        // same blob, and the later put replaces an equal value.
        synchronized (metadata) {
            final Object cached = metadata.get (id) ;
            // An entry of the other type under this id counts as a miss.
            if (cached instanceof Tree tree) return tree ;
        }
        final Tree tree = Tree.decode (readBlob (id), "tree " + id.shortHex()) ;
        synchronized (metadata) { metadata.put (id, tree) ; }
        return tree ;
    }

    /**
     * Reads and caches a region's chunk layout.
     */
    public RegionLayout region (final Hash id) throws IOException {
        synchronized (metadata) {
            final Object cached = metadata.get (id) ;
            if (cached instanceof RegionLayout layout) return layout ;
        }
        final RegionLayout layout = RegionLayout.decode (readBlob (id), "region layout " + id.shortHex()) ;
        synchronized (metadata) { metadata.put (id, layout) ; }
        return layout ;
    }

    /**
     * All snapshots, earliest first; broken ones are skipped with a complaint
     * noted in {@code problems} rather than aborting the listing.
     */
    public List<Snapshot> snapshots (final List<String> problems) throws IOException {
        final List<Snapshot> snapshots = new ArrayList<> () ;
        for (final Backend.FileInfo file : backend.list ("snapshots/")) {
            final String name = file.name ().substring ("snapshots/".length ()) ;
            // Only hex names are snapshots, since the name is checked as the content's hash.
            if (! Hash.isHex (name)) continue ;
            final Hash id = Hash.parse (name) ;
            try { snapshots.add (Snapshot.decode (id, readVerified (file.name (), id))) ; }
            catch (final CorruptException skip) { problems.add (skip.getMessage ()) ; }
            catch (final NoSuchFileException raced) {} // deleted while listing
        }
        // Ties on time are broken by id, so the order is the same on every listing.
        snapshots.sort (Comparator.comparing (Snapshot::time).thenComparing (Snapshot::id)) ;
        return snapshots ;
    }

    /**
     * Writes a snapshot.
     */
    public Snapshot writeSnapshot (final Snapshot snapshot) throws IOException {
        final byte [] encoded = snapshot.encode () ;
        // The id is the hash of the encoded snapshot, so identical content gets the same file
        // name.
        final Hash id = Hash.sha256 (encoded) ;
        backend.put (Snapshot.fileName (id), encoded) ;
        return snapshot.withId (id) ;
    }

    /**
     * Deletes a snapshot and its pin, noting it as forgotten with its snapshot time.
     */
    public void deleteSnapshot (final Snapshot snapshot) throws IOException {
        // The note is written before the files are deleted. It holds the snapshot time as "since"
        // and the current time as "written".
        note (FORGOTTEN, List.of (snapshot.id ()), snapshot.time ().toEpochMilli (), true) ;
        backend.delete (Snapshot.fileName (snapshot.id ())) ;
        backend.delete ("keep/" + snapshot.id ().hex ()) ;
    }

    /**
     * Snapshots noted as forgotten, with their snapshot times.
     */
    public Map<Hash, Long> forgotten () throws IOException {
        final Map<Hash, Long> forgotten = new LinkedHashMap<> () ;
        // Index 0 is the "since" field, the snapshot time for forgotten notes.
        readNotes (FORGOTTEN).forEach ((id, times) -> forgotten.put (id, times [0])) ;
        return forgotten ;
    }

    /** Notes blobs as collected. */
    void noteCollected (final Collection<Hash> blobs) throws IOException {
        // An empty collection leaves the file unwritten.
        if (! blobs.isEmpty ()) note (COLLECTED, blobs, 0, true) ;
    }

    /**
     * Blobs noted as collected.
     */
    public Set<Hash> collected () throws IOException { return readNotes (COLLECTED).keySet () ; }

    /**
     * Notes packs that were found missing or damaged. These notes never expire.
     */
    void noteLost (final Collection<Hash> packs) throws IOException {
        // replace is false, so no lost note ever expires.
        note (LOST, packs, 0, false) ;
    }

    /** Packs noted as lost. */
    public Set<Hash> lost () throws IOException { return readNotes (LOST).keySet () ; }

    static final String FORGOTTEN = "forgotten" ;
    static final String COLLECTED = "collected" ;
    static final String LOST = "lost" ;
    /**
     * 400 × 24 × 3,600,000 = 34,560,000,000 ms.
     */
    private static final long NOTE_KEEP_MILLIS = 400L * 24 * 3_600_000 ; // 400 days

    /** Reads a note file: "hex since writtenMillis" per line. */
    private Map<Hash, long []> readNotes (final String file) throws IOException {
        final Map<Hash, long []> notes = new LinkedHashMap<> () ;
        final byte [] text ;
        // Only the first 64 MiB (67,108,864 bytes) are read. A missing file reads as no notes.
        try (final InputStream in = backend.get (file)) { text = in.readNBytes (64 << 20) ; }
        catch (final NoSuchFileException absent) { return notes ; }
        for (final String line : new String (text, StandardCharsets.UTF_8).split ("\n")) {
            final String [] parts = line.strip ().split (" ") ;
            // Lines without exactly three space-separated fields, or without a hex first field,
            // are skipped. A repeated hex keeps its last line.
            if (parts.length != 3 || ! Hash.isHex (parts [0])) continue ;
            try { notes.put (Hash.parse (parts [0]),
                    new long [] { Long.parseLong (parts [1]), Long.parseLong (parts [2]) }) ; }
            catch (final NumberFormatException skip) {} // a damaged line is skipped
        }
        return notes ;
    }

    /**
     * Rewrites a note file: entries for the listed blobs are replaced, and when {@code replace}
     * is set, entries written more than {@code NOTE_KEEP_MILLIS} ago are dropped; then the
     * listed blobs are appended with {@code since} and the current time.
     */
    private synchronized void note (final String file, final Collection<Hash> blobs,
            final long since, final boolean replace) throws IOException {
        // One timestamp serves both the expiry test and the new entries.
        final long now = System.currentTimeMillis () ;
        final Set<Hash> waiting = new HashSet<> (blobs) ;
        final StringBuilder text = new StringBuilder () ;
        for (final Map.Entry<Hash, long []> note : readNotes (file).entrySet ()) {
            // Expiry goes by the written time, index 1, and only when replace is set.
            if (replace && now - note.getValue () [1] > NOTE_KEEP_MILLIS) continue ;
            // Listed blobs lose their old line and are appended below with fresh times.
            if (waiting.contains (note.getKey ())) continue ;
            text.append (note.getKey ().hex ()).append (' ')
                    .append (note.getValue () [0]).append (' ').append (note.getValue () [1]).append ('\n') ;
        }
        for (final Hash blob : blobs)
            text.append (blob.hex ()).append (' ').append (since).append (' ').append (now).append ('\n') ;
        // The whole file is rewritten. synchronized orders only note calls on this instance.
        backend.put (file, text.toString ().getBytes (StandardCharsets.UTF_8)) ;
    }

    /**
     * Pinned snapshot ids, recorded as empty files under {@code keep/}.
     */
    public Set<Hash> pins () throws IOException {
        final Set<Hash> pins = new HashSet<> () ;
        for (final Backend.FileInfo file : backend.list ("keep/")) {
            final String name = file.name ().substring ("keep/".length ()) ;
            if (Hash.isHex (name)) pins.add (Hash.parse (name)) ;
        }
        return pins ;
    }

    /**
     * Pins or unpins a snapshot.
     */
    public void pin (final Hash id, final boolean pinned) throws IOException {
        // A pin is an empty file named keep/<hex id>.
        if (pinned) backend.put ("keep/" + id.hex (), new byte [0]) ;
        else backend.delete ("keep/" + id.hex ()) ;
    }

    /**
     * Starts a backup session: add blobs, flush packs, commit the snapshot.
     */
    public Session session (final Session.Options options) throws IOException {
        // The session shares the live index, so packs it finishes become visible to this
        // repository at once.
        return new Session (this, index (), options) ;
    }

    @Override
    public void close () throws IOException {
        // Cached state is dropped before the backend closes.
        release () ;
        backend.close () ;
    }

}
