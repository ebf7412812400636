package co.callavan.xbackup.store;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A backup in progress: blobs go into a data pack and a metadata pack built in temp files,
 * finished packs are uploaded and added to the index, and in the end the snapshot is
 * committed.
 *
 * The index gains the finished packs immediately, so later blobs in this session reuse copies
 * already written. Packs not yet recorded in an {@code index/} file are written as a new index
 * file on flush and on close.
 */
public final class Session implements AutoCloseable {

    /** Compression level, target pack size and the free-space floor. */
    public record Options (int level, long packSize, long minFreeBytes) {
        /**
         * Defaults: level 6, 16 MiB (16,777,216-byte) packs, 512 MiB floor.
         */
        public static final Options DEFAULTS = new Options (6, 16L << 20, 512L << 20) ;
    }

    private final Repository repository ;
    private final Index index ;
    private final Options options ;
    /** Blobs this session has taken on to write. */
    private final Set<Hash> claimed = ConcurrentHashMap.newKeySet () ;
    private final Object lock = new Object () ;
    private Pack.Writer data ;
    private Pack.Writer metadata ;
    /** Packs uploaded but not yet recorded in an index file. */
    private final Map<Hash, List<PackEntry>> unindexed = new LinkedHashMap<> () ;
    /** Every pack written so far this session. */
    private final Map<Hash, List<PackEntry>> written = new LinkedHashMap<> () ;
    private final AtomicLong addedBytes = new AtomicLong () ;
    private final AtomicLong addedBlobs = new AtomicLong () ;
    private boolean closed ;

    public long minFreeBytes () { return options.minFreeBytes () ; }

    Session (final Repository repository, final Index index, final Options options) {
        this.repository = repository ;
        this.index = index ;
        this.options = options ;
    }

    /**
     * Stores a blob's plain bytes, skipping it when already known.
     */
    public Hash store (final BlobType type, final byte [] plain, final boolean compress)
            throws IOException {
        final Hash id = Hash.sha256 (plain) ;
        store (id, type, plain, compress) ;
        return id ;
    }

    /**
     * Stores under a known id, skipping known blobs cheaply.
     */
    void store (final Hash id, final BlobType type, final byte [] plain,
            final boolean compress) throws IOException {
        // The limit is 16 MiB (16,777,216 bytes) of plain data.
        if (plain.length > Pack.MAX_BLOB)
            throw new IllegalArgumentException ("a blob of " + plain.length + " bytes is too big") ;
        // The claim is made before writing. A blob whose append then fails stays claimed, and
        // later stores skip it, unless it was in a pack whose upload failed.
        if (index.has (id) || ! claimed.add (id)) return ;
        byte [] payload = null ;
        if (compress && options.level () > 0)
            // null means the plain bytes are stored
            payload = Compression.deflate (plain, 0, plain.length, options.level ()) ;
        final boolean deflated = payload != null ;
        append (id, type, deflated ? payload : plain, plain.length, deflated) ;
    }

    /**
     * Re-adds an already stored blob from its stored bytes, deflated stays deflated.
     */
    void copy (final PackEntry entry, final byte [] stored) throws IOException {
        // Only the session's claims are checked, not the index, so a blob already indexed is
        // written again.
        if (! claimed.add (entry.id ())) return ;
        append (entry.id (), entry.type (), stored, entry.rawLength (), entry.compressed ()) ;
    }

    private void append (final Hash id, final BlobType type, final byte [] stored,
            final int plainLength, final boolean compressed) throws IOException {
        synchronized (lock) {
            // Nothing is added after close.
            if (closed) throw new IOException ("the backup was stopped") ;
            Pack.Writer writer = type.isMetadata () ? metadata : data ;
            if (writer == null) {
                // Free space is checked only when a new pack starts, not on every blob.
                checkSpace () ;
                writer = new Pack.Writer (newTemp ()) ;
                if (type.isMetadata ()) metadata = writer ; else data = writer ;
            }

            writer.add (id, type, stored, plainLength, compressed) ;
            addedBytes.addAndGet (stored.length) ;
            addedBlobs.incrementAndGet () ;
            // Metadata packs are capped at a quarter of the pack size, but at least 1 MiB.
            final long limit = type.isMetadata ()
                    ? Math.max (1L << 20, options.packSize () / 4) : options.packSize () ;
            // The check runs after adding, so a pack can pass its limit by up to one blob.
            // Taken out before it is finished, so a failed upload never leaves a finished writer
            // in place.
            if (writer.size () >= limit) {
                if (type.isMetadata ()) metadata = null ; else data = null ;
                finishPack (writer) ;
            }
        }
    }

    /** Shorthand for storing an encoded tree. */
    public Hash storeTree (final Tree tree) throws IOException {
        return store (BlobType.TREE, tree.encode (), true) ;
    }

    public Hash storeRegion (final RegionLayout layout) throws IOException {
        return store (BlobType.REGION, layout.encode (), true) ;
    }

    /** Whether the blob is in the index or already taken on by this session. */
    public boolean has (final Hash id) {
        return index.has (id) || claimed.contains (id) ;
    }

    /** A temp file for a pack being built, next to the backend's storage. */
    private Path newTemp () throws IOException {
        if (repository.backend () instanceof LocalBackend local) return local.newTemp (".pack") ;
        Files.createDirectories (repository.temp ()) ;
        return repository.temp ().resolve (UUID.randomUUID () + ".pack") ;
    }

    /** Stops before a pack that would push the backend's free space below the floor. */
    private void checkSpace () throws IOException {
        final Path anchor = repository.backend () instanceof LocalBackend local
                ? local.root () : repository.temp () ;
        Files.createDirectories (anchor) ;
        final long free = Files.getFileStore (anchor).getUsableSpace () ;
        // Needs free space of at least floor + 2 pack sizes. With defaults that is 512 + 32 = 544
        // MiB.
        if (free - options.packSize () * 2 < options.minFreeBytes ())
            throw new NoSpaceException ("Stopped: only " + Sizes.format (free) + " free in "
                    + anchor + ", and at least " + Sizes.format (options.minFreeBytes ())
                    + " must stay free.") ;
    }

    /** Uploads a finished pack and deletes its temp file. */
    private void finishPack (final Pack.Writer writer) throws IOException {
        final Pack.Finished pack = writer.finish () ;
        final String name = Pack.fileName (pack.id ()) ;
        // The temp file is deleted even when the upload fails. A failed pack then never reaches
        // the index, and its blobs are no longer claimed, so they can be stored again.
        try { repository.backend ().put (name, pack.file ()) ; }
        catch (final IOException | RuntimeException failed) {
            for (final PackEntry entry : pack.entries ()) claimed.remove (entry.id ()) ;
            throw failed ;
        }
        finally { Files.deleteIfExists (pack.file ()) ; }
        unindexed.put (pack.id (), pack.entries ()) ;
        written.put (pack.id (), pack.entries ()) ;
        // Other blobs stored in this session now dedupe against this pack.
        index.add (pack.id (), pack.entries ()) ;
    }

    /** Finishes the partial packs and uploads the index entries so far. */
    public void flush () throws IOException {
        synchronized (lock) {
            // Empty writers are closed and discarded, not uploaded.
            if (data != null) { final Pack.Writer w = data ; data = null ;
                if (w.count () > 0) finishPack (w) ; else w.close () ; }
            if (metadata != null) { final Pack.Writer w = metadata ; metadata = null ;
                if (w.count () > 0) finishPack (w) ; else w.close () ; }
            // The index file goes up only after its packs, so it never names a pack that wasn't
            // uploaded.
            writeIndex () ;
        }
    }

    /**
     * Files the unindexed packs as a new index file.
     */
    private void writeIndex () throws IOException {
        if (unindexed.isEmpty ()) return ;
        final byte [] encoded = Index.encode (unindexed) ;
        final String name = Index.fileName (Hash.sha256 (encoded)) ;
        repository.backend ().put (name, encoded) ;
        // Registering the file lets rewriteIndex find and delete it later.
        repository.indexWritten (name) ;
        // Cleared only after a successful put, so a failed write is retried on the next flush or
        // close.
        unindexed.clear () ;
    }

    /**
     * Flushes, writes the snapshot and returns it with its id — the commit point.
     */
    public Snapshot commit (final Snapshot snapshot) throws IOException {
        flush () ;
        // The snapshot goes up only after its packs and index. Its id is recomputed from the
        // encoding.
        return repository.writeSnapshot (snapshot.withId (null)) ;
    }

    public long addedBytes () { return addedBytes.get () ; }
    public long addedBlobs () { return addedBlobs.get () ; }

    /** Packs this session finished writing, whether or not the index has kept them since. */
    public List<Hash> packsWritten () {
        synchronized (lock) { return List.copyOf (written.keySet ()) ; }
    }

    /** Entries of the packs this session wrote. */
    Map<Hash, List<PackEntry>> writtenEntries () {
        synchronized (lock) { return new LinkedHashMap<> (written) ; }
    }

    @Override
    public void close () throws IOException {
        synchronized (lock) {
            if (closed) return ;
            // Open writers are closed, not finished, so their blobs are never uploaded. Packs
            // already uploaded still get indexed.
            closed = true ;
            try {
                if (data != null) data.close () ;
            } finally { try { if (metadata != null) metadata.close () ; }
                finally { data = null ; metadata = null ; writeIndex () ; } } }
    }

    /** The free-space floor has been reached. */
    public static final class NoSpaceException extends IOException {
        public NoSpaceException (final String message) { super (message) ; }
    }

}
