package co.callavan.xbackup.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A directory, as stored: its entries, sorted by name.
 */
public record Tree(List<Node> nodes) {

    static final int VERSION = 1;
    /**
     * At most 4,194,304 entries per directory; decode refuses a larger count.
     */
    private static final int MAX_NODES = 1 << 22;

    public Tree {
        // Copied, so the caller's list is neither sorted in place nor shared.
        nodes = new ArrayList<>(nodes);
        // Sorted once, at construction, so {@link #get} can binary-search the list.
        nodes.sort(Comparator.comparing(Node::name));
        // After sorting, duplicates are adjacent, so one pass finds them.
        for (int i = 1; i < nodes.size(); i++) {
            if (nodes.get(i).name().equals(nodes.get(i - 1).name())) {
                throw new IllegalArgumentException("two entries named " + nodes.get(i).name());
            }
        }
        nodes = Collections.unmodifiableList(nodes);
    }

    /** The tree of an empty directory. */
    public static final Tree EMPTY = new Tree(List.of());

    /** This directory's child by {@code name}, or null. Binary search, O(log n). */
    public Node get(String name) {
        int lo = 0;
        int hi = nodes.size() - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            // Uses String.compareTo, the same order the constructor sorts by. Changing one without
            // the other breaks lookups.
            int cmp = nodes.get(mid).name().compareTo(name);
            if (cmp == 0) return nodes.get(mid);
            if (cmp < 0) lo = mid + 1;
            else hi = mid - 1;
        }
        return null;
    }

    /** The children keyed by name. */
    public Map<String, Node> byName() {
        // Twice the entry count stays under HashMap's 0.75 load factor, so filling it never
        // resizes. Each call builds a new mutable map.
        var out = new HashMap<String, Node>(nodes.size() * 2);
        for (var child : nodes) out.put(child.name(), child);
        return out;
    }

    /**
     * encode writes ordinals as one byte, so reordering or removing constants changes what stored
     * trees decode to. New kinds go at the end.
     */
    public enum Kind {
        /** An opaque file. */
        FILE,
        /** A subtree. */
        DIR,
        /** A region file, stored through a reference. */
        REGION,
        /** A SQLite database, with its {@code -wal} sidecar's size and mtime. */
        SQLITE,
        /** A symbolic link. */
        LINK,
    }

    /**
     * One entry in a directory.
     *
     * @param name a single path component.
     * @param size the file's length; 0 for a directory.
     * @param mode the entry's permission bits.
     */
    public record Node(
            String name,
            Kind kind,
            long mtime,
            long size,
            int mode,
            /** FILE and SQLITE: the blob hashes in order. */
            List<Hash> blobs,
            /** FILE and SQLITE: the original length. */
            long contentSize,
            /** FILE and SQLITE: hash of the original bytes. */
            Hash contentHash,
            /** DIR and REGION: the subtree or blob that is this node. */
            Hash ref,
            /** LINK only: the target. */
            String target,
            /** SQLITE only: the {@code -wal} sidecar's length; -1 otherwise. */
            long walSize,
            long walMtime) {

        public Node {
            Objects.requireNonNull(name);
            Objects.requireNonNull(kind);
            // A name is exactly one path component. It can't be empty, ".", "..", or contain '/'
            // or NUL.
            if (name.isEmpty() || name.contains("/") || name.equals(".") || name.equals("..")
                    || name.indexOf(0) >= 0)
                throw new IllegalArgumentException("not a file name: " + name);
            // A null blob list becomes empty; the stored list is immutable.
            blobs = blobs == null ? List.of() : List.copyOf(blobs);
            // Only the field each kind needs is checked for null; the others may hold anything.
            switch (kind) {
                case FILE, SQLITE -> Objects.requireNonNull(contentHash, "content hash");
                case DIR, REGION -> Objects.requireNonNull(ref, "ref");
                case LINK -> Objects.requireNonNull(target, "target");
            }
        }

        public static Node file(String name, long mtime, long size, int mode,
                                List<Hash> blobs, Hash contentHash) {
            // A plain file's contentSize equals its size.
            return new Node(name, Kind.FILE, mtime, size, mode, blobs, size, contentHash,
                    null, null, -1, -1);
        }

        public static Node database(String name, long mtime, long size, int mode,
                                    List<Hash> blobs, long contentSize, Hash contentHash,
                                    long walSize, long walMtime) {
            return new Node(name, Kind.SQLITE, mtime, size, mode, blobs, contentSize,
                    contentHash, null, null, walSize, walMtime);
        }

        public static Node dir(String name, long mtime, int mode, Hash subtree) {
            return new Node(name, Kind.DIR, mtime, 0, mode, List.of(), 0, null, subtree, null, -1, -1);
        }

        public static Node region(String name, long mtime, long size, int mode, Hash sectors) {
            return new Node(name, Kind.REGION, mtime, size, mode, List.of(), size, null, sectors, null, -1, -1);
        }

        public static Node link(String name, long mtime, String target) {
            // Links store mode -1.
            return new Node(name, Kind.LINK, mtime, 0, -1, List.of(), 0, null, null, target, -1, -1);
        }

        /** The same node under a new name. */
        public Node named(String name) {
            return new Node(name, kind, mtime, size, mode, blobs, contentSize,
                    contentHash, ref, target, walSize, walMtime);
        }
    }

    byte[] encode() {
        // The starting buffer size is an estimate of 96 bytes per entry.
        var w = new Codec.Out(32 + nodes.size() * 96);
        // Layout is 'T', version, entry count, then the entries in sorted name order. The fields
        // per kind must match decode exactly.
        w.u8('T').u8(VERSION).varint(nodes.size());
        for (Node n : nodes) {
            w.text(n.name()).u8(n.kind().ordinal()).i64(n.mtime())
                    .varint(n.size()).u32(n.mode());
            switch (n.kind()) {
                case FILE, SQLITE -> {
                    w.varint(n.contentSize()).hash(n.contentHash()).varint(n.blobs().size());
                    for (Hash h : n.blobs()) w.hash(h);
                    // SQLITE adds the wal size and mtime after the blobs.
                    if (n.kind() == Kind.SQLITE) {
                        w.i64(n.walSize()).i64(n.walMtime());
                    }
                }
                // For DIR and REGION no content size is written. Decode restores it from size,
                // which matches what dir() and region() store.
                case DIR, REGION -> w.hash(n.ref());
                case LINK -> w.text(n.target());
            }
        }
        return w.toArray();
    }

    static Tree decode(byte[] bytes, String where) throws CorruptException {
        var r = new Codec.In(bytes, where);
        if (r.u8() != 'T') throw new CorruptException(where + " isn't a tree");
        var version = r.u8();
        if (version != VERSION) {
            throw new CorruptException(where + " is tree version " + version + "; this xBackup reads " + VERSION);
        }
        int count = r.count(MAX_NODES);
        // Preallocation is capped at 4096 so a large count in damaged data reserves no memory
        // before entries are read.
        var nodes = new ArrayList<Node>(Math.min(count, 1 << 12));
        var kinds = Kind.values();
        for (int i = 0; i < count; i++) {
            var name = r.text();
            int kindOrdinal = r.u8();
            // An ordinal beyond the known kinds, such as one added later, is corrupt here.
            if (kindOrdinal >= kinds.length) {
                throw new CorruptException(where + " has an entry of unknown kind " + kindOrdinal);
            }
            var kind = kinds[kindOrdinal];
            long mtime = r.i64();
            long size = r.varint();
            int mode = r.u32();
            try {
                nodes.add(switch (kind) {
                    case FILE, SQLITE -> {
                        long contentSize = r.varint();
                        var contentHash = r.hash();
                        // Up to 16,777,216 blobs per file.
                        int blobCount = r.count(1 << 24);
                        var blobs = new ArrayList<Hash>(Math.min(blobCount, 1 << 12));
                        for (int b = 0; b < blobCount; b++) {
                            blobs.add(r.hash());
                        }
                        long walSize = -1;
                        long walMtime = -1;
                        if (kind == Kind.SQLITE) {
                            walSize = r.i64();
                            walMtime = r.i64();
                        }
                        yield new Node(name, kind, mtime, size, mode, blobs,
                                contentSize, contentHash, null, null, walSize, walMtime);
                    }
                    case DIR, REGION -> new Node(name, kind, mtime, size, mode, List.of(), size,
                            null, r.hash(), null, -1, -1);
                    case LINK -> new Node(name, kind, mtime, size, mode, List.of(), 0, null, null,
                            r.text(), -1, -1);
                });
            } catch (IllegalArgumentException e) {
                // Node's constructor reports bad data as IllegalArgumentException.
                throw new CorruptException(where + ": " + e.getMessage(), e);
            }
        }
        // Bytes left after the last entry make the tree corrupt.
        r.expectEnd();
        // The constructor refuses two entries with the same name.
        try {
            // The constructor sorts again, so decoding doesn't depend on the stored order.
            return new Tree(nodes);
        } catch (IllegalArgumentException e) {
            throw new CorruptException(where + ": " + e.getMessage(), e);
        }
    }

}
