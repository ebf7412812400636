package co.callavan.xbackup.store;

import java.util.Arrays;

/**
 * Blob id prefix to pack, by number.
 *
 * <p>An open-addressing map from a 64-bit id prefix to a non-negative int, with no
 * boxing.
 */
final class PrefixMap {

	private static final int EMPTY = -1;

	private long[] keys;
	private int[] values;
	private int size;

	PrefixMap() {
		// The capacity has to stay a power of two for the mask in slot(), and grow() doubles it.
		keys = new long[4096];
		values = new int[4096];
		Arrays.fill(values, EMPTY);
	}

	/** Records this as the pack of this id, unless it already has a lower one. */
	void putMin(final Hash id, final int pack) {
		// -1 marks an empty slot, so a negative value couldn't be told apart from absence.
		if (pack < 0)
			throw new IllegalArgumentException("values are never negative");

		// grow at half full
		if ((size + 1) * 2 > keys.length)
			grow();

		final int slot = slot(id.prefix());
		if (values[slot] == EMPTY) {
			keys[slot] = id.prefix();
			values[slot] = pack;
			size++;
		} else if (pack < values[slot])
			values[slot] = pack;
	}

	int get(final Hash id) {
		return values[slot(id.prefix())];
	}

	boolean contains(final Hash id) {
		return get(id) != EMPTY;
	}

	int size() {
		return size;
	}

	private int slot(final long hash) {
		// linear probing from the prefix folded to an int
		final int mask = keys.length - 1;
		int i = (int) (hash ^ (hash >>> 32)) & mask;
		while (values[i] != EMPTY && keys[i] != hash)
			i = i + 1 & mask;
		return i;
	}

	private void grow() {
		final long[] oldKeys = keys;
		final int[] oldValues = values;

		keys = new long[oldKeys.length * 2];
		values = new int[oldKeys.length * 2];
		Arrays.fill(values, EMPTY);
		size = 0;

		for (int i = 0; i < oldKeys.length; i++)
			if (oldValues[i] != EMPTY) {
				final int to = slot(oldKeys[i]);
				keys[to] = oldKeys[i];
				values[to] = oldValues[i];
				size++;
			}
	}
}
