package co.callavan.xbackup.cli;

import co.callavan.xbackup.backup.Backup;
import co.callavan.xbackup.remote.RemoteConfig;
import co.callavan.xbackup.remote.SecretFile;
import co.callavan.xbackup.server.ServerFiles;
import co.callavan.xbackup.store.Repository;
import co.callavan.xbackup.store.Session;
import co.callavan.xbackup.store.Snapshot;
import co.callavan.xbackup.store.Throttle;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

/** What the command-line tests share: a server folder, a backup of it, the settings files, a run of Main. */
final class Fixture {

    private Fixture() {
    }

    /** A stopped server's folder with a world, a plugin's files and a larger random file. */
    static Path server(Path dir) throws IOException {
        Path server = dir.resolve("server");
        Files.createDirectories(server.resolve("world/region"));
        Files.createDirectories(server.resolve("plugins/Other"));
        byte[] big = new byte[1_500_000];
        new Random(7).nextBytes(big);
        Files.write(server.resolve("world/big.bin"), big);
        Files.writeString(server.resolve("world/level.txt"), "seed=1\n");
        Files.writeString(server.resolve("plugins/Other/config.yml"), "a: 1\n");
        Files.writeString(server.resolve("server.properties"), "motd=hi\n");
        return server;
    }

    /** xBackup's folder in {@code server}. */
    static Path home(Path server) {
        return server.resolve("plugins/xBackup");
    }

    /** A real backup of {@code server}, less xBackup's own folder. */
    static Snapshot backup(Repository repository, Path server, String reason) throws Exception {
        Backup.Plan plan = new Backup.Plan(server, List.of(), List.of(""), List.of(), Set.of(home(server)), Map.of(),
                reason, "test", server.resolveSibling("temp"), Throttle.NONE, new Session.Options(6, 1 << 20, 0));
        return Backup.run(repository, plan, Backup.Pause.NONE, null, () -> false, phase -> {}).snapshot();
    }

    /** Writes restore-settings.properties as the server does (server/CliFile), and the password to secrets.yml. */
    static void settings(Path home, Path repository, String name, RemoteConfig c) throws IOException {
        ServerFiles.restoreSettings(home, repository, Map.of(name, c));
        SecretFile.write(home.resolve(SecretFile.SECRETS), "Passwords",
                Map.of(name, Map.of("password", c.password(), "client-secret", c.clientSecret())));
    }

    /** What a run of the command-line restore printed, and its exit code. */
    record Run(int code, String out) {
    }

    static Run main(String... arguments) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Main main = new Main(new PrintStream(bytes, true, StandardCharsets.UTF_8), new BufferedReader(new StringReader("")));
        int code = main.run(arguments);
        return new Run(code, bytes.toString(StandardCharsets.UTF_8));
    }

    /** Every file under {@code expected}, but xBackup's own folder, is in {@code actual} with the same bytes. */
    static void assertSameFiles(Path expected, Path actual) throws IOException {
        try (Stream<Path> walk = Files.walk(expected)) {
            for (Path file : walk.filter(Files::isRegularFile).toList()) {
                String relative = expected.relativize(file).toString().replace('\\', '/');
                if (!relative.startsWith("plugins/xBackup/")) {
                    assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(actual.resolve(relative)), relative);
                }
            }
        }
    }
}
