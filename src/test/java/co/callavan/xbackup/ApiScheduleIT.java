/*
 * Starts separate server processes, each in its own folder, to check four things. These are the
 * hourly timer with its broadcasts, check and remote copy; the rule that skips a scheduled run
 * when nobody has joined; a second plugin, built from the test classes, that calls the API and
 * listens to its events; and the update notice together with bStats. Every test relies on the
 * cloud service that start() puts in ServerIT.cloud, which Console.start reads. Tests change
 * config.yml with edit() and then xb reload, awaiting console lines in the order the server prints
 * them.
 */
package co.callavan.xbackup;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import co.callavan.xbackup.ServerIT.Console;
import standin.CloudStandIn;

import static co.callavan.xbackup.ServerIT.count;
import static co.callavan.xbackup.ServerIT.serverFolder;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The schedule, the API as another plugin meets it, the update check and bStats, each on a server of its own
 * started as {@link ServerIT} starts one.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ApiScheduleIT {

    /** No options: the update check and bStats are on. */
    static final String[] ONLINE = {};

    /**
     * JUnit's temporary folder, shared by the whole class. Each test takes a differently named
     * subfolder, because serverFolder copies the plugin jar without replacing and would fail on a
     * folder already used.
     */
    @TempDir
    static Path dir;

    /**
     * This can be non-static because of the per-class lifecycle. It must run before any
     * Console.start, which puts the cloud service's properties on every server command line.
     */
    @BeforeAll
    void start() throws IOException {
        ServerIT.cloud = CloudStandIn.start(0, dir.resolve("cloud"));
    }

    @AfterAll
    void stop() {
        // Closes the shared service after the last test; each test closes its own server process.
        ServerIT.cloud.close();
    }

    /** Replaces each pair of texts in the server's config.yml. */
    static void edit(Path folder, String... pairs) throws IOException {
        Path file = folder.resolve("plugins/xBackup/config.yml");
        String config = Files.readString(file);
        // pairs is read as old, new, old, new; an odd count throws ArrayIndexOutOfBoundsException
        // on the last pair. String.replace changes every occurrence and leaves the text unchanged
        // when the old part is missing, so a mistyped pair only shows up later as an await timing
        // out.
        for (int i = 0; i < pairs.length; i += 2) config = config.replace(pairs[i], pairs[i + 1]);
        Files.writeString(file, config);
    }

    @Test
    void aScheduledBackupRunsOnItsOwnCopiesChecksAndBroadcastsAndARestartKeepsTheInterval() throws Exception {
        Path folder = serverFolder(dir.resolve("scheduled"));
        Console server = Console.start(folder);
        try {
            server.await("Done (");
            // The edit waits for Done ( because it replaces default lines of the config.yml the
            // plugin wrote during startup: the two empty broadcasts and the empty remotes map.
            edit(folder, "broadcast-start: \"\"", "broadcast-start: \"Backup starts\"",
                    "broadcast-done: \"\"", "broadcast-done: \"Backup done in <time>\"",
                    "remotes: {}", "remotes:\n  offsite:\n    type: local\n    path: " + dir.resolve("offsite"));
            server.send("xb reload");
            server.await("Reloaded");
            // A player has to be online for the broadcast to appear as that player's bracketed
            // line, which is awaited below.
            server.send("join alice");
            // The first one is a minute after the start.
            server.await("[alice] Backup starts", 75);
            // The awaits follow output order: start broadcast, Backed up, the check, then the
            // copy. A line printed before one already awaited would not be found.
            assertTrue(server.await("Backed up ").contains("[xBackup] Backed up "), server.output());
            server.await("Checked ");
            server.await("Copied to offsite: ");
            server.send("backup status");
            // Right after the run, the next one is an hour away. The remaining time prints as 59m
            // plus seconds, or as 1h when it is read within the same second.
            assertTrue(server.await("Next backup: ").matches(".*in (59m \\d+s|1h)"), server.output());
            assertTrue(server.output().contains("[alice] Backup done in "), server.output());
            assertEquals(0, server.stop(), server.output());

            // A second process on the same folder. The pattern accepts 59m or 58m, so the next run
            // is still timed from the previous backup rather than from this start.
            server = Console.start(folder);
            server.await("Repository: ");
            Thread.sleep(1000);  // the timer is set just after the repository opens
            server.send("backup status");
            assertTrue(server.await("Next backup: ").matches(".*in (59m \\d+s|58m \\d+s)"), server.output());
        } finally {
            // Closes whichever process server refers to at this point; the first one has already
            // exited through stop.
            server.close();
        }
    }

    @Test
    void aScheduledBackupIsSkippedWhileNobodyHasJoinedSinceTheLastAndRunsAfterAJoin() throws Exception {
        Path folder = serverFolder(dir.resolve("idle"));
        probeJar(folder.resolve("plugins/Probe.jar"));
        try (Console server = Console.start(folder)) {
            server.await("Done (");
            // With the timer off, probe scheduled is the only scheduled run, so no timer run can
            // change what the awaits below see.
            edit(folder, "every: \"1h\"", "every: \"off\"");
            server.send("xb reload");
            server.await("Reloaded");
            // A manual backup with nobody joined sets the point from which "online since the last
            // backup" is judged.
            server.send("backup now");
            server.await("[xBackup] Backed up ");
            server.send("probe scheduled");
            server.await("[Probe] no backup: nobody has been online since the last backup");
            // The join and the second probe go in without an await between them; both lines are
            // written to the console in that order.
            server.send("join bob");
            server.send("probe scheduled");
            server.await("[Probe] backed up scheduled");
        }
    }

    /** The compiled {@link ProbePlugin}, with a paper-plugin.yml that depends on xBackup, as a jar. */
    static void probeJar(Path jar) throws IOException {
        // This path is relative to the working directory of the test run, where the build has put
        // the compiled test classes.
        Path classes = Path.of("target/test-classes");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
                Stream<Path> files = Files.list(classes.resolve("co/callavan/xbackup"))) {
            // The descriptor goes in first. It loads xBackup before Probe and joins the
            // classpaths, so Probe can use both the api package and the Engine class it reaches by
            // reflection.
            out.putNextEntry(new JarEntry("paper-plugin.yml"));
            out.write("""
                    name: Probe
                    version: '1'
                    main: co.callavan.xbackup.ProbePlugin
                    dependencies:
                      server:
                        xBackup:
                          load: BEFORE
                          join-classpath: true
                    """.getBytes());
            // The prefix also picks up the nested and anonymous classes, such as
            // ProbePlugin$Folder and ProbePlugin$1, which are separate class files.
            for (Path file : files.filter(f -> f.getFileName().toString().startsWith("ProbePlugin")).toList()) {
                // Entry names keep the package path below test-classes and use forward slashes,
                // even where the file system separator is a backslash.
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, (OutputStream) out);
            }
        }
    }

    @Test
    void anotherPluginUsesTheApiAndItsEvents() throws Exception {
        Path folder = serverFolder(dir.resolve("api"));
        probeJar(folder.resolve("plugins/Probe.jar"));
        // A source folder with one file to keep and one that the probe's *.log exclude drops.
        Files.createDirectories(folder.resolve("extra"));
        Files.writeString(folder.resolve("extra/keep.txt"), "kept");
        Files.writeString(folder.resolve("extra/skip.log"), "left out");
        try (Console server = Console.start(folder)) {
            server.await("Done (");
            String out = server.output();
            // Both refusals happen during startup, so they are searched for in the whole output
            // instead of being awaited.
            assertTrue(out.contains("[Probe] refused: xBackup isn't enabled."), out);
            assertTrue(out.contains("[Probe] refused local: \"local\" is one of xBackup's own remote types."), out);
            // Adds a remote whose type is the backend Probe registered in onEnable, so later
            // copies land in probe-remote.
            edit(folder, "remotes: {}", "remotes:\n  mine:\n    type: probe");
            server.send("xb reload");
            server.await("Reloaded");

            // The reason cancel makes the probe's start listener cancel the backup, so the future
            // fails and nothing is saved.
            server.send("probe backup cancel");
            server.await("[Probe] no backup: a plugin cancelled it");
            // The quiet moment's pause and resume come first, then the Backed up line, the
            // finished event and the copy to mine; the awaits keep that order.
            server.send("probe backup first");
            server.await("[Probe] paused");
            server.await("[Probe] resumed");
            server.await("[xBackup] Backed up ");
            server.await("[Probe] finished first");
            server.await("Copied to mine: ");
            assertTrue(Files.list(folder.resolve("probe-remote")).findAny().isPresent());
            // The source was backed up without what its excludes leave out.
            Files.delete(folder.resolve("extra/keep.txt"));
            Files.delete(folder.resolve("extra/skip.log"));
            server.send("backup restore latest extra");
            assertTrue(server.await("would change").contains("would change 0 files, bring back 1 "), server.output());

            // With the probe's source, quiet moment and backend gone, the second backup still
            // succeeds. It cannot copy to mine, does no second pause, and leaves no extra folder
            // to restore.
            server.send("probe unregister");
            server.await("[Probe] unregistered");
            server.send("probe backup second");
            server.await("[Probe] finished second");
            assertTrue(server.await("Couldn't copy the backups to mine").contains("no plugin has registered it"),
                    server.output());
            assertEquals(1, count(server.output(), "[Probe] paused"), server.output());
            server.send("backup restore latest extra");
            server.await("has no extra");

            server.send("probe list");
            // Newest first.
            server.await("[Probe] list: second, first");
            server.send("probe status");
            server.await("[Probe] status: 2 backups, last second");

            // A free-space floor that no disk meets makes the third backup fail; the awaited line
            // comes from the BackupFailedEvent listener.
            edit(folder, "min-free-space: \"2GB\"", "min-free-space: \"9000TB\"");
            server.send("xb reload");
            server.await("Reloaded");
            server.send("probe backup third");
            assertTrue(server.await("[Probe] failed third: ").contains("Not enough free space"), server.output());
        }
    }

    /** Once a check has had time to run, neither an admin who joins nor /xbackup info hears of a newer version. */
    static void assertNoNotice(Console server) throws Exception {
        server.await("Done (");
        // Two seconds let a check started at boot finish. The join and xb info come after it, and
        // the final assertion scans the whole output, startup lines included.
        Thread.sleep(2000);
        server.send("join admin op");
        server.send("xb info");
        server.await("Updates: up to date");
        assertFalse(server.output().contains("is out"), server.output());
    }

    @Test
    void theUpdateCheckTellsAdminsOfANewerVersionAndBStatsStartsUnlessOffline() throws Exception {
        Path folder = serverFolder(dir.resolve("updates"));
        CloudStandIn cloud = ServerIT.cloud;
        // A version newer than the installed one. The first server, started with the offline
        // property, must not report it.
        cloud.offer("1.1.0", false);
        try (Console server = Console.start(folder, "-Dxena.offline=true")) {
            assertNoNotice(server);
            // bStats writes this file only when it starts, so the file's absence shows bStats
            // stayed off.
            assertFalse(Files.exists(folder.resolve("plugins/bStats/config.yml")));
            server.stop();
        }
        // ONLINE is an empty array, so this start has no offline property, whereas the
        // one-argument Console.start always adds it.
        try (Console server = Console.start(folder, ONLINE)) {
            assertTrue(server.await("1.1.0 is out").contains("[xBackup] » xBackup 1.1.0 is out (you have 1.0.0)"),
                    server.output());
            server.send("join guest");
            server.send("join admin op");
            server.await("[admin] » xBackup 1.1.0 is out (you have 1.0.0): https://modrinth.com/plugin/xbackup/version/1.1.0");
            server.send("xb info");
            server.await("Updates: 1.1.0 is out");
            // Three in all: the console line at startup, the admin's line and xb info; the guest,
            // who joined without op, adds none.
            assertEquals(3, count(server.output(), "1.1.0 is out"), server.output());
            assertTrue(Files.exists(folder.resolve("plugins/bStats/config.yml")));
            server.stop();
        }
        // Modrinth doesn't know it: GitHub's releases are asked.
        cloud.offer("1.2.0", true);
        try (Console server = Console.start(folder, ONLINE)) {
            assertTrue(server.await("1.2.0 is out").endsWith("github.com/example-vendor/plugins/releases/tag/xbackup-v1.2.0"),
                    server.output());
            server.stop();
        }
        // The same version as installed, so no notice appears, just as with the offline start.
        cloud.offer("1.0.0", false);
        try (Console server = Console.start(folder, ONLINE)) {
            assertNoNotice(server);
        }
    }
}
