package co.callavan.xbackup.store;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Splits a byte stream into content-defined chunks.
 *
 * <p>A rolling hash slides over the input and a chunk ends wherever it lands on a magic value, so
 * a boundary is a fact about the bytes around it rather than about their position in the file.
 * Insert one byte near the start of a file and the boundaries after the insert fall where they did
 * before it, so the unchanged pieces of a changed file dedupe.</p>
 *
 * <p>The window is implicit: the hash shifts left one bit per byte and drops bits off the top, so a
 * byte's influence fades after 64 bytes and nothing has to keep a window buffer.</p>
 *
 * <p>The gear table is generated from a fixed seed, so every install chunks the same bytes the same
 * way.</p>
 */
public final class Chunker {

	/** No boundary may land short of this, so a run of rare cut points cannot make tiny chunks. */
	public static final int MIN = 128 * 1024;
	/** The chunk length at which cutting switches from the strict mask to the looser one. */
	public static final int AVERAGE = 512 * 1024;
	/** A boundary is forced by here, so a chunk never grows past it. */
	public static final int MAX = 2048 * 1024;

	private static final long[] GEAR = new long[256];
	/**
	 * The masks test the top bits because bit k of the hash depends on the last k+1 bytes. Only
	 * the top bits reflect the whole 64-byte window.
	 */
	private static final long MASK_SMALL;
	private static final long MASK_LARGE;

	static {
		// Across the 21-bit mask a cut has a 1 in 2^21 chance per byte, about one per 2 MiB.
		// Across the 17-bit mask the chance is about one per 128 KiB.
		MASK_SMALL = mask(21);
		MASK_LARGE = mask(17);
		/* The gear table: a SplitMix64 sequence from a fixed seed. */
		long seed = 0x784261636B757031L;
		for (int i = 0; i < GEAR.length; i++) {
			seed += 0x9E3779B97F4A7C15L;
			long z = seed;
			z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
			z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
			GEAR[i] = z ^ (z >>> 31);
		}
	}

	/** {@code bits} one-bits at the top of a long. */
	private static long mask(final int bits) {
		return ((1L << bits) - 1) << (64 - bits);
	}

	private final InputStream in;
	private final byte[] buffer = new byte[MAX];
	private int length;
	private boolean eof;

	public Chunker(final InputStream in) {this.in = in;}

	/**
	 * The next chunk, or {@code null} at the end of the stream. The array is handed off and never
	 * touched again, so a caller may keep it without copying.
	 */
	public byte[] next() throws IOException {
		// The buffer is filled to MAX before cutting, so a short read from the stream never ends a
		// chunk early.
		while (!this.eof && this.length < MAX) {
			final int read = this.in.read(this.buffer, this.length, MAX - this.length);
			if (read < 0) this.eof = true;
			else this.length += read;
		}
		if (this.length == 0) return null;
		final int cut = cut(this.buffer, this.length);
		// copyOf gives a fresh array, which is why the chunk can be handed off. The unconsumed
		// tail is then moved to the front of the buffer.
		final byte[] chunk = Arrays.copyOf(this.buffer, cut);
		System.arraycopy(this.buffer, cut, this.buffer, 0, this.length - cut);
		this.length -= cut;
		return chunk;
	}

	/**
	 * Where the first chunk of the first {@code length} bytes of {@code data} ends — all of them
	 * when there are no more than {@link #MIN}.
	 */
	static int cut(final byte[] data, final int length) {
		// Example: a 100 KiB remainder is one chunk. A 3 MiB remainder with no cut point yields a
		// chunk of exactly MAX, 2 MiB.
		if (length <= MIN) return length;
		final int limit = Math.min(length, MAX);
		final int smallBefore = Math.min(limit, AVERAGE);
		long fingerprint = 0;
		// Hashing starts at MIN, so bytes before MIN never influence where the cut falls.
		int i = MIN;
		/* Below the average the probe is the strict one. Above it the probe relaxes, so a file
		 * that is not giving up lucky bytes is cut before it comes to be MAX long. */
		for (; i < smallBefore; i++) {
			fingerprint = (fingerprint << 1) + GEAR[data[i] & 0xFF];
			if ((fingerprint & MASK_SMALL) == 0) return i + 1;
		}
		for (; i < limit; i++) {
			fingerprint = (fingerprint << 1) + GEAR[data[i] & 0xFF];
			if ((fingerprint & MASK_LARGE) == 0) return i + 1;
		}
		return limit;
	}
}
