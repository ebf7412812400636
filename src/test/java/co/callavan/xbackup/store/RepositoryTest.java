/*
 * Runs the store end to end against a LocalBackend inside a JUnit temporary folder. A small server
 * tree is backed up, read back through a freshly opened repository, restored and compared byte for
 * byte. It is then damaged in chosen ways, so that Maintenance can be seen reporting the damage
 * and rebuilding the index. The helpers share one layout under the temp folder: repo holds the
 * repository, temp its scratch space, server the source tree, and each restore goes to the folder
 * it names. Repositories are opened in try-with-resources blocks, so a later open sees only what
 * an earlier one left on disk.
 */
package co.callavan.xbackup.store;

import co.callavan.xbackup.backup.Backup;
import co.callavan.xbackup.restore.Restore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** The repository as the plugin and the command-line restore use it, on a folder. */
class RepositoryTest {

	@TempDir
	Path dir;

	private Repository open() throws IOException {
		// Every call opens a new Repository on the same repo folder, so state passes between opens
		// only through the files the backend wrote.
		return Repository.open(new LocalBackend(dir.resolve("repo")), dir.resolve("temp"), true);
	}

	private Snapshot backup(final Repository repository) throws Exception {
		// The single empty source path takes the whole server folder; the first test relies on
		// this when it expects all three files of server() in the snapshot.
		return backup(repository, List.of(""));
	}

	private Snapshot backup(final Repository repository, final List<String> sources) throws Exception {
		final Backup.Plan plan = new Backup.Plan(dir.resolve("server"), List.of(), sources, List.of(), Set.of(),
				Map.of(), "test", "test", dir.resolve("temp"), Throttle.NONE, new Session.Options(6, 1 << 20, 0));
		// The cancel supplier always answers false and phase reports are dropped, so the run goes
		// to completion; only its snapshot is returned.
		return Backup.run(repository, plan, Backup.Pause.NONE, null, () -> false, phase -> {}).snapshot();
	}

	private Path restore(final Repository repository, final Snapshot snapshot, final String to) throws IOException {
		final Path out = dir.resolve(to);
		// Restore takes two steps: expand turns the snapshot into what to write, and write puts it
		// under out, never cancelled and with its progress lines discarded.
		Restore.write(repository, Restore.expand(repository, snapshot, List.of(""), Set.of()), out,
				Throttle.NONE, () -> false, line -> {});
		return out;
	}

	private Path server() throws IOException {
		final Path server = Files.createDirectories(dir.resolve("server/world/sub"));
		// 3 << 20 is 3,145,728 bytes of random data from seed 1, so every run writes the same
		// file.
		final byte[] big = new byte[3 << 20];
		new Random(1).nextBytes(big);
		Files.write(dir.resolve("server/big.bin"), big);
		Files.writeString(dir.resolve("server/world/level.txt"), "seed=1\n");
		// notes.txt goes into world/sub, the folder created above, which leaves the tree with
		// three regular files in all.
		Files.writeString(server.resolve("notes.txt"), "x".repeat(10_000));
		return dir.resolve("server");
	}

	/**
	 * Compares every regular file under expected with the same relative path under actual. Files
	 * found only in actual are not looked at, and a file missing from actual fails because
	 * readAllBytes throws.
	 */
	private static void assertSameFiles(final Path expected, final Path actual) throws IOException {
		try (Stream<Path> walk = Files.walk(expected)) {
			for (final Path file : walk.filter(Files::isRegularFile).toList())
				assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(actual.resolve(expected.relativize(file))),
						file.toString());
		}
	}

	@Test
	void backupRestoresByteForByteAndTheNextStoresOnlyWhatChanged() throws Exception {
		final Path server = server();
		final Snapshot first;
		// Closing the first repository before reopening it makes the later checks read only what
		// was written to disk.
		try (Repository repository = open()) {first = backup(repository);}
		assertEquals(3, first.files());

		// Read back through a fresh open, so the index comes from its files.
		try (Repository repository = open()) {
			assertEquals(List.of(first.id()), repository.snapshots(List.of()).stream().map(Snapshot::id).toList());
			assertSameFiles(server, restore(repository, first, "restored"));

			// Only level.txt changes, and its length stays the same, so the second snapshot must
			// add something but stay under 10,000 and name the first as its parent.
			Files.writeString(server.resolve("world/level.txt"), "seed=2\n");
			final Snapshot second = backup(repository);
			assertTrue(second.added() > 0 && second.added() < 10_000, "added " + second.added());
			assertEquals(first.id(), second.parent());
			assertSameFiles(server, restore(repository, second, "restored2"));
			// After both backups the repository must still pass Maintenance.check with no
			// problems.
			assertTrue(new Maintenance(repository, () -> false).check(1.0, null, new Random()).ok());
		}

		// A lost pack of folder trees is reported like a lost data pack, with the backups it breaks.
		try (Repository repository = open()) {
			// The index entry for the root tree's hash gives the pack that holds it. Deleting that
			// pack file through the backend leaves the index pointing at a file that is gone.
			final Hash trees = repository.index().find(first.tree()).pack();
			repository.backend().delete(Pack.fileName(trees));
			final List<String> problems = new Maintenance(repository, () -> false).check(1.0, null, new Random()).problems();
			assertTrue(problems.contains("Pack " + trees.shortHex() + " is listed in the index but missing."), problems::toString);
			// Both the missing pack and the snapshot it breaks must be reported, the snapshot by
			// its short id and the tree blob by its short hash.
			assertTrue(problems.contains("Snapshot " + first.id().shortHex() + ": A folder tree uses blob "
					+ first.tree().shortHex() + " in missing pack " + trees.shortHex()), problems::toString);
		}
	}

	/** A source that links to a file, like a shared server.properties, is read as its target, without warnings. */
	@Test
	void aSourceThatLinksToAFileIsBackedUpWhole() throws Exception {
		final Path server = server();
		Files.writeString(dir.resolve("shared.properties"), "motd=hi\n");
		// The link points outside the server folder, so the backup has to follow it to its target
		// rather than store the link.
		Files.createSymbolicLink(server.resolve("server.properties"), dir.resolve("shared.properties"));
		try (Repository repository = open()) {
			final Snapshot snapshot = backup(repository, List.of("server.properties"));
			assertEquals(List.of(), snapshot.warnings());
			final Path restored = restore(repository, snapshot, "restored").resolve("server.properties");
			assertEquals("motd=hi\n", Files.readString(restored));
			// The restored file's permissions are compared with those of the link's target.
			// getPosixFilePermissions needs a POSIX file system.
			assertEquals(Files.getPosixFilePermissions(dir.resolve("shared.properties")), Files.getPosixFilePermissions(restored));
		}
	}

	/** Time that passes pays off a throttle's debt before it counts toward the one second of idle credit. */
	@Test
	void throttleDebtIsPaidOffByTheTimeThatPassed() {
		// The expected zero means the elapsed time first pays the 200,000 of debt. Read as
		// nanoseconds at 100,000 per second, 2,000,000,000 earns exactly 200,000, leaving nothing
		// over for idle credit.
		assertEquals(0, Throttle.refill(-200_000, 2_000_000_000L, 100_000));
	}

	@Test
	void damagedIndexFileIsReportedByVerifyAndRebuiltByRepair() throws Exception {
		final Path server = server();
		final Snapshot snapshot;
		try (Repository repository = open()) {snapshot = backup(repository);}
		final LocalBackend backend = new LocalBackend(dir.resolve("repo"));
		// Takes the first file the backend lists under index/ and resolves it to a path on disk;
		// after a single backup this is the index that backup wrote.
		final Path index = backend.localFile(backend.list("index/").getFirst().name());
		final byte[] bytes = Files.readAllBytes(index);
		// Flipping the low bit of the middle byte changes the content but keeps the file's name
		// and size.
		bytes[bytes.length / 2] ^= 1;
		Files.write(index, bytes);

		try (Repository repository = open()) {
			final Maintenance maintenance = new Maintenance(repository, () -> false);
			// A damaged index file makes check throw CorruptException instead of returning
			// problems, and the message must name the index/ file.
			final CorruptException reported = assertThrows(CorruptException.class,
					() -> maintenance.check(1.0, null, new Random()));
			assertTrue(reported.getMessage().contains("index/"), reported.getMessage());

			// The rebuild must read at least one pack, find none damaged and remove the bad index
			// file; the open after it then checks clean and restores from the rebuilt index.
			final Maintenance.Rebuilt rebuilt = maintenance.rebuildIndex();
			assertTrue(rebuilt.packs() > 0 && rebuilt.damaged().isEmpty());
			assertFalse(Files.exists(index));
		}
		try (Repository repository = open()) {
			assertTrue(new Maintenance(repository, () -> false).check(1.0, null, new Random()).ok());
			assertSameFiles(server, restore(repository, snapshot, "restored"));
		}
	}

	@Test
	void indexFileThatDoesNotDecodeIsRefused() throws Exception {
		// One pack with one entry is enough to show that encode and decode round-trip to an equal
		// map.
		final Hash pack = Hash.sha256(new byte[] {1});
		final Map<Hash, List<PackEntry>> packs = Map.of(pack,
				List.of(new PackEntry(Hash.sha256(new byte[] {2}), BlobType.TREE, true, 7, 30, 40)));
		final byte[] encoded = Index.encode(packs);
		assertEquals(packs, Index.decode(encoded, "index"));

		// Three damaged forms are tried: one byte short, one zero byte too long, and the first
		// byte replaced by 'Q'. Decode must refuse each of them.
		final byte[] cut = Arrays.copyOf(encoded, encoded.length - 1);
		final byte[] longer = Arrays.copyOf(encoded, encoded.length + 1);
		final byte[] foreign = encoded.clone();
		foreign[0] = 'Q';
		for (final byte[] bad : List.of(cut, longer, foreign))
			assertThrows(CorruptException.class, () -> Index.decode(bad, "index"));

		// Named after its own content, so only decoding can catch it: the repository won't load it.
		final LocalBackend backend = new LocalBackend(dir.resolve("repo"));
		try (Repository repository = Repository.open(backend, dir.resolve("temp"), true)) {
			// The file is written after the repository is already open, and asking for the index
			// afterwards must still load it and refuse it.
			backend.put(Index.fileName(Hash.sha256(cut)), cut);
			assertThrows(CorruptException.class, repository::index);
		}
	}

	@Test
	void localBackendReplacesWholeFilesOnlyAndRefusesBadNames() throws IOException {
		final LocalBackend backend = new LocalBackend(dir.resolve("repo"));
		backend.put("snapshots/a", new byte[] {1, 2, 3});
		// Putting from a path that does not exist fails, and the content stored earlier must
		// survive whole.
		assertThrows(IOException.class, () -> backend.put("snapshots/a", dir.resolve("missing")));
		assertArrayEquals(new byte[] {1, 2, 3}, backend.get("snapshots/a").readAllBytes());
		// read(name, 1, 2) gives the two bytes from offset 1. Asking for two bytes from offset 2
		// of a 3-byte file runs past its end, and that counts as corruption rather than a short
		// read.
		assertArrayEquals(new byte[] {2, 3}, backend.read("snapshots/a", 1, 2));
		assertThrows(CorruptException.class, () -> backend.read("snapshots/a", 2, 2));

		// The temp file must not show up in list, which gives only the stored file and its size of
		// 3; clearTemp must then leave repo/tmp empty.
		Files.write(backend.newTemp(".pack"), new byte[5]);
		assertEquals(List.of(new Backend.FileInfo("snapshots/a", 3)), backend.list(""));
		backend.clearTemp();
		try (Stream<Path> left = Files.list(dir.resolve("repo/tmp"))) {assertEquals(0, left.count());}

		// Parent steps, empty segments, absolute paths and backslashes are each refused with
		// IllegalArgumentException.
		for (final String bad : List.of("../x", "a//b", "/a", "a\\b"))
			assertThrows(IllegalArgumentException.class, () -> backend.put(bad, new byte[0]));
	}
}
