package co.callavan.xbackup.store;

import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** Deflate and inflate for blobs. */
public final class Compression {

	private Compression() {}

	/** One deflater and one inflater per thread, reset per blob. */
	private static final ThreadLocal<Deflater> DEFLATERS = ThreadLocal.withInitial(() -> new Deflater(6));
	private static final ThreadLocal<Inflater> INFLATERS = ThreadLocal.withInitial(Inflater::new);

	/**
	 * Deflates, or {@code null} when the input is under 64 bytes or would not shrink by at least a
	 * 32nd of its length.
	 */
	public static byte[] deflate(final byte[] bytes, final int offset, final int length, final int level) {
		if (length < 64) return null;
		final Deflater deflater = DEFLATERS.get();
		// The coder is reused across blobs, so it must be reset. Otherwise it would still report
		// the previous blob as finished.
		deflater.reset();
		deflater.setLevel(level);
		deflater.setInput(bytes, offset, length);
		deflater.finish();
		// Example: 1024 input bytes must fit in 992 output bytes. If output reaches 992 and the
		// deflater is not finished, the result is null.
		final byte[] out = new byte[length - length / 32];
		int written = 0;
		while (!deflater.finished()) {
			if (written == out.length) return null;
			written += deflater.deflate(out, written, out.length - written);
		}
		return Arrays.copyOf(out, written);
	}

	/**
	 * Inflates to exactly {@code size} bytes, or fails with {@link CorruptException} when the data
	 * is damaged or inflates to another size.
	 */
	public static byte[] inflate(final byte[] bytes, final int size) throws CorruptException {
		final Inflater inflater = INFLATERS.get();
		inflater.reset();
		inflater.setInput(bytes);
		final byte[] out = new byte[size];
		try {
			int done = 0;
			while (done < size) {
				final int read = inflater.inflate(out, done, size - done);
				done += read;
				// With no progress and nothing more to feed, the loop would spin forever, so it
				// stops and the checks below decide.
				if (read == 0 && (inflater.finished() || inflater.needsInput() || inflater.needsDictionary())) break;
			}
			// An unfinished inflater at this point means the data would produce more than size
			// bytes, or was cut short.
			if (done != size || !inflater.finished()) throw new CorruptException("a compressed blob doesn't inflate to its recorded size");
			return out;
		} catch (final DataFormatException e) {throw new CorruptException("a compressed blob is damaged: " + e.getMessage(), e);}
	}
}
