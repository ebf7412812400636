package co.callavan.xbackup.remote.lib;

import co.callavan.xbackup.remote.RemoteConfig;
import co.callavan.xbackup.remote.Remotes;
import co.callavan.xbackup.store.Backend;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * A folder on an SSH server, reached over SFTP.
 *
 * <p>A server's key is checked with "trust on first use": the first connection writes the key
 * to {@code known-hosts.properties}, and every later connection must match it. A changed key
 * means refusing to connect. When {@code host-key} is set, the server's key is compared with
 * it instead.
 *
 * <p>When a session drops during an operation, it is reconnected once and the operation
 * starts over.
 *
 * <p>{@code put} writes to a {@code .part-*} file and only renames it when the whole thing made
 * it. Uploads of local files go through {@code context.upload()} as they are sent.
 */
public final class SftpBackend implements Backend {
    /** How long waiting for a TCP connection, or an answer, can take. */
    private static final int TIMEOUT_MILLIS = 20_000;

    /** Answers JSch's prompts while connecting, without asking anyone. */
    private record Quiet(String password)
            implements UserInfo, UIKeyboardInteractive {
        @Override public String
                getPassphrase() {
            return password;
        }

        @Override public String
                getPassword() {
            return password;
        }

        @Override public boolean promptPassword(String message) {
            // A blank password declines the prompt, so JSch stops trying password login instead of
            // sending an empty one.
            return !password.isBlank();
        }

        @Override public boolean promptPassphrase(String message) {
            return !password.isBlank();
        }

        /**
         * Every yes/no question JSch asks is declined, so no key or choice is accepted here
         * outside Keys.check.
         */
        @Override public boolean promptYesNo(String message) { return false; }

        @Override public void showMessage(String message) {}

        @Override public String[]
        promptKeyboardInteractive(String destination, String name, String instruction,
                                  String[] prompts, boolean[] echo) {
            var answers = new String[prompts.length];
            // Every prompt gets the password. E.g. two prompts get it twice.
            java.util.Arrays.fill(answers, password);
            return answers;
        }
    }

    private final String name;
    private final String host;
    private final int port;
    private final String user;
    private final String password;
    private final Path privateKey;
    private final String hostKey;

    /** Folder on the server that the keys live under; empty means the login folder. */
    private final String root;
    private final Remotes.Context context;

    private Session session;
    private ChannelSftp sftp;

    public SftpBackend(String name, RemoteConfig cfg, String root, Remotes.Context context) {
        this.name = name;
        this.host = require(cfg.host(), "host", name);
        // A port of 0 means the SSH default, 22.
        this.port = cfg.port() == 0 ? 22 : cfg.port();
        this.user = require(cfg.username(), "username", name);
        this.password = cfg.password();
        // A relative key path is taken from context.home().
        this.privateKey = cfg.privateKey().isBlank()
                ? null : context.home().resolve(cfg.privateKey().strip());
        // Without a password or a private key there is no way to log in.
        if (password.isBlank() && privateKey == null) {
            throw new IllegalArgumentException(
                    "set a password in secrets.yml, or private-key, for remote " + name + ".");
        }
        this.hostKey = cfg.hostKey().strip();
        this.root = root;
        this.context = context;
    }

    private static String require(String value, String field, String name) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("set " + field + " for remote " + name + ".");
        }
        return value.strip();
    }

    @Override public String describe() {
        return "SFTP " + user + "@" + host + ":" + port + "/" + root;
    }

    private String path(String key) {
        return root.isEmpty() ? key : root + "/" + key;
    }

    // Connect or reuse a connection

    private synchronized ChannelSftp channel() throws IOException {
        // Both must be up. A dead session under a live-looking channel still forces a reconnect.
        if (sftp != null && sftp.isConnected() && session.isConnected()) {
            return sftp;
        }
        // Drops any half-open channel or session before building new ones.
        closeQuietly();
        try {
            var jsch = new JSch();
            jsch.setHostKeyRepository(new Keys());
            if (privateKey != null) {
                if (!Files.exists(privateKey)) {
                    throw new IOException(
                            "remote " + name + ": the private key " + privateKey + " doesn't exist.");
                }
                // A non-blank password doubles as the key's passphrase.
                jsch.addIdentity(privateKey.toString(),
                        password.isBlank() ? null : password.getBytes(StandardCharsets.UTF_8));
            }
            session = jsch.getSession(user, host, port);
            // With a private key, only publickey is offered below, so the password is never sent
            // as a login.
            if (privateKey == null) {
                session.setPassword(password.getBytes(StandardCharsets.UTF_8));
            }
            // Makes JSch refuse any key that Keys.check doesn't report as OK.
            session.setConfig("StrictHostKeyChecking", "yes");
            session.setConfig("PreferredAuthentications",
                    privateKey == null ? "password,keyboard-interactive" : "publickey");
            session.setUserInfo(new Quiet(password));
            // Tells if the connection dropped when we weren't looking.
            session.setServerAliveInterval(30_000);
            session.connect(TIMEOUT_MILLIS);
            sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect(TIMEOUT_MILLIS);
            return sftp;
        } catch (JSchException e) {
            closeQuietly();
            var m = e.getMessage() == null ? e.toString() : e.getMessage();
            // JSch reports these causes only through its message text, so they are matched by
            // substring.
            if (m.contains("HostKey has been changed") || m.contains("reject HostKey")) {
                throw new IOException("remote " + name + ": the server's key isn't the one"
                        + " expected. If it really changed, update host-key (or remove its"
                        + " line from known-hosts.properties).", e);
            }
            if (m.contains("Auth fail") || m.contains("Auth cancel")) {
                throw new IOException("remote " + name + ": the server refused the login."
                        + " Check username, and password in secrets.yml, or private-key.", e);
            }
            throw new IOException("remote " + name + ": couldn't connect to " + host + ":" + port
                    + " (" + m + ")", e);
        }
    }

    /**
     * Safe to call when nothing is connected. Leaves both fields null so channel() reconnects.
     */
    private void closeQuietly() {
        if (sftp != null) sftp.disconnect();
        if (session != null) session.disconnect();
        sftp = null;
        session = null;
    }

    private interface Operation<T> {
        T run(ChannelSftp sftp) throws SftpException, IOException;
    }

    /**
     * Runs an operation; if the SFTP channel or session drops midway, reconnects once and
     * tries again. A missing file comes out as {@link NoSuchFileException}, other errors as an
     * {@link IOException} naming the remote.
     */
    private synchronized <T> T run(Operation<T> operation) throws IOException {
        for (int attempt = 0; ; attempt++) {
            var channel = channel();
            try {
                return operation.run(channel);
            } catch (SftpException e) {
                // Checked before the broken-connection test, so a missing file never causes a
                // reconnect.
                if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                    throw new NoSuchFileException(e.getMessage());
                }
                // Retried only on the first attempt, so a second drop surfaces as an IOException.
                // The operation may then run twice, which is why uploads reopen their Source.
                var broken = e.id == ChannelSftp.SSH_FX_CONNECTION_LOST
                        || e.id == ChannelSftp.SSH_FX_NO_CONNECTION
                        || !channel.isConnected();
                if (broken && attempt == 0) {
                    closeQuietly();
                    continue;
                }
                throw new IOException("remote " + name + ": " + e.getMessage(), e);
            }
        }
    }

    // Files

    /** Where to read a file's contents from. A stream can be read only once, so if the
     * transfer restarts we have to open a new one. */
    private interface Source {
        /**
         * Each call must return a fresh stream positioned at the start.
         */
        InputStream open() throws IOException;
    }

    @Override public void put(String key, Path file) throws IOException {
        var size = Files.size(file);
        upload(key, () -> context.upload().wrap(Files.newInputStream(file)), size);
    }

    @Override public void put(String key, byte[] content) throws IOException {
        upload(key, () -> new ByteArrayInputStream(content), content.length);
    }

    private void upload(String key, Source source, long expectedBytes) throws IOException {
        var target = path(Backend.checkName(key));
        // The suffix is eight hex digits from a random UUID, e.g. "b/x.part-1a2b3c4d". list skips
        // any name containing ".part-", so half-sent files never show up as keys.
        var part = target + ".part-" + UUID.randomUUID().toString().substring(0, 8);
        try {
            run(channel -> {
                // Creates the folders above the target, not the target itself.
                makeFolders(channel, target);
                try (var in = source.open()) {
                    // 0: overwrite mode.
                    channel.put(in, part, 0);
                }
                // A size that differs means the transfer broke off somewhere.
                var size = channel.stat(part).getSize();
                // expectedBytes is taken before sending, so a local file that grows or shrinks
                // meanwhile also ends up here.
                if (size != expectedBytes) {
                    throw new IOException("remote " + name + " holds " + size + " bytes of "
                            + key + " after uploading " + expectedBytes
                            + "; it will be sent again next time.");
                }
                try {
                    channel.rename(part, target);
                } catch (SftpException e) {
                    // The rename can fail when the target already exists; then the old file is
                    // removed and the rename tried again.
                    //
                    // rm only works on files, so if the target is a folder with the same name,
                    // we keep the original error.
                    SftpATTRS existing;
                    try {
                        existing = channel.lstat(target);
                    } catch (SftpException ignored) {
                        throw e;
                    }
                    // A folder with the same name is never removed.
                    if (existing.isDir()) throw e;
                    channel.rm(target);
                    channel.rename(part, target);
                }
                return null;
            });
        } catch (IOException e) {
            // Runs as a separate operation because the first may have failed by losing the
            // connection. If the part file was never created, the NoSuchFileException from rm is
            // swallowed here too.
            try {
                run(channel -> {
                    channel.rm(part);
                    return null;
                });
            } catch (IOException ignored) { /* best effort; the original error is thrown */ }
            throw e;
        }
    }

    /** Creates the missing folders above {@code dir}, one by one. */
    private void makeFolders(ChannelSftp channel, String dir) throws SftpException {
        var slash = dir.lastIndexOf('/');
        // No slash, or only the leading one as in "/x", means there is no folder to create.
        if (slash <= 0) return;
        var parent = dir.substring(0, slash);
        try {
            // One stat covers the common case where the folder already exists.
            channel.stat(parent);
            return;
        } catch (SftpException e) {
            if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE) throw e;
        }
        // mkdir() doesn't create the parents for us.
        var built = new StringBuilder();
        // A leading slash yields an empty first segment, which keeps the path absolute. E.g.
        // "/srv/b/x" gives parent "/srv/b", built as "/", "/srv", "/srv/b".
        for (var segment : parent.split("/")) {
            if (segment.isEmpty()) {
                built.append('/');
                continue;
            }
            built.append(segment);
            try {
                channel.stat(built.toString());
            } catch (SftpException missing) {
                channel.mkdir(built.toString());
            }
            built.append('/');
        }
    }

    @Override public InputStream get(String key) throws IOException {
        // The whole file is held in memory. The buffer is created inside the operation, so a retry
        // starts from an empty one.
        return new ByteArrayInputStream(run(channel -> {
            var output = new ByteArrayOutputStream();
            channel.get(path(Backend.checkName(key)), output);
            return output.toByteArray();
        }));
    }

    @Override public byte[] read(String name, long offset, int length) throws IOException {
        return run(channel -> {
            try (var in = channel.get(path(Backend.checkName(name)), null, offset)) {
                var bytes = in.readNBytes(length);
                if (bytes.length != length) {
                    // EOFException isn't an SftpException, so run passes it through without
                    // reconnecting.
                    throw new EOFException(name + " is shorter than "
                            + (offset + length) + " bytes");
                }
                return bytes;
            }
        });
    }

    @Override public List<FileInfo> list(String prefix) throws IOException {
        return run(channel -> {
            var files = new ArrayList<FileInfo>();
            // We only walk the subfolder the prefix points to. A prefix is "dir" or "dir/name";
            // either way, the folder is whatever it has before the last slash.
            var slash = prefix.lastIndexOf('/');
            // Paths relative to root.
            var folders = new ArrayDeque<String>();
            // E.g. prefix "dir/na" starts the walk at "dir". Every subfolder below it is walked,
            // and only files starting with "dir/na" are kept.
            folders.add(slash < 0 ? "" : prefix.substring(0, slash));
            while (!folders.isEmpty()) {
                var relative = folders.poll();
                // An empty relative path is the root itself, or "." for the login folder.
                var absolute = relative.isEmpty() ? (root.isEmpty() ? "." : root) : path(relative);
                var entries = new ArrayList<ChannelSftp.LsEntry>();
                try {
                    // Collect the whole folder first, then walk it.
                    channel.ls(absolute, entry -> {
                        entries.add(entry);
                        return ChannelSftp.LsEntrySelector.CONTINUE;
                    });
                } catch (SftpException e) {
                    // A folder that doesn't exist holds no keys, so the listing is empty instead
                    // of failing.
                    if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) continue;
                    throw e;
                }
                for (var entry : entries) {
                    var filename = entry.getFilename();
                    if (filename.equals(".") || filename.equals("..")) continue;
                    var key = relative.isEmpty() ? filename : relative + "/" + filename;
                    if (entry.getAttrs().isDir()) {
                        folders.add(key);
                    } else if (key.startsWith(prefix) && !filename.contains(".part-")) {
                        files.add(new FileInfo(key, entry.getAttrs().getSize()));
                    }
                }
            }
            return files;
        });
    }

    @Override public void delete(String key) throws IOException {
        try {
            run(channel -> {
                channel.rm(path(Backend.checkName(key)));
                return null;
            });
        } catch (NoSuchFileException ignored) { /* already gone */ }
    }

    @Override public synchronized void close() {
        closeQuietly();
    }

    // Server keys (trust on first use).

    private final class Keys implements HostKeyRepository {
        /** One entry for each server: "host:port" = key. Used only when host-key isn't set. */
        private Path file() {
            return context.home().resolve("known-hosts.properties");
        }

        @Override public int check(String host, byte[] key) {
            var actual = fingerprint(key);
            // A configured host-key replaces the known-hosts file entirely; nothing is read or
            // written.
            if (!hostKey.isEmpty()) {
                // The "SHA256:" prefix is optional. E.g. "abc=" becomes "SHA256:abc".
                var expected = hostKey.startsWith("SHA256:") ? hostKey : "SHA256:" + hostKey;
                // The computed fingerprint has no '=' padding, so it is dropped here too.
                return expected.replaceAll("=+$", "").equals(actual)
                        ? HostKeyRepository.OK : HostKeyRepository.CHANGED;
            }
            try {
                var known = new Properties();
                if (Files.exists(file())) {
                    known.load(new StringReader(Files.readString(file(), StandardCharsets.UTF_8)));
                }
                // Stored under this backend's own host and port, e.g. "example.org:22". The host
                // JSch passes in is not used.
                var server = SftpBackend.this.host + ":" + SftpBackend.this.port;
                var stored = known.getProperty(server);
                if (stored == null) {
                    known.setProperty(server, actual);
                    var output = new StringWriter();
                    known.store(output, "SFTP servers' keys, remembered from the first"
                            + " connection. Remove a line if a server's key really changed.");
                    // The whole file is rewritten with every remembered key plus the new one.
                    Files.writeString(file(), output.toString(), StandardCharsets.UTF_8);
                    context.logger().info("Remote " + name + ": trusting " + server
                            + "'s key " + actual + " from now on (first connection).");
                    return HostKeyRepository.OK;
                }
                return stored.equals(actual)
                        ? HostKeyRepository.OK : HostKeyRepository.CHANGED;
            } catch (IOException e) {
                // If the file can't be read or written, the connection is refused rather than
                // letting the key through unchecked.
                return HostKeyRepository.CHANGED;
            }
        }

        private String fingerprint(byte[] key) {
            try {
                // Same format as "SHA256:..." that ssh and ssh-keygen print.
                var digest = MessageDigest.getInstance("SHA-256").digest(key);
                // 32 digest bytes give 43 Base64 characters without padding.
                return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(digest);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Keys are remembered only in check, so JSch's own add and remove requests do nothing.
         */
        @Override public void add(HostKey hostkey, UserInfo ui) { }

        @Override public void remove(String host, String type) { }

        @Override public void remove(String host, String type, byte[] key) { }

        @Override public String getKnownHostsRepositoryID() { return "xBackup"; }

        @Override public HostKey[] getHostKey() { return new HostKey[0]; }

        @Override public HostKey[] getHostKey(String host, String type) { return new HostKey[0]; }
    }
}
