package co.callavan.xbackup.cli;

import co.callavan.xbackup.backup.Backup;
import co.callavan.xbackup.remote.Mirror;
import co.callavan.xbackup.remote.OAuth;
import co.callavan.xbackup.remote.RemoteConfig;
import co.callavan.xbackup.remote.Remotes;
import co.callavan.xbackup.remote.RestoreSettings;
import co.callavan.xbackup.remote.SecretFile;
import co.callavan.xbackup.store.Backend;
import co.callavan.xbackup.store.LocalBackend;
import co.callavan.xbackup.store.Repository;
import co.callavan.xbackup.store.Session;
import co.callavan.xbackup.store.Snapshot;
import co.callavan.xbackup.store.Throttle;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.Writer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.CloudStandIn;

import static org.junit.jupiter.api.Assertions.*;

/** Google Drive, OneDrive and Dropbox remotes, against the cloud stand-in on loopback. */
class CloudRemoteTest {

    @TempDir
    static Path store;
    static CloudStandIn cloud;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        cloud = CloudStandIn.start(0, store);
        // Set before the remote classes load, which read them once.
        cloud.properties().forEach(System::setProperty);
    }

    @AfterAll
    static void stop() {
        cloud.close();
        cloud.properties().keySet().forEach(System::clearProperty);
    }

    /** Main.run as java -jar xBackup.jar runs it: the exit code, then what it printed. */
    private static String cli(Path server, String... arguments) {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        int code = new Main(new PrintStream(printed, true, StandardCharsets.UTF_8), new BufferedReader(new StringReader("")))
                .run(Stream.concat(Stream.of(arguments), Stream.of("--server", server.toString())).toArray(String[]::new));
        return code + " " + printed.toString(StandardCharsets.UTF_8);
    }

    @ParameterizedTest
    @ValueSource(strings = {"drive", "onedrive", "dropbox"})
    void signInCopyListAndRestoreThenRefreshAndRefusal(String type) throws Exception {
        Path server = Files.createDirectories(dir.resolve("server/world"));
        byte[] region = new byte[300_000];
        new Random(7).nextBytes(region);
        Files.write(server.resolve("r.0.0.mca"), region);
        server = server.getParent();
        Files.writeString(server.resolve("server.properties"), "motd=cloud\n");
        Path home = Files.createDirectories(server.resolve("plugins/xBackup"));

        // The settings as the server writes them for the command-line restore.
        Properties settings = new Properties();
        settings.setProperty("repository", home.resolve("repository").toString());
        settings.setProperty("remote.cloud.type", type);
        settings.setProperty("remote.cloud.enabled", "true");
        settings.setProperty("remote.cloud.path", "server-" + type);
        settings.setProperty("remote.cloud.client-id", "app-" + type);
        try (Writer out = Files.newBufferedWriter(home.resolve(RestoreSettings.NAME))) {
            settings.store(out, null);
        }
        SecretFile.write(home.resolve(SecretFile.SECRETS), "", Map.of("cloud", Map.of("client-secret", "s3cret")));
        RemoteConfig config = RestoreSettings.read(home).remotes().get("cloud");

        // Sign in as /backup link does: a device code, or Dropbox's page and the code it shows.
        if (type.equals("dropbox")) {
            String page = OAuth.dropboxUrl(home, "cloud", config);
            String code = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(page)).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            OAuth.dropboxCode(home, "cloud", config, code);
        } else {
            OAuth.finish(home, "cloud", type, config, OAuth.start("cloud", type, config), () -> false);
        }
        Path tokens = home.resolve("tokens.yml");
        assertTrue(Files.readString(tokens).contains("refresh-token"));
        assertEquals(Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
                Files.getPosixFilePermissions(tokens));

        // A real backup, copied to the drive.
        Snapshot snapshot;
        try (Repository repository = Repository.open(new LocalBackend(home.resolve("repository")), dir.resolve("temp"), true);
             Backend remote = Remotes.open("cloud", config,
                     new Remotes.Context(home, Throttle.NONE, Logger.getLogger("xBackup"), name -> null))) {
            snapshot = Backup.run(repository, new Backup.Plan(server, List.of("world"), List.of(""), List.of(),
                    Set.of(home), Map.of(), "test", "test", dir.resolve("temp"), Throttle.NONE,
                    new Session.Options(6, 1 << 20, 0)), Backup.Pause.NONE, null, () -> false, phase -> {}).snapshot();
            assertTrue(Mirror.push(repository, remote, () -> false, message -> {}).filesSent() > 3);
        }

        // The drive has let the access token expire: the restore refreshes it on its own.
        cloud.expireTokens();
        String listed = cli(server, "list", "--remote", "cloud");
        assertTrue(listed.startsWith("0 ") && listed.contains(snapshot.id().shortHex()), listed);
        Path restored = dir.resolve("restored");
        String done = cli(server, "restore", "latest", "--remote", "cloud", "--to", restored.toString(), "--yes");
        assertTrue(done.startsWith("0 "), done);
        assertArrayEquals(region, Files.readAllBytes(restored.resolve("world/r.0.0.mca")));
        assertEquals("motd=cloud\n", Files.readString(restored.resolve("server.properties")));

        // Refused outright: the user has to link the remote again.
        cloud.revokeTokens();
        String refused = cli(server, "list", "--remote", "cloud");
        assertTrue(refused.startsWith("1 ") && refused.contains("/backup link cloud again"), refused);
    }
}
