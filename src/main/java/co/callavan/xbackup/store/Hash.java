package co.callavan.xbackup.store;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * A SHA-256 digest — the address of everything in a repository.
 *
 * <p>Stored as four longs that compare unsigned, so hashes sort as their raw bytes do.</p>
 */
public final class Hash implements Comparable<Hash> {

	/** Size of a hash in bytes. */
	public static final int BYTES = 32;

	private static final HexFormat HEX = HexFormat.of();

	final long a;
	final long b;
	final long c;
	final long d;

	Hash(final long a, final long b, final long c, final long d) {
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
	}

	/** A hash from its 32 bytes. */
	public static Hash of(final byte[] bytes) {
		// Only 32 bytes can form a hash, so any other length is rejected up front.
		if (bytes.length != BYTES) throw new IllegalArgumentException("a hash is " + BYTES + " bytes, not " + bytes.length);
		final ByteBuffer buffer = ByteBuffer.wrap(bytes);
		return new Hash(buffer.getLong(), buffer.getLong(), buffer.getLong(), buffer.getLong());
	}

	/** Reads a hash from the next 32 bytes of a buffer. */
	public static Hash read(final ByteBuffer buffer) {
		// Consumes exactly 32 bytes from the buffer's position.
		return new Hash(buffer.getLong(), buffer.getLong(), buffer.getLong(), buffer.getLong());
	}

	/** The SHA-256 hash of bytes. */
	public static Hash sha256(final byte[] bytes) {return sha256(bytes, 0, bytes.length);}

	/** The SHA-256 hash of a slice of bytes. */
	public static Hash sha256(final byte[] bytes, final int offset, final int length) {
		// A fresh digest per call, since a MessageDigest must not be shared between threads.
		final MessageDigest digest = digest();
		digest.update(bytes, offset, length);
		return of(digest.digest());
	}

	/** A fresh SHA-256, for when the input arrives in pieces. */
	public static MessageDigest digest() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException("every JVM has SHA-256", e);
		}
	}

	/** A hash from its 64-hex-character form. */
	public static Hash parse(final String hex) {
		// The length is checked first, so a wrong-sized string fails with its own text in the
		// message.
		if (hex.length() != BYTES * 2) throw new IllegalArgumentException("not a hash: " + hex);
		return of(HEX.parseHex(hex));
	}

	/** Whether a string is 64 lowercase hex characters. */
	public static boolean isHex(final String text) {
		if (text.length() != BYTES * 2) return false;
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			// Only lowercase passes, matching what hex() produces.
			if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) return false;
		}
		return true;
	}

	/** Writes this hash's bytes to a buffer, as {@link #of} reads them back. */
	public void write(final ByteBuffer buffer) {buffer.putLong(this.a).putLong(this.b).putLong(this.c).putLong(this.d);}

	/**
	 * A new array every call, so callers may modify it.
	 */
	public byte[] bytes() {
		final ByteBuffer buffer = ByteBuffer.allocate(BYTES);
		write(buffer);
		return buffer.array();
	}

	/** The full hash in lowercase hex. */
	public String hex() {return HEX.formatHex(bytes());}

	/** The first eight hex characters, for messages: enough to be told apart, little enough to read. */
	public String shortHex() {return hex().substring(0, 8);}

	/** The leading eight bytes as a long. */
	public long prefix() {return this.a;}

	@Override
	public int compareTo(final Hash other) {
		// Unsigned comparison makes a leading byte 0x80 sort after 0x7F, as raw bytes do.
		int result = Long.compareUnsigned(this.a, other.a);
		if (result == 0) result = Long.compareUnsigned(this.b, other.b);
		if (result == 0) result = Long.compareUnsigned(this.c, other.c);
		if (result == 0) result = Long.compareUnsigned(this.d, other.d);
		return result;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof final Hash other && this.a == other.a && this.b == other.b && this.c == other.c && this.d == other.d;
	}

	@Override
	public int hashCode() {return (int) (this.a ^ (this.a >>> 32));}

	@Override
	public String toString() {return hex();}
}
