package co.callavan.xbackup.store;

import java.io.IOException;

/**
 * Something that should have read back correctly did not — damaged or inconsistent data, as
 * opposed to a failed I/O operation.
 */
public final class CorruptException extends IOException {

	/**
	 * As an IOException, it is still caught by plain I/O handlers.
	 */
	public CorruptException(final String message) {super(message);}
	public CorruptException(final String message, final Throwable cause) {super(message, cause);}
}
