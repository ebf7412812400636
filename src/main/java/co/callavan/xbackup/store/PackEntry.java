package co.callavan.xbackup.store;

/**
 * One blob inside a pack: where it lives, and how long it is either side of its
 * compression.
 */
public record PackEntry(Hash id, BlobType type, boolean compressed, long offset, int storedLength,
		int rawLength) {
}
