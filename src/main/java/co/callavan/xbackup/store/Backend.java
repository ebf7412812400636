package co.callavan.xbackup.store;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;

/**
 * Where a repository keeps its files: whole files, named by a relative path that uses {@code /}
 * (see {@link #checkName}).
 */
public interface Backend extends Closeable {

	/** Where the files are, for messages. */
	String describe();

	/** Stores {@code source} as {@code name}. */
	void put(String name, Path source) throws IOException;

	/** Stores {@code bytes} as {@code name}. */
	void put(String name, byte[] bytes) throws IOException;

	/** Opens {@code name}. */
	InputStream get(String name) throws IOException;

	/** The {@code length} bytes of {@code name} starting at {@code offset}. */
	byte[] read(String name, long offset, int length) throws IOException;

	/** Every file under {@code prefix}. */
	List<FileInfo> list(String prefix) throws IOException;

	/** Removes {@code name}. */
	void delete(String name) throws IOException;

	/**
	 * The file on this machine holding {@code name}'s bytes, or {@code null} when there is none.
	 */
	default Path localFile(String name) {return null;}

	/** A file in the repository and its size. */
	record FileInfo(String name, long size) {

	}

	/** Releases what the backend holds; by default nothing. */
	@Override
	default void close() throws IOException {}

	/**
	 * Returns {@code name} when it is an acceptable repository file name: not empty, not starting
	 * or ending with {@code /}, without a backslash or an empty, {@code .} or {@code ..} segment.
	 * Throws {@link IllegalArgumentException} otherwise.
	 */
	static String checkName(final String name) {
		// A double slash would give an empty segment. Example: "a//b" and "a\b" are rejected, and
		// "a/b.c" passes.
		if (name.isEmpty() || name.startsWith("/") || name.endsWith("/")
			|| name.contains("\\") || name.contains("//")) {
			throw new IllegalArgumentException("not a repository file name: " + name);
		}
		// The earlier checks already reject empty segments, so only "." and ".." are left to catch
		// here. Example: "a/../b" fails.
		for (final String part : name.split("/")) {
			if (part.equals(".") || part.equals("..")) throw new IllegalArgumentException("not a repository file name: " + name);
		}
		return name;
	}
}
