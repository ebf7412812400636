package co.callavan.xbackup.store;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A region file's 8KB head: where every chunk lives in it and when it was last
 * modified, plus the blob holding each present chunk.
 *
 * <p>{@link #header} reproduces the location and timestamp tables byte for byte, and
 * {@link #encode} stores them along with each chunk's record length and blob.
 */
public final class RegionLayout {

	public static final int CHUNKS = 32 * 32;

	public static final int SECTOR = 4096;
	public static final int HEADER = 2 * SECTOR;

	/** Bumped for anything that changes what the bytes mean. */
	static final int VERSION = 1;

	/** The file's true length. */
	final long fileLength;

	/**
	 * For example, 0x00000201 is sector offset 2 (byte 8192, just past the header) with a count of
	 * 1 sector.
	 */
	final int[] location;   // 24 bits of sector offset, 8 of count
	final int[] timestamp;  // the last modification time
	final int[] recordLength; // the record's own length

	final Hash[] blob;

	public RegionLayout(final long fileLength, final int[] location, final int[] timestamp,
			final int[] recordLength, final Hash[] blob) {
		if (location.length != CHUNKS || timestamp.length != CHUNKS || recordLength.length != CHUNKS
				|| blob.length != CHUNKS)
			throw new IllegalArgumentException("a region has " + CHUNKS + " chunks");

		this.fileLength = fileLength;
		this.location = location;
		this.timestamp = timestamp;
		this.recordLength = recordLength;
		this.blob = blob;

		// A chunk is present exactly when its location is non-zero, and only then does it have a
		// blob.
		for (int chunk = 0; chunk < CHUNKS; chunk++)
			if (present(chunk) != (blob[chunk] != null))
				throw new IllegalArgumentException("chunk "
						+ chunk + " has a location but no blob, or a blob but no location");
	}

	public long fileLength() {
		return fileLength;
	}

	public int location(final int chunk) {
		return location[chunk];
	}

	public int timestamp(final int chunk) {
		return timestamp[chunk];
	}

	public int recordLength(final int chunk) {
		return recordLength[chunk];
	}

	/** Null when the chunk isn't present. */
	public Hash blob(final int chunk) {
		return blob[chunk];
	}

	public boolean present(final int chunk) {
		return location[chunk] != 0;
	}

	public static long sectorOffset(final int location) {
		return location >>> 8 & 0xFFFFFF;
	}

	public static int sectorCount(final int location) {
		return location & 0xFF;
	}

	public int chunkCount() {
		int count = 0;
		for (int chunk = 0; chunk < CHUNKS; chunk++)
			if (present(chunk))
				count++;
		return count;
	}

	/**
	 * The 8KB head of the region file: the location table followed by the timestamp
	 * table.
	 */
	public byte[] header() {
		// ByteBuffer writes big-endian. 1024 four-byte locations followed by 1024 timestamps fill
		// the 8192 bytes exactly.
		final ByteBuffer out = ByteBuffer.allocate(HEADER);
		for (int chunk = 0; chunk < CHUNKS; chunk++)
			out.putInt(location[chunk]);
		for (int chunk = 0; chunk < CHUNKS; chunk++)
			out.putInt(timestamp[chunk]);
		return out.array();
	}

	// ------------------------------------------------------------------ storing them

	byte[] encode() {
		final int present = chunkCount();
		// present x (offset, mtime) + a record length + a blob, absent x a mtime
		final Codec.Out out = new Codec.Out(32 + present * 48);
		// decode rejects data whose first byte isn't 82, and any other version.
		out.u8(82).u8(VERSION).varint(fileLength).varint(present);

		// Present chunks are written in ascending index order, which decode insists on.
		for (int chunk = 0; chunk < CHUNKS; chunk++)
			if (present(chunk))
				out.varint(chunk)
						.u32(location[chunk])
						.u32(timestamp[chunk])
						.varint(recordLength[chunk])
						.hash(blob[chunk]);

		// chunks with no location that still carry a timestamp
		int tombstones = 0;
		// Absent chunks with a zero timestamp are left out entirely. decode leaves them zero, so
		// the tables come back byte for byte.
		for (int chunk = 0; chunk < CHUNKS; chunk++)
			if (!present(chunk) && timestamp[chunk] != 0)
				tombstones++;

		// The count goes first so decode knows how many pairs to read.
		out.varint(tombstones);
		for (int chunk = 0; chunk < CHUNKS; chunk++)
			if (!present(chunk) && timestamp[chunk] != 0)
				out.varint(chunk).u32(timestamp[chunk]);

		return out.toArray();
	}

	static RegionLayout decode(final byte[] data, final String where) throws CorruptException {
		final Codec.In in = new Codec.In(data, where);
		if (in.u8() != 82)
			throw new CorruptException(where + " isn't a region layout");

		final int version = in.u8();
		if (version != VERSION)
			throw new CorruptException(where + " is region layout version " + version + "; this xBackup reads "
					+ VERSION);

		final long fileLength = in.varint();

		final int[] location = new int[CHUNKS];
		final int[] timestamp = new int[CHUNKS];
		final int[] recordLength = new int[CHUNKS];
		final Hash[] blob = new Hash[CHUNKS];

		final int present = in.count(CHUNKS);
		int previous = -1;
		for (int i = 0; i < present; i++) {
			final int chunk = in.count(CHUNKS - 1);
			// Requiring strictly ascending order also rules out the same chunk being listed twice.
			if (chunk <= previous)
				// present chunks are listed in ascending order
				throw new CorruptException(where + " lists its chunks out of order");
			previous = chunk;

			location[chunk] = in.u32();
			timestamp[chunk] = in.u32();
			recordLength[chunk] = in.count(Pack.MAX_BLOB);
			blob[chunk] = in.hash();

			// A zero location would read back as absent, which contradicts being listed here.
			if (location[chunk] == 0)
				// these are the present ones
				throw new CorruptException(where + " lists chunk " + chunk + " with no location");
		}

		final int cleared = in.count(CHUNKS);
		for (int i = 0; i < cleared; i++) {
			final int chunk = in.count(CHUNKS - 1);
			// A chunk already listed as present can't also be a tombstone.
			if (location[chunk] != 0)
				throw new CorruptException(where + " lists chunk " + chunk + " twice");
			timestamp[chunk] = in.u32();
		}

		in.expectEnd();

		// The constructor rechecks that every present chunk has a blob and every absent one
		// doesn't.
		return new RegionLayout(fileLength, location, timestamp, recordLength, blob);
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof final RegionLayout that
				&& fileLength == that.fileLength
				&& Arrays.equals(location, that.location)
				&& Arrays.equals(timestamp, that.timestamp)
				&& Arrays.equals(recordLength, that.recordLength)
				&& Arrays.equals(blob, that.blob);
	}

	@Override
	public int hashCode() {
		// Uses only fields that equals compares, so equal layouts always hash alike.
		return Arrays.hashCode(location) * 31 + Long.hashCode(fileLength);
	}
}
