package co.callavan.xbackup.store;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The on-disk format of a pack, and the streaming writer.
 *
 * <p>A pack is nothing but the blobs back to back:
 * <pre>
 *     blob
 *     blob
 *     ...
 *     footer            list of every entry: type, flags, id, stored and raw length
 *     u32  footer length
 *     "XBPF"            so a pack is recognisable from its end
 * </pre>
 *
 * <p>There's no magic number at the front and no header: a pack always lives in a file
 * called {@code data/xx/<hex id>}, so the name carries the identity and the first bytes
 * are a blob like any other. The footer is the index - everything needed to find a blob
 * lives at the end of the file.
 */
public final class Pack {

	static final int VERSION = 1;

	private static final byte[] FOOTER_MAGIC = {'X', 'B', 'P', 'K'};
	private static final byte[] TRAILER_MAGIC = {'X', 'B', 'P', 'F'};
	static final int TRAILER = 4 + 4; // u32 footer length + magic

	/** The largest stored or raw length a footer entry may declare. */
	public static final int MAX_BLOB = 16 << 20;

	private static final int FLAG_COMPRESSED = 1;

	private Pack() {
	}

	/** The pack name convention - data/xx/ followed by the full hex id. */
	public static String fileName(final Hash pack) {
		final String hex = pack.hex();
		return "data/" + hex.substring(0, 2) + "/" + hex;
	}

	/** The inverse of {@link #fileName(Hash)}. Null if the name isn't a pack file name. */
	public static Hash idOf(final String path) {
		// A pack name is "data/" (5) plus two hex characters plus "/" (1) plus the full hex id, so
		// a length of 72 means a 64-character id.
		if (!path.startsWith("data/") || path.length() != 72)
			return null;
		final String hex = path.substring(5 + 2 + 1);
		// The directory has to be the id's own first two characters, or the name isn't taken as a
		// pack.
		if (!Hash.isHex(hex) || !path.substring(5, 7).equals(hex.substring(0, 2)))
			return null;
		return Hash.parse(hex);
	}

	// ------------------------------------------------------------------ writing

	/**
	 * Appends blobs to a new file, and on {@link #finish()} writes the footer and
	 * syncs.
	 *
	 * <p>The whole file is hashed as it's written, giving the pack id it'll be named
	 * after.
	 */
	static final class Writer implements AutoCloseable {

		private final Path file;
		private final MessageDigest digest = Hash.digest();
		private final OutputStream out;
		private final List<PackEntry> entries = new ArrayList<>();

		private long size;
		private boolean done;

		Writer(final Path file) throws IOException {
			this.file = file;
			// CREATE_NEW fails if the file already exists, so a writer never appends to an older
			// pack. The digest sits outermost, so it hashes every byte in the order written,
			// footer and trailer included.
			this.out = new DigestOutputStream(
					new BufferedOutputStream(Channels.newOutputStream(FileChannel.open(file,
							StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)), 64 << 10),
					digest);
		}

		/** Appends one blob that's already been framed (and, maybe, compressed). */
		PackEntry add(final Hash id, final BlobType type, final byte[] stored,
				final int rawLength, final boolean compressed) throws IOException {
			out.write(stored);
			// The offset is the size before this blob. Blobs run back to back from byte 0, so the
			// offset is the sum of the stored lengths so far.
			final PackEntry entry = new PackEntry(id, type, compressed, size, stored.length, rawLength);
			entries.add(entry);
			size += stored.length;
			return entry;
		}

		long size() {
			return size;
		}

		int count() {
			return entries.size();
		}

		/** Writes the footer and syncs the file. The writer is unusable after this. */
		Finished finish() throws IOException {
			final Codec.Out footer = new Codec.Out(16 + entries.size() * 44);
			footer.bytes(FOOTER_MAGIC).u8(VERSION).varint(entries.size());

			for (final PackEntry e : entries)
				footer.u8(e.type().ordinal())
						.u8(e.compressed() ? FLAG_COMPRESSED : 0)
						.hash(e.id())
						.varint(e.storedLength())
						.varint(e.rawLength());

			final byte[] footerBytes = footer.toArray();
			out.write(footerBytes);
			// Eight bytes, matching TRAILER. Readers find the footer by stepping back this far
			// from the end.
			out.write(new Codec.Out(TRAILER).u32(footerBytes.length).bytes(TRAILER_MAGIC).toArray());
			out.flush();
			// Set before closing and syncing, so if either of those throws, close() won't delete a
			// file that's already complete.
			done = true;

			out.close();
			LocalBackend.sync(file);
			// The id covers the whole file. The size is the blobs plus the footer plus the 8-byte
			// trailer.
			return new Finished(file, Hash.of(digest.digest()), List.copyOf(entries), size + footerBytes.length + TRAILER);
		}

		@Override
		public void close() throws IOException {
			// if we get here without finishing, the file is garbage
			if (!done) {
				// Marked first so a second close does nothing. The finally deletes the partial
				// file even if closing it throws.
				done = true;
				try {
					out.close();
				} finally {
					Files.deleteIfExists(file);
				}
			}
		}
	}

	/** The thing a finished {@link Writer} becomes. */
	record Finished(Path file, Hash id, List<PackEntry> entries, long size) {
	}

	// ------------------------------------------------------------------ reading

	/**
	 * Reads the entry list off the end of a pack, knowing only where it is.
	 *
	 * <p>Two small reads: the trailer says how long the footer is, the footer says where
	 * everything else is.
	 */
	static List<PackEntry> readFooter(final Backend backend, final String pack, final long length)
			throws IOException {
		if (length < TRAILER)
			throw new CorruptException(pack + " is too short to be a pack");

		final Codec.In tail = new Codec.In(backend.read(pack, length - TRAILER, TRAILER), pack);
		final int footerLength = tail.u32();
		if (!Arrays.equals(tail.bytes(4), TRAILER_MAGIC))
			throw new CorruptException(pack + " doesn't end like a pack");
		if (footerLength < 4 + 1 + 1 || footerLength > length - TRAILER)
			// the smallest footer there can be - an empty one - is already longer than this
			throw new CorruptException(pack + " has a footer length of " + footerLength);

		final byte[] footer = backend.read(pack, length - TRAILER - footerLength, footerLength);
		// Blobs run from byte 0 to where the footer starts, so that is also where they must end.
		return parseFooter(footer, 0, footerLength, length - TRAILER - footerLength, pack);
	}

	/** Reads the entry list off the end of a pack we already have in memory. */
	static List<PackEntry> parseFooter(final byte[] file, final String where) throws CorruptException {
		if (file.length < TRAILER)
			throw new CorruptException(where + " is too short to be a pack");
		final Codec.In tail = new Codec.In(file, file.length - TRAILER, TRAILER, where);
		final int footerLength = tail.u32();
		if (!Arrays.equals(tail.bytes(TRAILER_MAGIC.length), TRAILER_MAGIC))
			throw new CorruptException(where + " doesn't end like a pack");
		if (footerLength < 4 + 1 + 1 || footerLength > file.length - TRAILER)
			throw new CorruptException(where + " has a footer length of " + footerLength);

		final int offset = file.length - TRAILER - footerLength;
		return parseFooter(file, offset, footerLength, offset, where);
	}

	/**
	 * @param blobsEnd where the blobs finish - where the footer starts
	 */
	private static List<PackEntry> parseFooter(final byte[] file, final int offset, final int length,
			final long blobsEnd, final String where) throws CorruptException {
		final Codec.In in = new Codec.In(file, offset, length, where + "'s footer");
		if (!Arrays.equals(in.bytes(4), FOOTER_MAGIC))
			throw new CorruptException(where + "'s footer has the wrong magic");
		final int version = in.u8();
		if (version != VERSION)
			throw new CorruptException(where + " is pack version " + version + "; this xBackup reads "
					+ VERSION);

		// Bounding the count by the footer's length keeps a corrupt count from sizing the list
		// beyond what the footer could hold.
		final int count = in.count(length / 35);
		final List<PackEntry> entries = new ArrayList<>(count);
		long at = 0;
		for (int i = 0; i < count; i++) {
			final BlobType type = BlobType.of(in.u8());
			final int flags = in.u8();
			final Hash id = in.hash();
			final int stored = in.count(MAX_BLOB);
			final int raw = in.count(MAX_BLOB);
			// Offsets aren't stored but rebuilt from the stored lengths, so entries must stay in
			// the order their blobs were written.
			entries.add(new PackEntry(id, type, (flags & FLAG_COMPRESSED) != 0, at, stored, raw));
			at += stored;
		}
		in.expectEnd();

		// The stored lengths must add up to exactly the bytes before the footer, with no gap.
		if (at != blobsEnd)
			throw new CorruptException(where + "'s footer covers " + at + " bytes of blobs, but there are "
					+ blobsEnd);
		return entries;
	}
}
