package co.callavan.xbackup.store;

/**
 * What a blob is for.
 */
public enum BlobType {

	DATA,
	TREE,
	REGION;

	/**
	 * values() copies the array on every call, so it is copied once here.
	 */
	private static final BlobType[] VALUES = values();

	/**
	 * Ordinals are what is stored, so constants may only be appended, never reordered. An unknown
	 * ordinal means damage, not a programming error.
	 */
	static BlobType of(final int ordinal) throws CorruptException {
		if (ordinal < 0 || ordinal >= VALUES.length) throw new CorruptException("unknown blob type " + ordinal);
		return VALUES[ordinal];
	}

	/** Whether this blob is anything but file data. */
	public boolean isMetadata() {return this != DATA;}
}
