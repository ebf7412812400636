/*
 * Runs one round trip for each of three cloud remote types against a single cloud server that
 * serves the whole class on loopback. Each run signs in, copies a real backup with Mirror.push,
 * then lists and restores through Main after the access tokens expire. Last, it revokes the tokens
 * and checks that the command line refuses. The server's settings reach the remote code as system
 * properties: start sets them before any remote class is used, and stop clears them. The static
 * store folder lets that one server keep its files across all three runs.
 */
package co.callavan.xbackup.cli;

import co.callavan.xbackup.remote.Mirror;
import co.callavan.xbackup.remote.OAuth;
import co.callavan.xbackup.remote.RemoteConfig;
import co.callavan.xbackup.remote.Remotes;
import co.callavan.xbackup.remote.RestoreSettings;
import co.callavan.xbackup.store.Backend;
import co.callavan.xbackup.store.LocalBackend;
import co.callavan.xbackup.store.Repository;
import co.callavan.xbackup.store.Snapshot;
import co.callavan.xbackup.store.Throttle;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.CloudStandIn;

import static org.junit.jupiter.api.Assertions.*;

/** Google Drive, OneDrive and Dropbox remotes, against the cloud stand-in on loopback. */
class CloudRemoteTest {

    /**
     * Static, so JUnit makes it once for the class; it lives as long as the one cloud server that
     * start opens on it.
     */
    @TempDir
    static Path store;
    static CloudStandIn cloud;

    /**
     * Per invocation: each of the three runs builds its own server folder, home and settings.
     */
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
        // Clearing the same keys keeps these values out of any later test class that runs in the
        // same JVM.
        cloud.properties().keySet().forEach(System::clearProperty);
    }

    @ParameterizedTest
    @ValueSource(strings = {"drive", "onedrive", "dropbox"})
    void signInCopyListAndRestoreThenRefreshAndRefusal(String type) throws Exception {
        Path server = Fixture.server(dir);
        Path home = Fixture.home(server);
        // Written through Fixture.settings and read back with RestoreSettings.read, so the config
        // the test signs in with is the one the command line will later read from the same files.
        Fixture.settings(home, home.resolve("repository"), "cloud", new RemoteConfig(type, true, "server-" + type,
                "", "", "", false, "", "", "", 0, "", "", "explicit", "app-" + type, "s3cret"));
        RemoteConfig config = RestoreSettings.read(home).remotes().get("cloud");

        // Sign in as /backup link does: a device code, or Dropbox's page and the code it shows.
        if (type.equals("dropbox")) {
            String page = OAuth.dropboxUrl(home, "cloud", config);
            // Fetching the page plays the user's part: the body that comes back is taken as the
            // code the user would paste.
            String code = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(page)).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            OAuth.dropboxCode(home, "cloud", config, code);
        } else {
            // OAuth.start's result is handed to finish; the last argument is asked whether to give
            // up, and it always answers false here.
            OAuth.finish(home, "cloud", type, config, OAuth.start("cloud", type, config), () -> false);
        }
        Path tokens = home.resolve("tokens.yml");
        // A refresh token must be stored, since the later expiry can only be survived by
        // refreshing, and the file must be readable and writable by its owner alone.
        assertTrue(Files.readString(tokens).contains("refresh-token"));
        assertEquals(Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
                Files.getPosixFilePermissions(tokens));

        // A real backup, copied to the drive.
        Snapshot snapshot;
        // The flag true lets open create the repository; the remote gets no throttle and a lookup
        // that answers null for every name.
        try (Repository repository = Repository.open(new LocalBackend(home.resolve("repository")), dir.resolve("temp"), true);
             Backend remote = Remotes.open("cloud", config,
                     new Remotes.Context(home, Throttle.NONE, Logger.getLogger("xBackup"), name -> null))) {
            snapshot = Fixture.backup(repository, server, "test");
            assertTrue(Mirror.push(repository, remote, () -> false, message -> {}).filesSent() > 3);
        }

        // The drive has let the access token expire: the restore refreshes it on its own.
        cloud.expireTokens();
        // Only expired access tokens are on hand, so a listing that succeeds shows Main refreshed
        // them by itself.
        Fixture.Run listed = Fixture.main("list", "--remote", "cloud", "--server", server.toString());
        assertEquals(0, listed.code(), listed.out());
        assertTrue(listed.out().contains(snapshot.id().shortHex()), listed.out());
        Path restored = dir.resolve("restored");
        Fixture.Run done = Fixture.main("restore", "latest", "--remote", "cloud", "--to", restored.toString(), "--yes",
                "--server", server.toString());
        assertEquals(0, done.code(), done.out());
        Fixture.assertSameFiles(server, restored);

        // Refused outright: the user has to link the remote again.
        cloud.revokeTokens();
        // Exit code 1 with the hint to link again, not 2, which Main gives for usage mistakes.
        Fixture.Run refused = Fixture.main("list", "--remote", "cloud", "--server", server.toString());
        assertEquals(1, refused.code(), refused.out());
        assertTrue(refused.out().contains("/backup link cloud again"), refused.out());
    }
}
