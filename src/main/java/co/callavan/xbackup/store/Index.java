package co.callavan.xbackup.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Where every stored blob is: its pack and its entry there. Loaded from the {@code index/} files,
 * and kept current as sessions finish packs.
 *
 * <p>An index file lists packs and their entries:
 * <pre>
 *     "XBIX"
 *     u8      version
 *     varint  pack count
 *     per pack:    hash id, varint entry count
 *     per entry:   type, flags, id, varint offset, stored and raw length
 * </pre>
 *
 * <p>Unlike a pack's footer, entries carry their offset, since an index may keep only some of a
 * pack's entries. The file is named after the SHA-256 of its bytes.
 */
public final class Index {

	static final int VERSION = 1;

	private static final byte[] MAGIC = {'X', 'B', 'I', 'X'};

	private static final int FLAG_COMPRESSED = 1;

	/** A blob's place: its pack, and its entry in that pack. */
	public record Location(Hash pack, PackEntry entry) {
	}

	/** Each blob once, where it was first found. */
	private final Map<Hash, Location> blobs = new ConcurrentHashMap<>();
	/** Every pack's entries as they were added. */
	private final Map<Hash, List<PackEntry>> packs = new ConcurrentHashMap<>();

	/** Adds a pack's entries. A blob already indexed keeps its first place. */
	public void add(final Hash pack, final List<PackEntry> entries) {
		this.packs.merge(pack, List.copyOf(entries), (had, more) -> {
			final List<PackEntry> all = new ArrayList<>(had);
			all.addAll(more);
			return List.copyOf(all);
		});
		for (final PackEntry entry : entries) this.blobs.putIfAbsent(entry.id(), new Location(pack, entry));
	}

	/** Where a blob is, or null if no pack holds it. */
	public Location find(final Hash blob) {return this.blobs.get(blob);}

	public boolean has(final Hash blob) {return this.blobs.containsKey(blob);}

	/** The number of blobs. */
	public int size() {return this.blobs.size();}

	/** Every indexed pack. */
	public Set<Hash> packs() {return Set.copyOf(this.packs.keySet());}

	/** Each pack's entries. */
	public Map<Hash, List<PackEntry>> byPack() {return new LinkedHashMap<>(this.packs);}

	/** Visits every blob once, at its place. */
	public void forEach(final Consumer<Location> action) {this.blobs.values().forEach(action);}

	/** Where an index file with this content hash lives. */
	public static String fileName(final Hash hash) {return "index/" + hash.hex();}

	/** The bytes of an index file holding these packs' entries, in the map's order. */
	public static byte[] encode(final Map<Hash, List<PackEntry>> packs) {
		final Codec.Out out = new Codec.Out(16 + packs.size() * 40);
		out.bytes(MAGIC).u8(VERSION).varint(packs.size());
		for (final Map.Entry<Hash, List<PackEntry>> pack : packs.entrySet()) {
			out.hash(pack.getKey()).varint(pack.getValue().size());
			for (final PackEntry e : pack.getValue())
				out.u8(e.type().ordinal())
						.u8(e.compressed() ? FLAG_COMPRESSED : 0)
						.hash(e.id())
						.varint(e.offset())
						.varint(e.storedLength())
						.varint(e.rawLength());
		}
		return out.toArray();
	}

	/** Reads an index file back; {@code where} names it in messages. */
	public static Map<Hash, List<PackEntry>> decode(final byte[] bytes, final String where) throws CorruptException {
		final Codec.In in = new Codec.In(bytes, where);
		if (!Arrays.equals(in.bytes(MAGIC.length), MAGIC))
			throw new CorruptException(where + " isn't an index file");
		final int version = in.u8();
		if (version != VERSION)
			throw new CorruptException(where + " is index version " + version + "; this xBackup reads " + VERSION);

		// A pack takes at least 33 bytes and an entry at least 37, so the counts are bounded by
		// the file's length.
		final int count = in.count(bytes.length / 33);
		final Map<Hash, List<PackEntry>> packs = new LinkedHashMap<>();
		for (int i = 0; i < count; i++) {
			final Hash pack = in.hash();
			final int entries = in.count(bytes.length / 37);
			final List<PackEntry> list = new ArrayList<>(entries);
			for (int j = 0; j < entries; j++) {
				final BlobType type = BlobType.of(in.u8());
				final int flags = in.u8();
				final Hash id = in.hash();
				final long offset = in.varint();
				list.add(new PackEntry(id, type, (flags & FLAG_COMPRESSED) != 0, offset,
						in.count(Pack.MAX_BLOB), in.count(Pack.MAX_BLOB)));
			}
			if (packs.put(pack, list) != null)
				throw new CorruptException(where + " lists pack " + pack.shortHex() + " twice");
		}
		in.expectEnd();
		return packs;
	}
}
