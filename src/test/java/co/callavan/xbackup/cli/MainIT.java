/*
 * Starts the built jar in a child process, as users do, and checks what it prints and its exit
 * code. The first test covers help and a run with no arguments. The second calls ServerCheck.hold
 * in this JVM and sees it report HELD, then checks that the child's restore is still refused.
 */
package co.callavan.xbackup.cli;

import co.callavan.xbackup.restore.ServerCheck;
import co.callavan.xbackup.store.LocalBackend;
import co.callavan.xbackup.store.Repository;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The command-line restore as its users start it: java -jar xBackup.jar. */
class MainIT {

    /**
     * Builds java -jar target/xBackup.jar followed by the arguments, using the running JDK's java;
     * it only works once the jar has been built under target.
     */
    private static Process run(String... arguments) throws Exception {
        String[] command = new String[arguments.length + 3];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "-jar";
        command[2] = Path.of("target", "xBackup.jar").toAbsolutePath().toString();
        System.arraycopy(arguments, 0, command, 3, arguments.length);
        // Merging stderr into stdout lets one read take all the output, and reading it fully
        // before waitFor keeps the child from stalling on a full pipe.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    @Test
    void theJarStartsTheCommandLineRestore() throws Exception {
        Process help = run("help");
        String out = new String(help.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, help.waitFor(), out);
        assertTrue(out.startsWith("xBackup's command-line restore."), out);
        Process bare = run();
        // Drained though unused, so the child can't block on its output before exiting.
        bare.getInputStream().readAllBytes();
        // Exit code 2 marks a usage mistake, here no command at all.
        assertEquals(2, bare.waitFor());
    }

    /** The plugin's process holds running.lock while it runs; looking at it from there keeps it held. */
    @Test
    void aRestoreStaysRefusedAfterThePluginsProcessChecksItsLock(@TempDir Path dir) throws Exception {
        Path server = Fixture.server(dir);
        Path home = Files.createDirectories(Fixture.home(server));
        try (Repository repository = Repository.open(new LocalBackend(home.resolve("repository")), dir.resolve("temp"), true)) {
            Fixture.backup(repository, server, "first");
        }
        // hold takes the absolute home path; after it reports HELD, running names the lock
        // relative to the server folder.
        assertEquals(ServerCheck.Hold.HELD, ServerCheck.hold(home.toAbsolutePath()));
        assertEquals("xBackup holds plugins/xBackup/running.lock", ServerCheck.running(server, List.of()));
        Process restore = run("restore", "latest", "--yes", "--server", server.toString());
        String out = new String(restore.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, restore.waitFor(), out);
        assertTrue(out.startsWith("The server is running (xBackup holds plugins/xBackup/running.lock)"), out);
    }
}
