package co.callavan.xbackup.cli;

import co.callavan.xbackup.remote.Mirror;
import co.callavan.xbackup.remote.RemoteConfig;
import co.callavan.xbackup.remote.Remotes;
import co.callavan.xbackup.store.Backend;
import co.callavan.xbackup.store.LocalBackend;
import co.callavan.xbackup.store.Maintenance;
import co.callavan.xbackup.store.Repository;
import co.callavan.xbackup.store.Session;
import co.callavan.xbackup.store.Snapshot;
import co.callavan.xbackup.store.Throttle;
import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.logging.Logger;

import static co.callavan.xbackup.cli.Fixture.main;
import static org.junit.jupiter.api.Assertions.*;

/**
 * A real backup copied to each type of remote, served on loopback, then listed and restored from
 * it by the command-line restore, and tidied.
 */
class RemoteRestoreTest {

    @TempDir
    Path dir;

    /** A server for one remote type, and the settings that reach it. */
    private record Served(RemoteConfig config, AutoCloseable stop) implements AutoCloseable {
        /**
         * Lets try-with-resources stop the server through the action given at construction.
         */
        @Override
        public void close() throws Exception {
            stop.close();
        }
    }

    /** Quotes, a backslash, a colon and a hash: secrets.yml must give it back as written. */
    private static final String PASSWORD = "p\"a\\ss: #1'";

    /** The path has two levels, neither there yet. */
    private static RemoteConfig remote(String type, String url, String host, int port, String hostKey, String security) {
        // One config shape for every networked type: each server below is set up to accept this
        // user name and PASSWORD, and gets its url, or host and port, filled in by serve.
        return new RemoteConfig(type, true, "backups/srv1", url, "us-east-1", "backups", true, "user", PASSWORD, host, port,
                "", hostKey, security, "", "");
    }

    private Served serve(String type) throws Exception {
        Path root = Files.createDirectories(dir.resolve("served"));
        switch (type) {
            case "local" -> {
                // Local needs no server: the remote path is the served folder itself, and stopping
                // does nothing.
                return new Served(new RemoteConfig("local", true, root.toString(), "", "", "", false, "", "", "", 0,
                        "", "", "explicit", "", ""), () -> {});
            }
            case "s3" -> {
                // The jclouds transient provider keeps blobs in memory, so for S3 nothing lands in
                // the served folder.
                BlobStoreContext blobs = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class);
                // Port 0 lets the system pick a free port, read back with getPort once started.
                S3Proxy s3 = S3Proxy.builder().blobStore(blobs.getBlobStore()).endpoint(URI.create("http://127.0.0.1:0"))
                        .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "user", PASSWORD).build();
                s3.start();
                while (!s3.getState().equals("STARTED")) Thread.sleep(10);
                return new Served(remote("s3", "http://127.0.0.1:" + s3.getPort(), "", 0, "", ""),
                        () -> { s3.stop(); blobs.close(); });
            }
            case "webdav" -> {
                Tomcat tomcat = new Tomcat();
                tomcat.setBaseDir(dir.resolve("tomcat").toString());
                tomcat.setPort(0);
                // Bound to loopback only.
                tomcat.getConnector().setProperty("address", "127.0.0.1");
                tomcat.addUser("user", PASSWORD);
                // The dav role is the one the security constraint below requires, so only this
                // user gets in.
                tomcat.addRole("user", "dav");
                Context context = tomcat.addContext("/dav", root.toString());
                Wrapper dav = Tomcat.addServlet(context, "dav", new WebdavServlet());
                // readonly false lets the remote write and delete.
                dav.addInitParameter("readonly", "false");
                dav.addInitParameter("listings", "true");
                context.addServletMappingDecoded("/*", "dav");
                SecurityConstraint constraint = new SecurityConstraint();
                constraint.addAuthRole("dav");
                SecurityCollection everything = new SecurityCollection();
                everything.addPattern("/*");
                constraint.addCollection(everything);
                context.addConstraint(constraint);
                context.addSecurityRole("dav");
                LoginConfig login = new LoginConfig();
                login.setAuthMethod("BASIC");
                context.setLoginConfig(login);
                // The valve enforces the BASIC login configured above on every path the constraint
                // covers.
                context.getPipeline().addValve(new BasicAuthenticator());
                tomcat.start();
                // Files the test changes by hand are seen at once.
                context.getResources().setCachingAllowed(false);
                return new Served(remote("webdav", "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/dav/",
                        "", 0, "", ""), () -> { tomcat.stop(); tomcat.destroy(); });
            }
            case "sftp" -> {
                SshServer ssh = SshServer.setUpDefaultServer();
                ssh.setHost("127.0.0.1");
                ssh.setPort(0);
                // The host key is generated on first use and kept in host.key.
                ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("host.key")));
                ssh.setPasswordAuthenticator((user, password, session) -> user.equals("user") && password.equals(PASSWORD));
                ssh.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
                // The served folder is the SFTP root, so the remote's paths land under it.
                ssh.setFileSystemFactory(new VirtualFileSystemFactory(root));
                ssh.start();
                return new Served(remote("sftp", "", "127.0.0.1", ssh.getPort(), "", ""), ssh::stop);
            }
            default -> {
                // ftp-explicit or ftp-implicit, with a self-signed certificate pinned by its fingerprint.
                Path keys = dir.resolve("ftp.p12");
                // keytool from the running JDK makes an RSA key pair, valid for two days, in a
                // PKCS12 store; inheritIO shows its output in the test log.
                Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-alias", "ftp", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                        "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keys.toString(),
                        "-storepass", "secret", "-keypass", "secret").inheritIO().start();
                assertEquals(0, keytool.waitFor());
                KeyStore store = KeyStore.getInstance("PKCS12");
                try (FileInputStream in = new FileInputStream(keys.toFile())) {
                    store.load(in, "secret".toCharArray());
                }
                // The pin is the SHA-256 of the certificate's encoded form, in unpadded Base64
                // after a SHA256: prefix; it goes into the hostKey field.
                String pin = "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(
                        MessageDigest.getInstance("SHA-256").digest(store.getCertificate("ftp").getEncoded()));
                SslConfigurationFactory tls = new SslConfigurationFactory();
                tls.setKeystoreFile(keys.toFile());
                tls.setKeystoreType("PKCS12");
                tls.setKeystorePassword("secret");
                tls.setKeyPassword("secret");
                SslConfiguration ssl = tls.createSslConfiguration();
                DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
                data.setSslConfiguration(ssl);
                // Passive data connections are offered on loopback too, and use the same TLS setup
                // as the control connection.
                data.setPassiveAddress("127.0.0.1");
                ListenerFactory listener = new ListenerFactory();
                listener.setServerAddress("127.0.0.1");
                listener.setPort(0);
                listener.setSslConfiguration(ssl);
                // One listener serves both types: for ftp-implicit TLS starts at once, otherwise
                // the client upgrades the plain connection.
                listener.setImplicitSsl(type.equals("ftp-implicit"));
                listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
                FtpServerFactory factory = new FtpServerFactory();
                // DELE of a missing file answers 550, as vsftpd and ProFTPD do (this server says 450).
                factory.getFtplets().put("missing", new DefaultFtplet() {
                    @Override
                    public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException {
                        // SKIP keeps the server's own DELE handler from running after this reply;
                        // DEFAULT lets every other command through.
                        if (request.getCommand().equals("DELE")
                                && !session.getFileSystemView().getFile(request.getArgument()).doesExist()) {
                            session.write(new DefaultFtpReply(550, "No such file."));
                            return FtpletResult.SKIP;
                        }
                        return FtpletResult.DEFAULT;
                    }
                });
                factory.addListener("default", listener.createListener());
                BaseUser user = new BaseUser();
                user.setName("user");
                user.setPassword(PASSWORD);
                user.setHomeDirectory(root.toString());
                // WritePermission lets the user upload and delete under the served folder.
                user.setAuthorities(List.of(new WritePermission()));
                factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
                factory.getUserManager().save(user);
                FtpServer ftp = factory.createServer();
                ftp.start();
                // The cast reaches the listener, whose port the system chose since 0 was asked
                // for.
                int port = ((DefaultFtpServer) ftp).getListener("default").getPort();
                // type.substring(4) turns ftp-explicit into explicit and ftp-implicit into
                // implicit for the security field.
                return new Served(remote("ftp", "", "127.0.0.1", port, pin, type.substring(4)), ftp::stop);
            }
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"local", "s3", "webdav", "sftp", "ftp-explicit", "ftp-implicit"})
    void copiedThenListedRestoredAndTidied(String type) throws Exception {
        // The server is stopped when the block ends, even when an assertion fails.
        try (Served served = serve(type)) {
            Path server = Fixture.server(dir);
            Path home = Files.createDirectories(Fixture.home(server));
            Path local = dir.resolve("repository");
            Remotes.Context context = new Remotes.Context(home, Throttle.NONE, Logger.getLogger("test"), name -> null);
            Snapshot old;
            Snapshot latest;
            try (Repository repository = Repository.open(new LocalBackend(local), dir.resolve("temp"), true);
                 Backend remote = Remotes.open("offsite", served.config(), context)) {
                old = Fixture.backup(repository, server, "old");
                Files.writeString(server.resolve("world/level.txt"), "seed=2\n");
                latest = Fixture.backup(repository, server, "latest");
                if (type.equals("webdav")) {
                    // The first upload finds a file where its folder goes; once that is gone, the copy makes the folder.
                    Files.writeString(dir.resolve("served/backups"), "");
                    assertThrows(IOException.class, () -> remote.put("keep/x", new byte[1]));
                    Files.delete(dir.resolve("served/backups"));
                } else if (type.startsWith("ftp")) {
                    // A source that can't be read ends its transfer at once, and the connection goes on to the copy.
                    assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(IOException.class, () -> remote.put("keep/x", dir)));
                }
                Mirror.Result copied = Mirror.push(repository, remote, () -> false, progress -> {});
                // A first copy to an empty remote: more than four files sent, nothing deleted,
                // nothing held back.
                assertTrue(copied.filesSent() > 4 && copied.filesDeleted() == 0 && copied.held() == null, copied.toString());
            }
            // Written only now, since the command line reads the remote's settings and password
            // from these files, not from the config object.
            Fixture.settings(home, local, "offsite", served.config());
            String folder = server.toString();

            Fixture.Run list = main("list", "--remote", "offsite", "--server", folder);
            assertEquals(0, list.code(), list.out());
            assertTrue(list.out().contains(old.id().shortHex()) && list.out().contains(latest.id().shortHex()), list.out());
            Path to = dir.resolve("restored");
            Fixture.Run restore = main("restore", "latest", "--remote", "offsite", "--to", to.toString(), "--yes",
                    "--server", folder);
            assertEquals(0, restore.code(), restore.out());
            Fixture.assertSameFiles(server, to);

            // The old backup gone from here (as from a repository made afresh), so only the remote has it.
            try (Repository repository = Repository.open(new LocalBackend(local), dir.resolve("temp"), false);
                 Backend remote = Remotes.open("offsite", served.config(), context)) {
                // Only the snapshot file is removed from the local backend.
                repository.backend().delete(Snapshot.fileName(old.id()));
                // With false, tidy only reports: extra must name the old snapshot, and the remote
                // must still hold both snapshot files.
                Maintenance.Tidy shown = Mirror.tidy(repository, remote, false, () -> false, progress -> {});
                assertEquals(List.of(old.id()), shown.extra().stream().map(Snapshot::id).toList());
                assertEquals(2, remote.list("snapshots/").size());
                // With true, the extra snapshot goes, leaving the latest one alone on the remote.
                Mirror.tidy(repository, remote, true, () -> false, progress -> {});
                assertEquals(List.of(Snapshot.fileName(latest.id())),
                        remote.list("snapshots/").stream().map(Backend.FileInfo::name).toList());
            }

            // Local has no password to get wrong.
            if (!type.equals("local")) {
                RemoteConfig c = served.config();
                // Same config, but the password is replaced by wrong.
                Fixture.settings(home, local, "offsite", new RemoteConfig(c.type(), true, c.path(), c.url(), c.region(),
                        c.bucket(), c.pathStyle(), c.username(), "wrong", c.host(), c.port(), "", c.hostKey(),
                        c.security(), "", ""));
                // seed=3 lets the check after the refusal show that the server folder was left as
                // it was.
                Files.writeString(server.resolve("world/level.txt"), "seed=3\n");
                Fixture.Run refused = main("restore", "latest", "--remote", "offsite", "--yes", "--server", folder);
                assertEquals(1, refused.code(), refused.out());
                assertTrue(refused.out().contains("refused"), refused.out());
                assertEquals("seed=3\n", Files.readString(server.resolve("world/level.txt")));
            }
        }
    }

    /** What a copy leaves on the remote: what this repository holds, unless a backup only the remote has may need more. */
    @Test
    void aCopyRemovesWhatThisRepositoryDroppedUnlessOnlyTheRemoteMayNeedIt() throws Exception {
        Path server = Fixture.server(dir);
        // The remote is a LocalBackend opened directly; no server is needed here.
        try (Repository repository = Repository.open(new LocalBackend(dir.resolve("repository")), dir.resolve("temp"), true);
             Backend remote = new LocalBackend(dir.resolve("served"))) {
            Snapshot old = Fixture.backup(repository, server, "old");
            Files.writeString(server.resolve("world/level.txt"), "seed=2\n");
            Fixture.backup(repository, server, "latest");
            Mirror.push(repository, remote, () -> false, progress -> {});
            // Deleting old and collecting afterwards removes packs, so the local repository now
            // lacks data that the remote still holds from the first copy.
            repository.deleteSnapshot(old);
            Maintenance.Collected collected = new Maintenance(repository, () -> false)
                    .collect(new Session.Options(6, 1 << 20, 0), 0.01);
            assertTrue(collected.packsDeleted() > 0, collected.toString());

            // A snapshot file name the local repository doesn't have, with an empty body: a backup
            // only the remote knows of.
            String elsewhere = "snapshots/" + "0".repeat(64);
            remote.put(elsewhere, new byte[0]);
            // With that unknown snapshot present, push deletes exactly one file but sets held, and
            // the remote keeps more data files than the local repository.
            Mirror.Result held = Mirror.push(repository, remote, () -> false, progress -> {});
            assertEquals(1, held.filesDeleted(), held.toString());
            assertNotNull(held.held());
            assertTrue(remote.list("data/").size() > repository.backend().list("data/").size());

            // Once the unknown snapshot is gone, push holds nothing back and sends nothing, and
            // both backends list the same names.
            remote.delete(elsewhere);
            Mirror.Result copied = Mirror.push(repository, remote, () -> false, progress -> {});
            assertNull(copied.held(), copied.held());
            assertEquals(0, copied.filesSent());
            assertEquals(names(repository.backend()), names(remote));
        }
    }

    /**
     * Keeps config and the names under data, index, keep and snapshots, sorted so two backends
     * compare regardless of listing order; other names are left out.
     */
    private static List<String> names(Backend backend) throws IOException {
        return backend.list("").stream().map(Backend.FileInfo::name)
                .filter(name -> name.equals("config") || name.matches("(data|index|keep|snapshots)/.*")).sorted().toList();
    }
}
