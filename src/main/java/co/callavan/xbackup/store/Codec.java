/*
 * Out appends big-endian integers, unsigned varints, hashes, raw bytes and length-prefixed UTF-8
 * text to an array that grows as needed, and In reads the same sequence back from a slice of an
 * array. Nothing tags the fields, so a reader must call its methods in exactly the order the
 * writer used. Each read checks the remaining length first and fails with a CorruptException
 * naming what was being read, rather than an index exception.
 */
package co.callavan.xbackup.store;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** A big-endian byte writer and its reader. */
final class Codec {

	private Codec() {}

	static final class Out {

		private byte[] bytes;
		private int size;

		/**
		 * The floor of 16 keeps the doubling in room meaningful even for a requested capacity of
		 * zero.
		 */
		Out(final int capacity) {this.bytes = new byte[Math.max(16, capacity)];}
		Out() {this(256);}

		private void room(final int extra) {
			// Takes the larger of double the array or exactly what is needed: a 256-byte array
			// with 250 used and 10 more wanted becomes 512.
			if (this.size + extra > this.bytes.length) this.bytes = Arrays.copyOf(this.bytes, Math.max(this.bytes.length * 2, this.size + extra));
		}

		Out u8(final int value) {room(1); this.bytes[this.size++] = (byte) value; return this;}

		/** Four bytes, most significant first. */
		Out u32(final int value) {
			room(4);
			this.bytes[this.size++] = (byte) (value >>> 24);
			this.bytes[this.size++] = (byte) (value >>> 16);
			this.bytes[this.size++] = (byte) (value >>> 8);
			this.bytes[this.size++] = (byte) value;
			return this;
		}

		Out i64(final long value) {u32((int) (value >>> 32)); return u32((int) value);}

		/** Seven bits a byte, low bits first, the top bit set on every byte but the last. */
		Out varint(long value) {
			if (value < 0) throw new IllegalArgumentException("varints are unsigned: " + value);
			// Reserves the worst case up front so the loop below needs no check per byte; for
			// example, 300 is written as 0xAC then 0x02.
			room(10);
			while ((value & ~0x7FL) != 0) {
				this.bytes[this.size++] = (byte) ((value & 0x7F) | 0x80);
				value >>>= 7;
			}
			this.bytes[this.size++] = (byte) value;
			return this;
		}

		Out hash(final Hash hash) {
			room(Hash.BYTES);
			// The wrapping buffer writes in place at size, big-endian by default, which matches
			// u32 and is the order Hash.read reads back.
			ByteBuffer.wrap(this.bytes, this.size, Hash.BYTES)
				.putLong(hash.a).putLong(hash.b).putLong(hash.c).putLong(hash.d);
			this.size += Hash.BYTES;
			return this;
		}

		Out bytes(final byte[] data) {return bytes(data, 0, data.length);}
		Out bytes(final byte[] data, final int offset, final int length) {
			room(length);
			System.arraycopy(data, offset, this.bytes, this.size, length);
			this.size += length;
			return this;
		}

		Out text(final String value) {
			final byte[] raw = value.getBytes(StandardCharsets.UTF_8);
			// The length prefix counts UTF-8 bytes, not characters, so "é" is written as 2
			// followed by two bytes.
			return varint(raw.length).bytes(raw);
		}

		int size() {return this.size;}
		byte[] toArray() {return Arrays.copyOf(this.bytes, this.size);}
	}

	static final class In {

		private final byte[] bytes;
		private int pos;
		private final int end;
		/** What was being read, for the message when it runs short. */
		private final String what;

		In(final byte[] bytes, final String what) {this(bytes, 0, bytes.length, what);}

		In(final byte[] bytes, final int from, final int length, final String what) {
			this.bytes = bytes;
			this.pos = from;
			this.end = from + length;
			this.what = what;
		}

		private void need(final int n) throws CorruptException {
			// Comparing against end - pos instead of pos + n cannot overflow, and a negative n is
			// rejected as damage.
			if (n < 0 || this.end - this.pos < n) throw new CorruptException(this.what + " ends early");
		}

		int u8() throws CorruptException {need(1); return this.bytes[this.pos++] & 0xFF;}

		int u32() throws CorruptException {
			need(4);
			final int value = (this.bytes[this.pos] & 0xFF) << 24 | (this.bytes[this.pos + 1] & 0xFF) << 16
				| (this.bytes[this.pos + 2] & 0xFF) << 8 | (this.bytes[this.pos + 3] & 0xFF);
			this.pos += 4;
			return value;
		}

		/**
		 * The low word is masked so its sign bit does not spread into the high half; Java
		 * evaluates the left u32 first, so the high word is read first.
		 */
		long i64() throws CorruptException {return (long) u32() << 32 | u32() & 0xFFFFFFFFL;}

		long varint() throws CorruptException {
			long value = 0;
			// Allows ten bytes at most; a tenth byte that still has its top bit set counts as
			// corrupt.
			for (int shift = 0; shift < 64; shift += 7) {
				final int b = u8();
				value |= (long) (b & 0x7F) << shift;
				if ((b & 0x80) == 0) return value;
			}
			throw new CorruptException(this.what + " has a number that never ends");
		}

		/** A varint no larger than {@code max}. */
		int count(final int max) throws CorruptException {
			final long count = varint();
			// A negative count can come from a tenth byte that reached the sign bit, so it is
			// rejected too.
			if (count < 0 || count > max) throw new CorruptException(this.what + " has a count of " + count + ", more than " + max);
			return (int) count;
		}

		Hash hash() throws CorruptException {
			need(Hash.BYTES);
			final Hash h = Hash.read(ByteBuffer.wrap(this.bytes, this.pos, Hash.BYTES));
			this.pos += Hash.BYTES;
			return h;
		}

		byte[] bytes(final int n) throws CorruptException {
			need(n);
			final byte[] out = Arrays.copyOfRange(this.bytes, this.pos, this.pos + n);
			this.pos += n;
			return out;
		}

		String text() throws CorruptException {
			// Caps a string at 1 MiB before anything is allocated for it.
			final int n = count(1 << 20);
			need(n);
			final String value = new String(this.bytes, this.pos, n, StandardCharsets.UTF_8);
			this.pos += n;
			return value;
		}

		boolean atEnd() {return this.pos == this.end;}

		void expectEnd() throws CorruptException {
			if (this.pos != this.end) throw new CorruptException(this.what + " has " + (this.end - this.pos) + " bytes left over");
		}
	}
}
