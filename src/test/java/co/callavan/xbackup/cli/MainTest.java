/*
 * Drives the command-line restore in-process through Fixture.main against a local repository kept
 * inside the server folder, then checks exit codes and output: 0 for success, 1 for a refused or
 * failed job, 2 for usage mistakes. Most tests start with serverBackedUp, which fills the server,
 * first and second fields. The swap test builds a half-finished restore by hand instead. Restores
 * are checked both in place, where the files they replace are set aside, and into a separate empty
 * folder.
 */
package co.callavan.xbackup.cli;

import co.callavan.xbackup.restore.Swap;
import co.callavan.xbackup.store.LocalBackend;
import co.callavan.xbackup.store.Pack;
import co.callavan.xbackup.store.Repository;
import co.callavan.xbackup.store.Snapshot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Stream;

import static co.callavan.xbackup.cli.Fixture.main;
import static org.junit.jupiter.api.Assertions.*;

/** The command-line restore's jobs on the local repository (plugins/xBackup/repository), through Main.run. */
class MainTest {

    @TempDir
    Path dir;

    /**
     * Set by serverBackedUp, or directly by the swap test, and read by the assertions that follow.
     */
    private Path server;
    private Snapshot first;
    private Snapshot second;

    /** The server folder, backed up twice into its own repository; the second backup saw level.txt changed. */
    private String serverBackedUp() throws Exception {
        server = Fixture.server(dir);
        try (Repository repository = Repository.open(new LocalBackend(Fixture.home(server).resolve("repository")),
                dir.resolve("temp"), true)) {
            first = Fixture.backup(repository, server, "first");
            // Changing level.txt between the backups lets tests tell them apart by content: first
            // holds seed=1, second seed=2.
            Files.writeString(server.resolve("world/level.txt"), "seed=2\n");
            second = Fixture.backup(repository, server, "second");
        }
        return server.toString();
    }

    @Test
    void helpBareRunAndMistakes() {
        Fixture.Run help = main("help");
        assertEquals(0, help.code());
        assertTrue(help.out().contains("java -jar xBackup.jar restore <id|latest>"), help.out());
        assertEquals(2, main().code());
        Fixture.Run unknown = main("frobnicate");
        assertEquals(2, unknown.code());
        assertTrue(unknown.out().startsWith("Unknown command \"frobnicate\"."), unknown.out());
        Fixture.Run option = main("list", "--bogus");
        assertEquals(2, option.code());
        // strip drops the line ending, so the whole message must match exactly.
        assertEquals("Unknown option --bogus.", option.out().strip());
    }

    @Test
    void listShowsTheBackupsNewestFirst() throws Exception {
        Fixture.Run list = main("list", "--server", serverBackedUp());
        assertEquals(0, list.code(), list.out());
        assertTrue(list.out().startsWith("2 backups in "), list.out());
        // newer > 0 also shows the id is not at the very start, where the count header stands; the
        // second id must appear before the first.
        int newer = list.out().indexOf(second.id().shortHex());
        assertTrue(newer > 0 && newer < list.out().indexOf(first.id().shortHex()), list.out());
    }

    @Test
    void verifyFindsADamagedPack() throws Exception {
        String folder = serverBackedUp();
        // An undamaged repository passes first, so the later failures come only from the flipped
        // byte.
        assertEquals(0, main("verify", "--server", folder).code());
        // One byte of the tree in the pack that holds it flipped: both the sample and the full check see it.
        Path repository = Fixture.home(server).resolve("repository");
        String damaged;
        try (Repository opened = Repository.open(new LocalBackend(repository), dir.resolve("temp"), false)) {
            // The index gives the pack holding the second snapshot's tree and the entry's offset
            // within it.
            var tree = opened.index().find(second.tree());
            damaged = tree.pack().shortHex();
            try (RandomAccessFile pack = new RandomAccessFile(repository.resolve(Pack.fileName(tree.pack())).toFile(), "rw")) {
                pack.seek(tree.entry().offset());
                int b = pack.read();
                pack.seek(tree.entry().offset());
                // XOR with 0xff flips all eight bits, so the byte always changes: 0x3c becomes
                // 0xc3.
                pack.write(b ^ 0xff);
            }
        }
        Fixture.Run sample = main("verify", "--server", folder);
        assertEquals(1, sample.code(), sample.out());
        Fixture.Run full = main("verify", "--full", "--server", folder);
        assertEquals(1, full.code(), full.out());
        assertTrue(full.out().contains("Pack " + damaged + " is damaged"), full.out());
    }

    @Test
    void restoreIntoTheStoppedServerSetsAsideWhatWasThere() throws Exception {
        String folder = serverBackedUp();
        Files.writeString(server.resolve("world/level.txt"), "seed=3\n");

        // A dry run must leave the hand-made seed=3 in place.
        Fixture.Run dry = main("restore", "latest", "--dry-run", "--server", folder);
        assertEquals(0, dry.code(), dry.out());
        assertTrue(dry.out().contains("Dry run: nothing was changed."), dry.out());
        assertEquals("seed=3\n", Files.readString(server.resolve("world/level.txt")));

        // The real restore brings back seed=2 from the latest backup and moves the seed=3 file
        // under restore/replaced.
        Fixture.Run restore = main("restore", "latest", "--yes", "--server", folder);
        assertEquals(0, restore.code(), restore.out());
        assertEquals("seed=2\n", Files.readString(server.resolve("world/level.txt")));
        try (Stream<Path> replaced = Files.walk(Fixture.home(server).resolve("restore/replaced"))) {
            assertTrue(replaced.anyMatch(file -> file.endsWith("world/level.txt") && read(file).equals("seed=3\n")));
        }
    }

    /** A restore cut off once a folder was moved aside, before its journal said so, has to finish: cancel refuses. */
    @Test
    void aRestoreCutOffPartWayCantBeCancelled() throws Exception {
        server = Fixture.server(dir);
        // createDirectories returns the staged world folder; two getParent calls give the restore
        // folder that Swap works on.
        Path folder = Files.createDirectories(Fixture.home(server).resolve("restore/" + Swap.STAGED + "/world")).getParent().getParent();
        Swap.schedule(folder, "abc", List.of(new Swap.Entry("world", false)));
        // Built from the pending swap's created value; the assertion below shows apply uses this
        // same folder, so it finds world already moved.
        Path aside = folder.resolve(Swap.REPLACED).resolve(Swap.pending(folder).created()).resolve("world");
        Files.createDirectories(aside.getParent());
        Files.move(server.resolve("world"), aside);

        // cancel must throw, because world is already out of the server folder and only finishing
        // puts one back.
        assertThrows(IOException.class, () -> Swap.cancel(folder));
        // apply returns the folder it set things aside in; it must be aside's parent, and the
        // staged world must land in the server.
        assertEquals(aside, Swap.apply(folder, server, line -> {}).resolve("world"));
        assertTrue(Files.isDirectory(server.resolve("world")) && Files.exists(aside.resolve("level.txt")));
    }

    /**
     * Wraps IOException as unchecked so it can be called inside the anyMatch lambda.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Test
    void restoreIntoAnEmptyFolder() throws Exception {
        String folder = serverBackedUp();
        Path to = dir.resolve("elsewhere");
        // An 8-character prefix of the hex id is enough to pick the first backup.
        Fixture.Run restore = main("restore", first.id().hex().substring(0, 8), "--to", to.toString(), "--yes", "--server", folder);
        assertEquals(0, restore.code(), restore.out());
        // Puts first's seed=1 back so the whole server folder can be compared with what was
        // restored.
        Files.writeString(server.resolve("world/level.txt"), "seed=1\n");
        Fixture.assertSameFiles(server, to);
    }

    @Test
    void refusesWhileTheServerHoldsItsRunningLock() throws Exception {
        String folder = serverBackedUp();
        Files.writeString(server.resolve("world/level.txt"), "seed=3\n");
        // An OS file lock on running.lock, held by this JVM, stands for a running server; Main
        // must refuse while it is held.
        try (FileChannel channel = FileChannel.open(Fixture.home(server).resolve("running.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock lock = channel.lock()) {
            Fixture.Run refused = main("restore", "latest", "--yes", "--server", folder);
            assertEquals(1, refused.code(), refused.out());
            assertTrue(refused.out().startsWith("The server is running (xBackup holds plugins/xBackup/running.lock)"), refused.out());
        }
        // Checked after the lock is released: the refused restore changed nothing.
        assertEquals("seed=3\n", Files.readString(server.resolve("world/level.txt")));
    }
}
