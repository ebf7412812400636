package co.callavan.xbackup.store;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * A repository in a folder of this machine. Files are written to {@code tmp/} inside it first and
 * then moved into place, so a name never holds half a file.
 */
public final class LocalBackend implements Backend {

	/** Where files are built before they are moved into place; never listed. */
	private static final String TEMP = "tmp";
	/** The file {@link Repository#lock} locks: this machine's, so not listed either. */
	private static final String LOCK = "lock";

	private final Path root;

	public LocalBackend(final Path root) {this.root = root.toAbsolutePath().normalize();}

	/** The repository's folder. */
	public Path root() {return this.root;}

	@Override
	public String describe() {return this.root.toString();}

	private Path file(final String name) {return this.root.resolve(Backend.checkName(name));}

	@Override
	public void put(final String name, final Path source) throws IOException {
		final Path target = file(name);
		final Path temp = newTemp(".part");
		try {
			Files.copy(source, temp);
			place(temp, target);
		} finally {
			Files.deleteIfExists(temp);
		}
	}

	@Override
	public void put(final String name, final byte[] bytes) throws IOException {
		final Path target = file(name);
		final Path temp = newTemp(".part");
		try {
			Files.write(temp, bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
			place(temp, target);
		} finally {
			Files.deleteIfExists(temp);
		}
	}

	/** Syncs a whole temp file and renames it to its name in one step. */
	private static void place(final Path temp, final Path target) throws IOException {
		sync(temp);
		Files.createDirectories(target.getParent());
		Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
	}

	@Override
	public InputStream get(final String name) throws IOException {return Files.newInputStream(file(name));}

	@Override
	public byte[] read(final String name, final long offset, final int length) throws IOException {
		final ByteBuffer buffer = ByteBuffer.allocate(length);
		try (FileChannel channel = FileChannel.open(file(name), StandardOpenOption.READ)) {
			while (buffer.hasRemaining()) {
				if (channel.read(buffer, offset + buffer.position()) < 0)
					throw new CorruptException(name + " ends before byte " + (offset + length));
			}
		}
		return buffer.array();
	}

	@Override
	public List<FileInfo> list(final String prefix) throws IOException {
		final List<FileInfo> files = new ArrayList<>();
		if (!Files.isDirectory(this.root)) return files;
		Files.walkFileTree(this.root, new SimpleFileVisitor<>() {
			@Override
			public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) {
				final String name = name(dir);
				if (name.isEmpty()) return FileVisitResult.CONTINUE;
				// A folder is entered only when what it holds can start with the prefix.
				final boolean may = (name + "/").startsWith(prefix) || prefix.startsWith(name + "/");
				return may && !name.equals(TEMP) ? FileVisitResult.CONTINUE : FileVisitResult.SKIP_SUBTREE;
			}

			@Override
			public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) {
				final String name = name(file);
				if (attrs.isRegularFile() && name.startsWith(prefix) && !name.equals(LOCK)) files.add(new FileInfo(name, attrs.size()));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(final Path file, final IOException e) throws IOException {
				// Deleted while listing.
				if (e instanceof NoSuchFileException) return FileVisitResult.CONTINUE;
				throw e;
			}
		});
		files.sort(Comparator.comparing(FileInfo::name));
		return files;
	}

	private String name(final Path file) {return this.root.relativize(file).toString().replace('\\', '/');}

	@Override
	public void delete(final String name) throws IOException {Files.deleteIfExists(file(name));}

	@Override
	public Path localFile(final String name) {return file(name);}

	/** A fresh path in the temp folder, not yet created. */
	public Path newTemp(final String suffix) throws IOException {
		final Path folder = this.root.resolve(TEMP);
		Files.createDirectories(folder);
		return folder.resolve(UUID.randomUUID() + suffix);
	}

	/** Deletes what is left in the temp folder. Only while nothing else writes here. */
	public void clearTemp() throws IOException {
		final Path folder = this.root.resolve(TEMP);
		if (!Files.isDirectory(folder)) return;
		try (Stream<Path> left = Files.list(folder)) {
			for (final Path file : (Iterable<Path>) left::iterator) Files.deleteIfExists(file);
		}
	}

	/** Forces a file's bytes to the disk. */
	public static void sync(final Path file) throws IOException {
		try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
			channel.force(true);
		}
	}
}
