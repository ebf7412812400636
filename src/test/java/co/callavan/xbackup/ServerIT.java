/*
 * Runs the plugin end to end in a real server process. A fresh server folder with two worlds, the
 * plugin jar and a SQLite database is started once. Ordered tests type commands on its console and
 * check the replies, sharing the process, the folder and the first backup's id. Each later test
 * depends on what earlier ones left: the schedule turned off, two backups, a staged restore
 * applied on restart, and the remotes written into config.yml. Console wraps the process,
 * collecting output lines on a reader thread so tests can wait for the next line containing a
 * text. The two unordered tests use folders of their own.
 */
package co.callavan.xbackup;

import java.io.IOException;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.CloudStandIn;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The plugin's jobs as a server owner runs them: the stand-in server started with {@code java -jar server.jar}
 * in a server folder holding plugins/xBackup.jar, commands typed on its console. One server runs through the
 * jobs in order, each job with its own assertion; the restore restarts it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerIT {

    /**
     * Both paths are resolved against the working directory of the test run: the built plugin jar
     * and the server jar from the sibling stubs module.
     */
    static final Path PLUGIN = Path.of("target/xBackup.jar").toAbsolutePath();
    static final Path SERVER = Path.of("../stubs/target/server.jar").toAbsolutePath().normalize();

    @TempDir
    static Path dir;
    /**
     * Instance fields keep their values between tests only because of the per-class lifecycle; the
     * restore test replaces server when it restarts.
     */
    Path folder;
    Console server;
    static CloudStandIn cloud;
    /**
     * Set by the backup test and used by the list, pin, completion, restore and forget tests, so
     * those fail when run on their own.
     */
    String firstId;

    /** A server folder: the plugin, two worlds with a region file each, and a plugin's SQLite database. */
    static Path serverFolder(Path at) throws IOException {
        Files.createDirectories(at.resolve("plugins"));
        // Files.copy without options fails if the jar is already there, so each call needs a
        // folder not used before.
        Files.copy(PLUGIN, at.resolve("plugins/xBackup.jar"));
        Files.writeString(at.resolve("server.properties"), "level-name=world\n");
        for (String world : List.of("world", "world_nether")) {
            Files.createDirectories(at.resolve(world + "/region"));
            // Each level.dat holds only the world's name.
            Files.write(at.resolve(world + "/level.dat"), world.getBytes(StandardCharsets.UTF_8));
            // Every region starts with fill 1. The backup test overwrites the main world's with 7,
            // and the restore test checks that 1 comes back.
            region(at.resolve(world + "/region/r.0.0.mca"), (byte) 1);
        }
        return at;
    }

    /** A region file holding chunk 0,0, its data filled with {@code fill}. */
    static void region(Path file, byte fill) throws IOException {
        // Three sectors of 4096 bytes, 12288 bytes in all.
        byte[] bytes = new byte[3 * 4096];
        bytes[2] = 2;  // chunk 0,0 at sector 2,
        bytes[3] = 1;  // one sector long
        bytes[4099] = fill;  // written at second "fill"
        bytes[8195] = 100;  // record length 100
        bytes[8196] = 2;  // zlib
        // Bytes 8197 to 8295, 99 in all, take the fill; byte 8197 is the one the restore test
        // reads back.
        for (int i = 8197; i < 8296; i++) bytes[i] = fill;
        Files.write(file, bytes);
    }

    @BeforeAll
    void start() throws Exception {
        // The cloud service must exist before Console.start, which copies its properties onto the
        // command line.
        cloud = CloudStandIn.start(0, dir.resolve("cloud"));
        folder = serverFolder(dir.resolve("server"));
        server = Console.start(folder);
        server.await("Done (");
    }

    @AfterAll
    void stop() {
        // The null checks cover a @BeforeAll that failed part way through.
        if (server != null) server.close();
        if (cloud != null) cloud.close();
    }

    @Test
    @Order(1)
    void startWritesTheConfigWithCommentsAndOpensTheRepository() throws Exception {
        String config = Files.readString(folder.resolve("plugins/xBackup/config.yml"));
        assertTrue(config.contains("# How often a backup runs") && config.contains("every: \"1h\""), config);
        assertTrue(server.output().contains("Repository: "), server.output());
    }

    @Test
    @Order(2)
    void infoTellsVersionServerAndCommands() {
        server.send("xb info");
        assertTrue(server.await("on Paper").contains("xBackup 1.0.0 on Paper 1.21.4"));
        assertTrue(server.await("Commands").contains("/backup"), server.output());
    }

    @Test
    @Order(3)
    void reloadFallsBackOnABadValueAndKeepsAllOnABrokenFile() throws Exception {
        Path file = folder.resolve("plugins/xBackup/config.yml");
        // Two edits in one write: the schedule is turned off for the rest of the run, and one
        // value is made invalid, so exactly one setting should fall back while the rest load.
        String good = Files.readString(file).replace("every: \"1h\"", "every: \"off\"").replace("percent: 10", "percent: lots");
        Files.writeString(file, good);
        server.send("xb reload");
        assertTrue(server.await("config.yml: ").contains("verify.percent"), server.output());
        server.await("1 setting fell back to the default");

        // A file that isn't valid YAML must leave the settings already loaded untouched.
        Files.writeString(file, "schedule: [\n");
        server.send("xb reload");
        assertTrue(server.await("Nothing changed").contains("isn't valid YAML"), server.output());
        // The good file goes back with percent fixed but every still off, which the status then
        // confirms, so no timer run happens during the later tests.
        Files.writeString(file, good.replace("percent: lots", "percent: 10"));
        server.send("xb reload");
        server.await("Reloaded xBackup");
        server.send("backup status");
        server.await("Next backup: off");
    }

    @Test
    @Order(4)
    void backupNowSavesWorldsWithAutosaveOffAndCopiesSqliteThroughTheDriver() throws Exception {
        Path db = folder.resolve("plugins/Shop/data.db");
        Files.createDirectories(db.getParent());
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db);
                Statement sql = connection.createStatement()) {
            // Rows left in the write-ahead log: a copy of data.db's own bytes would not hold them.
            sql.execute("PRAGMA journal_mode=WAL");
            sql.execute("PRAGMA wal_autocheckpoint=0");
            sql.execute("CREATE TABLE sale(item TEXT)");
            sql.execute("INSERT INTO sale VALUES ('apple'), ('pear')");
            // The backup runs while this connection is still open and the rows sit in the
            // write-ahead log.
            server.send("backup now first");
            String done = server.await("» Backed up");
            // The line must have an id of eight hex digits, a file count, the new data and the
            // pause note.
            assertTrue(done.matches(".*Backed up [0-9a-f]{8}: \\d+ files, .*new .*paused.*"), done);
            // Keeps only the id from the line.
            firstId = done.replaceAll(".*Backed up ([0-9a-f]{8}).*", "$1");
        }
        String out = server.output();
        assertTrue(out.contains("Saved world world (autosave off)"), out);
        assertTrue(out.contains("Saved world world_nether (autosave off)"), out);

        // Autosave came back on: the next backup finds it on and saves again.
        region(folder.resolve("world/region/r.0.0.mca"), (byte) 7);
        server.send("backup now second");
        assertTrue(server.await("» Backed up").contains("1 changed chunk"), server.output());
        // Two saves of world across the whole output, one for each backup.
        assertEquals(2, count(server.output(), "Saved world world (autosave off)"));

        // The backup's copy of the database holds the rows: restored into an empty folder, it reads them.
        Path restoreFolder = dir.resolve("restored");
        // Runs the plugin jar as a command-line tool from the server folder. It restores the
        // database from the first backup into a separate folder without asking for confirmation.
        Process cli = new ProcessBuilder(java(), "-jar", PLUGIN.toString(), "restore", firstId,
                "plugins/Shop/data.db", "--to", restoreFolder.toString(), "--yes")
                .directory(folder.toFile()).redirectErrorStream(true).start();
        String cliOut = new String(cli.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The tool's output becomes the failure message.
        assertEquals(0, cli.waitFor(), cliOut);
        try (Connection restored = DriverManager.getConnection("jdbc:sqlite:" + restoreFolder.resolve("plugins/Shop/data.db"));
                ResultSet rows = restored.createStatement().executeQuery("SELECT count(*) FROM sale")) {
            assertEquals(2, rows.getInt(1));
        }
    }

    @Test
    @Order(5)
    void listShowsBackupsNewestFirst() {
        // The awaits follow list order: the count, then second, then first, so first appearing
        // after second shows newest first.
        server.send("backup list");
        server.await("2 backups");
        assertTrue(server.await(" second ").matches(".*[0-9a-f]{8} just now second .*"), server.output());
        assertTrue(server.await(" first ").contains(firstId), server.output());
    }

    @Test
    @Order(6)
    void statusTellsRepositoryLastBackupAndProblem() {
        server.send("backup status");
        // Two backups at this point: first and second.
        assertTrue(server.await("Repository: ").contains("2 backups"), server.output());
        assertTrue(server.await("Last backup: ").contains("just now"), server.output());
        server.await("Problem: none");
    }

    @Test
    @Order(7)
    void verifyReadsBackTheData() {
        server.send("backup verify full");
        assertTrue(server.await("All good.").contains("across 2 backups"), server.output());
    }

    @Test
    @Order(8)
    void pinAndUnpin() {
        server.send("backup pin " + firstId);
        server.await("Pinned " + firstId);
        server.send("backup list");
        // The list line for that id ends with pinned; unpin then removes the mark.
        assertTrue(server.await(firstId).endsWith("pinned"), server.output());
        server.send("backup unpin " + firstId);
        server.await("Unpinned " + firstId);
    }

    @Test
    @Order(9)
    void repairRebuildsTheIndex() {
        server.send("backup repair");
        // The pattern requires at least one pack.
        assertTrue(server.await("Rebuilt").matches(".*Rebuilt the index: \\d+ pieces in [1-9]\\d* packs\\."),
                server.output());
    }

    @Test
    @Order(10)
    void completionOffersSubcommandsAndIdsAndAMissingArgumentGetsTheUsage() {
        // A trailing tab asks the console for completions; either order of pin and prune is
        // accepted.
        server.send("backup p\t");
        assertTrue(server.await("Completions").matches("Completions: \\[(pin, prune|prune, pin)]"), server.output());
        server.send("backup pin \t");
        assertTrue(server.await("Completions").contains(firstId), server.output());
        server.send("xb \t");
        assertTrue(server.await("Completions").contains("reload"), server.output());
        // Without the id, the command answers with its usage.
        server.send("backup pin");
        assertTrue(server.await("/backup pin <id>").contains("Usage"), server.output());
    }

    @Test
    @Order(11)
    void restoreShowsThePlanStagesItAndPutsItInPlaceOnTheNextStart() throws Exception {
        // The plan comes first: only the main world's region file differs from the first backup.
        server.send("backup restore " + firstId + " world");
        assertTrue(server.await("would change").contains("would change 1 files (1 region chunks)"), server.output());
        // Stage, cancel, then stage again. The cancel must drop the staged restore, and the second
        // staging is what the restart applies.
        server.send("backup restore " + firstId + " world confirm");
        server.await("Staged");
        server.send("backup restore cancel");
        server.await("Cancelled the restore");
        server.send("backup restore " + firstId + " world confirm");
        server.await("Staged");
        server.send("backup status");
        server.await("Restore waiting");

        // A remote's password, written into config.yml, is moved to secrets.yml at the start.
        Path config = folder.resolve("plugins/xBackup/config.yml");
        // The remotes replace the empty default. The offsite path lies inside the test folder, and
        // the drive remote is the one the link test signs into.
        Files.writeString(config, Files.readString(config).replace("remotes: {}", """
                remotes:
                  offsite:
                    type: local
                    path: %s
                    password: hunter2
                  gdrive:
                    type: drive
                    client-id: test-client
                    client-secret: s3cret
                """.formatted(dir.resolve("offsite"))));
        // A clean stop returns 0; the staged restore is applied during the next startup.
        assertEquals(0, server.stop(), server.output());

        server = Console.start(folder);
        server.await("Done (");
        // Byte 8197 is 1 again, the first backup's fill, in place of the 7 written before the
        // second backup.
        assertEquals(1, Files.readAllBytes(folder.resolve("world/region/r.0.0.mca"))[8197]);
        assertTrue(server.output().contains("Restored backup " + firstId), server.output());
        // A further restart must not restore again, so a staged restore is applied only once.
        server.stop();
        server = Console.start(folder);
        server.await("Done (");
        assertFalse(server.output().contains("Restored backup"), server.output());
    }

    @Test
    @Order(12)
    void startMovesPasswordsToSecrets() throws Exception {
        // The restart in the restore test has already moved the password from config.yml to
        // secrets.yml.
        assertFalse(Files.readString(folder.resolve("plugins/xBackup/config.yml")).contains("hunter2"));
        assertTrue(Files.readString(folder.resolve("plugins/xBackup/secrets.yml")).contains("hunter2"));
    }

    @Test
    @Order(13)
    void copyToALocalRemote() {
        server.send("backup copy offsite");
        // At least one file must be copied.
        assertTrue(server.await("» Copied").matches(".*Copied to offsite: [1-9]\\d* files .*"), server.output());
    }

    @Test
    @Order(14)
    void linkSignsADriveInAndCopiesUseItsToken() {
        server.send("backup link gdrive");
        // The reply names a local address and a code to enter, then waits; the next await is the
        // sign-in completing.
        assertTrue(server.await("Go to ").matches(".*Go to http://127\\.0\\.0\\.1:\\d+/\\S* on any device and enter \\S+\\. Waiting\\.\\.\\."),
                server.output());
        server.await("» Linked gdrive");
        server.send("backup copy gdrive");
        assertTrue(server.await("» Copied").matches(".*Copied to gdrive: [1-9]\\d* files .*"), server.output());
    }

    @Test
    @Order(15)
    void forgetAsksThenRemovesOneBackup() {
        // The first command only asks; with confirm, only the first backup is removed and the
        // second stays.
        server.send("backup forget " + firstId);
        server.await("This removes backup " + firstId);
        server.send("backup forget " + firstId + " confirm");
        server.await("Removed backup " + firstId);
        server.send("backup list");
        assertTrue(server.await("backups, ").contains("1 backups"), server.output());
    }

    @Test
    @Order(16)
    void tidyShowsThenRemovesWhatOnlyTheRemoteHas() {
        // Offsite still holds the first backup, which the copy test sent before the forget. Tidy
        // lists it first and removes it only with confirm.
        server.send("backup copy offsite tidy");
        assertTrue(server.await("offsite has").contains("offsite has 1 backups this server doesn't"), server.output());
        server.send("backup copy offsite tidy confirm");
        server.await("» Tidied offsite");
        server.send("backup copy offsite tidy");
        server.await("offsite has nothing this server's repository doesn't.");
    }

    @Test
    @Order(17)
    void pruneGivesTheSpaceBack() {
        server.send("backup prune");
        // Retention keeps the one remaining backup.
        assertTrue(server.await("Removed").matches(".*Removed \\d+ backups retention doesn't keep \\(1 kept\\), and gave back .*"),
                server.output());
    }

    @Test
    void heldLockRefusesTheStart() throws Exception {
        Path other = serverFolder(dir.resolve("busy"));
        Path lock = other.resolve("plugins/xBackup/running.lock");
        Files.createDirectories(lock.getParent());
        // The test JVM holds the lock on running.lock, so the server exits with code 1. The lock
        // is released when the try block ends.
        try (FileChannel channel = FileChannel.open(lock, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                FileLock held = channel.lock()) {
            Console refused = Console.start(other);
            assertEquals(1, refused.exitCode(), refused.output());
            assertTrue(refused.output().contains("xBackup stopped the server from starting"), refused.output());
        }
    }

    @Test
    void aRepositoryThatCantBeOpenedIsLoggedAndFailsTheBackup() throws Exception {
        Path other = serverFolder(dir.resolve("file-repository"));
        Files.createDirectories(other.resolve("plugins/xBackup"));
        // Points the repository at a regular file in the server folder. The server still finishes
        // starting, and both a backup and the status report the problem with that path.
        Files.writeString(other.resolve("plugins/xBackup/config.yml"), "repository: \"server.properties\"\n");
        try (Console failing = Console.start(other)) {
            assertTrue(failing.await("Opening the repository failed: ").contains("server.properties"), failing.output());
            failing.await("Done (");
            failing.send("backup now");
            assertTrue(failing.await("Backup failed: ").contains("server.properties"), failing.output());
            failing.send("backup status");
            assertTrue(failing.await("Problem: ").contains("server.properties"), failing.output());
        }
    }

    static int count(String text, String part) {
        int n = 0;
        // The search resumes one character after each match, so overlaps count. count("aaa", "aa")
        // finds index 0, then index 1, then nothing, and returns 2.
        for (int at = text.indexOf(part); at >= 0; at = text.indexOf(part, at + 1)) n++;
        return n;
    }

    static String java() {
        // The java of the JDK that runs the tests.
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }

    /** A server process started in a folder, driven through its console. */
    static final class Console implements AutoCloseable {
        private final Process process;
        private final Writer in;
        /**
         * Every line the process has printed, with stdout and stderr merged. Access is guarded by
         * the list's own monitor, which await waits on.
         */
        private final List<String> lines = new ArrayList<>();
        /**
         * Index of the first line await has not yet consumed; lines before it, matching or not,
         * are never looked at again.
         */
        private int next;

        private Console(Process process) {
            this.process = process;
            this.in = process.outputWriter(StandardCharsets.UTF_8);
            // The reader appends lines and wakes waiters until the process closes its output; as a
            // daemon thread it doesn't keep the test JVM alive.
            Thread reader = new Thread(() -> process.inputReader(StandardCharsets.UTF_8).lines().forEach(line -> {
                synchronized (lines) {
                    lines.add(line);
                    lines.notifyAll();
                }
            }));
            reader.setDaemon(true);
            reader.start();
        }

        static Console start(Path folder) throws IOException {
            // The default start is offline: no update check and no bStats.
            return start(folder, "-Dxena.offline=true");
        }

        /** Started with these options (system properties) in front of -jar. */
        static Console start(Path folder, String... options) throws IOException {
            List<String> command = new ArrayList<>(List.of(java()));
            command.addAll(List.of(options));
            // The cloud drives' addresses point at the stand-in.
            cloud.properties().forEach((key, value) -> command.add("-D" + key + "=" + value));
            command.addAll(List.of("-jar", SERVER.toString()));
            // The folder is the server's working directory, so relative paths in the server
            // resolve there; stderr joins stdout.
            return new Console(new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start());
        }

        void send(String line) {
            try {
                // Each command is one line, flushed at once so the server can read it without
                // waiting for more input.
                in.write(line + "\n");
                in.flush();
            } catch (IOException e) {
                // If the pipe is closed, for instance after the process has ended, the test fails
                // with the output so far.
                fail("the server took no input: " + e + "\n" + output());
            }
        }

        /** The next line (after the last one awaited) holding the text, waiting up to a minute for it. */
        String await(String text) {
            return await(text, 60);
        }

        String await(String text, int seconds) {
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
            synchronized (lines) {
                while (true) {
                    for (; next < lines.size(); next++) {
                        // Returns the matching line and moves next past it. Non-matching lines
                        // along the way are consumed too, so awaits must come in the order the
                        // lines are printed.
                        if (lines.get(next).contains(text)) return lines.get(next++);
                    }
                    long left = deadline - System.nanoTime();
                    // Fails at the deadline, or when the process is dead and every line is
                    // consumed. The extra 200 ms wait gives the reader thread time to add lines
                    // still in the pipe, and the test fails only if none came.
                    if (left <= 0 || !process.isAlive() && next == lines.size() && sleep(200)) {
                        return fail("no line with \"" + text + "\" came:\n" + output());
                    }
                    try {
                        // Waits at most 200 ms so the liveness check runs often, and at least 1 ms
                        // because wait(0) would wait with no limit.
                        lines.wait(Math.max(1, Math.min(200, TimeUnit.NANOSECONDS.toMillis(left))));
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }

        private boolean sleep(long ms) {
            try {
                lines.wait(ms);
            } catch (InterruptedException ignored) {
                // Checked again below.
            }
            // True when no new line arrived during the wait; an interrupt only ends the wait
            // early.
            return next == lines.size();
        }

        String output() {
            synchronized (lines) {
                return String.join("\n", lines);
            }
        }

        int exitCode() throws InterruptedException {
            // A server still running after 60 seconds fails the test instead of blocking it.
            assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the server didn't exit:\n" + output());
            return process.exitValue();
        }

        /** Types stop and waits for the server to exit. */
        int stop() throws InterruptedException {
            send("stop");
            return exitCode();
        }

        @Override
        public void close() {
            // Kills the process whether it is running or has already exited; tests call stop first
            // when they need the exit code.
            process.destroyForcibly();
        }
    }
}
