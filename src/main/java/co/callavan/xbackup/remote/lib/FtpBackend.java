package co.callavan.xbackup.remote.lib;

import co.callavan.xbackup.remote.RemoteConfig;
import co.callavan.xbackup.remote.Remotes;
import co.callavan.xbackup.store.Backend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Where the copies live on a File Transfer Protocol server, through Commons Net.
 *
 * <p>{@code security} says how: {@code none} is plaintext, {@code explicit} is
 * the upgrade to TLS on port 21, and {@code implicit} starts encrypted on port
 * 990. The default is {@code explicit}.</p>
 *
 * <p>Every operation goes through one control connection, which is opened
 * lazily, checked with a NOOP before each use, and reopened when it has gone
 * stale.</p>
 */
public final class FtpBackend implements Backend {

    private final String name, host, user, password, security, root;
    private final int port;
    private final Remotes.Context context;

    /** The SHA-256 fingerprint of the server's certificate from host-key, or null when none is set. */
    private final byte[] pin;

    private FTPClient ftp;

    public FtpBackend(String name, RemoteConfig config, String root, Remotes.Context context)
    {
        this.name = name;
        this.host = require(config.host(), "host", name);
        // Blank means explicit; otherwise the value is compared stripped and lowercased, so "
        // Implicit " counts.
        this.security = config.security().isBlank() ? "explicit" : config.security().strip().toLowerCase(Locale.ROOT);
        if (!List.of("none", "explicit", "implicit").contains(security))
            throw new IllegalArgumentException("security must be none, explicit or implicit for remote "
                    + name + '.');
        // Port 0 means unset, giving 990 for implicit and 21 for explicit and none.
        this.port = config.port() != 0 ? config.port() : security.equals("implicit") ? 990 : 21;
        this.user = require(config.username(), "username", name);
        this.password = config.password();
        this.root = root;
        this.context = context;
        // The pin is parsed here, so a malformed host-key fails when the remote is set up, not at
        // the first connection.
        this.pin = config.hostKey().isBlank() ? null : fingerprint(config.hostKey(), name);

        // Without TLS the server shows no certificate, so a pin could never be checked.
        if (pin != null && security.equals("none"))
            throw new IllegalArgumentException("host-key is a TLS certificate's fingerprint, but remote " + name
                    + " has security: none.");
    }

    /**
     * The fingerprint as the user wrote it: {@code SHA256:} plus Base64, with
     * or without the padding, or 64 hex digits, with or without colons between
     * them.
     */
    static byte[] fingerprint(String key, String name)
    {
        String value = key.strip();
        // The prefix is matched ignoring case, so "sha256:" works too.
        if (value.regionMatches(true, 0, "SHA256:", 0, 7))
            value = value.substring(7);
        String hex = value.replace(":", "");
        // Hex is tried before Base64, since 64 hex digits would also decode as Base64, to 48
        // bytes. Colons are removed first, so "AB:CD:..." with 32 pairs works.
        if (hex.length() == 64 && hex.chars().allMatch(c -> Character.digit(c, 16) >= 0))
            return HexFormat.of().parseHex(hex.toLowerCase(Locale.ROOT));
        try {
            // the padding is restored, since fingerprints are usually printed without it
            byte[] bytes = Base64.getDecoder().decode(value.endsWith("=") ? value
                    : value + "=".repeat((4 - value.length() % 4) % 4));
            // A SHA-256 digest is 32 bytes; any other length falls through to the error.
            if (bytes.length == 32) return bytes;
        } catch (IllegalArgumentException skipped) { }
        throw new IllegalArgumentException("host-key for remote " + name
                + " isn't a SHA-256 fingerprint (SHA256:... or 64 hex digits).");
    }

    /** How a certificate is written in an error message: SHA256: and its digest in Base64 without padding. */
    static String fingerprint(X509Certificate certificate)
    {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(digest);
        } catch (GeneralSecurityException unreachable) {
            return "unknown";
        }
    }

    /**
     * The server's certificate: the fingerprint when there is one, the CA check
     * when there isn't.
     *
     * <p>A pinned certificate is checked by its digest against the first one
     * shown, and nothing else about it is consulted.</p>
     *
     * <p>Where there is none, Java's own trust applies in full: the default,
     * with the server's name checked against the certificate's.</p>
     */
    static X509TrustManager trust(byte[] pin, String name) throws IOException
    {
        if (pin != null) {
            return new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException
                {
                    // This trust manager judges only servers.
                    throw new CertificateException("not a server");
                }

                public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException
                {
                    // An empty chain has nothing to compare.
                    if (chain == null || chain.length == 0)
                        throw new CertificateException("the server sent no certificate");
                    // the fingerprint is for the message; the digest itself is compared below
                    String shown = fingerprint(chain[0]);
                    try {
                        // isEqual compares without stopping at the first differing byte.
                        if (!MessageDigest.isEqual(
                                MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded()), pin))
                            throw new CertificateException(
                                    "the server's certificate is " + shown
                                            + ", not the host-key set for remote " + name);
                    } catch (NoSuchAlgorithmException impossible) {
                        throw new CertificateException(impossible);
                    }
                }

                public X509Certificate[] getAcceptedIssuers()
                {
                    return new X509Certificate[0];
                }
            };
        }

        X509TrustManager trusted;
        try {
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use Java's default trusted certificates.
            tmf.init((KeyStore) null);
            trusted = null;
            // If several are offered, the last X509 one is used.
            for (TrustManager candidate : tmf.getTrustManagers())
                if (candidate instanceof X509TrustManager x) trusted = x;
        } catch (GeneralSecurityException broken) {
            throw new IOException("Java's trusted certificates can't be loaded: " + broken.getMessage(), broken);
        }
        if (trusted == null)
            throw new IOException("Java has no trusted certificates to check the server's against.");

        X509TrustManager delegate = trusted;
        return new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException
            {
                delegate.checkClientTrusted(chain, type);
            }

            public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException
            {
                try {
                    delegate.checkServerTrusted(chain, type);
                } catch (CertificateException rejected) {
                    // the certificate's fingerprint in the error, so a self-signed
                    // certificate can be pinned with it.
                    String shown = chain != null && chain.length != 0
                            ? " Its fingerprint is " + fingerprint(chain[0])
                              + "; if it's your server's own (self-signed) certificate, set host-key to that."
                            : "";
                    throw new CertificateException("Java doesn't trust the server's certificate ("
                            + rejected.getMessage() + ")." + shown, rejected);
                }
            }

            public X509Certificate[] getAcceptedIssuers()
            {
                return delegate.getAcceptedIssuers();
            }
        };
    }

    /**
     * The first certificate this trust manager accepts is the only one it
     * accepts afterwards: the data connections must show the same certificate
     * as the control connection.
     */
    static X509TrustManager sameOnEveryConnection(X509TrustManager checks, String name)
    {
        // There is one of these per trust manager, and client() builds a new trust manager for
        // each connection, so a reconnect learns its certificate afresh.
        AtomicReference<X509Certificate> first = new AtomicReference<>();
        return new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException
            {
                checks.checkClientTrusted(chain, type);
            }

            public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException
            {
                checks.checkServerTrusted(chain, type);
                // The wrapped checks run first, so a rejected certificate never becomes the first.
                // The first call stores chain[0], and every later call must show an equal
                // certificate.
                if (!first.compareAndSet(null, chain[0]) && !first.get().equals(chain[0]))
                    throw new CertificateException("remote " + name
                            + "'s data connection showed " + fingerprint(chain[0])
                            + ", not the certificate of its control connection");
            }

            public X509Certificate[] getAcceptedIssuers()
            {
                return checks.getAcceptedIssuers();
            }
        };
    }

    private static String require(String value, String what, String remote)
    {
        if (value == null || value.isBlank())
            throw new IllegalArgumentException("set " + what + " for remote " + remote + '.');
        return value.strip();
    }

    @Override
    public String describe()
    {
        return (security.equals("none") ? "FTP " : "FTPS ") + user + '@' + host + ':' + port + '/' + root;
    }

    private String path(String key)
    {
        return root.isEmpty() ? key : root + '/' + key;
    }

    /**
     * This returns the one control connection, reused while it answers, or a new one set up from
     * scratch.
     */
    private synchronized FTPClient client() throws IOException
    {
        // A connection is reused only when the server answers NOOP; a refusal or an exception both
        // lead to a new one.
        if (ftp != null && ftp.isConnected()) {
            try {
                if (ftp.sendNoOp()) return ftp;
            } catch (IOException gone) {
                // dropped while nothing was happening; reopened below
            }
        }
        // The stale client is logged out and dropped before a new one is built.
        closeQuietly();

        FTPClient client;
        if (security.equals("none")) {
            client = new FTPClient();
        } else {
            // True means implicit: TLS from the first byte instead of AUTH TLS after connecting.
            FTPSClient secure = new FTPSClient("TLS", security.equals("implicit"));
            secure.setTrustManager(sameOnEveryConnection(trust(pin, name), name));
            // the host name is checked against the certificate only when nothing is pinned
            secure.setEndpointCheckingEnabled(pin == null);
            client = secure;
        }
        // timeouts everywhere, so a silent server can't hang a backup
        client.setConnectTimeout(20_000);
        client.setDefaultTimeout(60_000);
        client.setDataTimeout(Duration.ofSeconds(60));
        // During a long transfer, a NOOP goes over the otherwise idle control connection every 30
        // seconds.
        client.setControlKeepAliveTimeout(Duration.ofSeconds(30));

        // the data connection goes back to the host that answered the control
        // connection, not to whatever a half-broken server said about itself.
        client.setPassiveNatWorkaroundStrategy(host -> client.getRemoteAddress().getHostAddress());

        // Data connections must come from the same address as the control connection.
        client.setRemoteVerificationEnabled(true);
        client.setControlKeepAliveReplyTimeout(Duration.ofSeconds(30));

        try {
            client.connect(host, port);
            // This is set after connect, since it applies to the open socket.
            client.setSoTimeout(60_000);
            // The greeting must be a 2xx reply.
            if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
                throw new IOException("the server said " + client.getReplyString().strip());
            if (client instanceof FTPSClient secure) {
                // the data connections are encrypted too
                secure.execPBSZ(0);
                secure.execPROT("P");
            }
            if (!client.login(user, password))
                throw new IOException("the server refused the login. Check username, and password in secrets.yml");
            // Binary type keeps the stored bytes, and so the sizes compared after upload,
            // identical to the source.
            client.enterLocalPassiveMode();
            client.setFileType(FTP.BINARY_FILE_TYPE);
        } catch (IOException e) {
            // ftp is still null here, so the next call tries a full connect again.
            try { client.disconnect(); } catch (IOException ignored) { }
            throw new IOException("remote " + name + ": couldn't connect to " + host + ':' + port
                    + " (" + e.getMessage() + ')', e);
        }
        // The client is kept only once login and setup have succeeded.
        return ftp = client;
    }

    /**
     * Errors are ignored, and the field is null afterwards either way.
     */
    private void closeQuietly()
    {
        if (ftp != null) {
            try { ftp.logout(); } catch (IOException ignored) { }
            try { ftp.disconnect(); } catch (IOException ignored) { }
        }
        ftp = null;
    }

    private IOException failed(String doing, FTPClient client)
    {
        return new IOException("remote " + name + ": " + doing + " failed: "
                + client.getReplyString().strip());
    }

    @Override
    public synchronized void put(String key, Path source) throws IOException
    {
        // The size is taken before the upload, and the stored size is compared with it.
        long size = Files.size(source);
        // Going through Source means the stream is opened and closed inside upload.
        upload(key, () -> context.upload().wrap(Files.newInputStream(source)), size);
    }

    @Override
    public synchronized void put(String key, byte[] data) throws IOException
    {
        upload(key, () -> new ByteArrayInputStream(data), data.length);
    }

    /**
     * Sends under a temporary name, checks the stored size, then renames the file to the key.
     */
    private void upload(String key, Source source, long expected) throws IOException
    {
        String target = path(Backend.checkName(key));
        // uploaded under a temporary name and renamed into place once complete
        String part = target + ".part-" + UUID.randomUUID().toString().substring(0, 8);

        FTPClient client = client();
        try {
            makeFolders(client, target);

            try (InputStream in = source.open()) {
                // Null means the server refused to start the transfer.
                OutputStream out = client.storeFileStream(part);
                if (out == null) throw failed("uploading " + key, client);

                // the watchdog closes the data connection once nothing has moved
                // for Stall.LIMIT, so a stalled server can't hang the upload.
                Stall watch = new Stall(out);
                try {
                    byte[] buffer = new byte[64 * 1024];
                    for (int read; (read = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, read);
                        watch.moved();
                    }
                    // Closing the data stream ends the transfer; only then can
                    // completePendingCommand read its final reply.
                    out.close();
                } catch (IOException failure) {
                    // The watchdog closed the stream, so the control connection is in an unknown
                    // state. It is dropped, and the next client() call opens a new one.
                    if (watch.fired()) {
                        closeQuietly();
                        throw new IOException("remote " + name + ": the upload of " + key
                                + " stopped moving for " + Stall.LIMIT.toSeconds()
                                + " seconds; it will be sent again next time.", failure);
                    }
                    // Otherwise the transfer is ended and its reply read, so the control
                    // connection stays in step and the part can be deleted; if that fails too,
                    // the connection is dropped.
                    try {
                        out.close();
                        client.completePendingCommand();
                    } catch (IOException ended) {
                        closeQuietly();
                    }
                    throw failure;
                } finally {
                    // This ends the watchdog thread on every path.
                    watch.stop();
                }

                // Reads the reply that ends the transfer; false means the server didn't confirm
                // it.
                if (!client.completePendingCommand())
                    throw failed("uploading " + key, client);
            }

            long stored = storedSize(client, part);
            // A file of the wrong size is never renamed into place, and the catch below deletes
            // the part.
            if (stored != expected)
                throw new IOException("remote " + name + " holds " + stored + " bytes of " + key
                        + " after uploading " + expected + "; it will be sent again next time.");

            // Some servers won't rename onto an existing file. Between the delete and the second
            // rename, the key is briefly absent.
            if (!client.rename(part, target)) {
                // only a target that is there is replaced; any other failed rename is an error
                if (!exists(client, target))
                    throw failed("moving " + key + " into place", client);
                client.deleteFile(target);
                if (!client.rename(part, target))
                    throw failed("moving " + key + " into place", client);
            }
        } catch (IOException failure) {
            // This uses the field, not the local client. After a stalled upload, closeQuietly has
            // set the field to null, so no delete is tried and the part file stays, hidden from
            // list() by its ".part-" name. A failed delete is ignored so the first failure is the
            // one thrown.
            try { if (ftp != null && ftp.isConnected()) ftp.deleteFile(part); }
            catch (IOException keptInstead) { }
            throw failure;
        }
    }

    /**
     * What an uploaded file weighs on the server, by whichever commands the
     * server answers: SIZE, then MLST, then the size in the LIST line.
     *
     * <p>One of them has to say, and if none can, the upload is not used
     * rather than trusted.</p>
     */
    private long storedSize(FTPClient client, String path) throws IOException
    {
        long size = size(client, path);
        if (size >= 0) return size;

        try {
            FTPFile entry = client.mlistFile(path);
            if (entry != null && entry.getSize() >= 0) return entry.getSize();
        } catch (IOException no) {
            // no MLST; LIST below
        }

        FTPFile[] listing = client.listFiles(path);
        // LIST on a file's path gives that one entry; anything else is not relied on.
        if (listing != null && listing.length == 1 && listing[0] != null
                && listing[0].getSize() >= 0)
            return listing[0].getSize();

        throw new IOException("remote " + name + ": the server won't say how big " + path
                + " is (no SIZE, MLST or LIST), so the upload can't be checked and isn't used.");
    }

    /** Whether something is stored under the name, tried by whatever the server answers to. */
    private boolean exists(FTPClient client, String path) throws IOException
    {
        if (size(client, path) >= 0) return true;
        try {
            if (client.mlistFile(path) != null) return true;
        } catch (IOException no) {
            // no MLST; LIST below
        }
        FTPFile[] listing = client.listFiles(path);
        // Here only an entry that is a file counts.
        return listing != null && listing.length == 1 && listing[0] != null && listing[0].isFile();
    }

    /** The size a server reports through SIZE, or negative for "won't say". */
    private long size(FTPClient client, String path) throws IOException
    {
        String reply = client.getSize(path);
        // Null when SIZE isn't answered with a size.
        if (reply == null) return -1;
        try {
            return Long.parseLong(reply.strip());
        } catch (NumberFormatException unparsable) {
            return -1;
        }
    }

    /** Makes the folders above a file, a level at a time. */
    private void makeFolders(FTPClient client, String key) throws IOException
    {
        int slash = key.lastIndexOf('/');
        // There is no folder to make when there is no slash, or only a leading one as in "/x".
        if (slash <= 0) return;
        StringBuilder path = new StringBuilder();
        for (String part : key.substring(0, slash).split("/")) {
            // An empty part comes from a leading or doubled slash and keeps the path as written:
            // "/a/b/c" makes "/a", then "/a/b".
            if (part.isEmpty()) { path.append('/'); continue; }
            path.append(part);
            client.makeDirectory(path.toString());   // fails when it's there, which is not a problem
            path.append('/');
        }
    }

    @Override
    public synchronized InputStream get(String key) throws IOException
    {
        FTPClient client = client();
        // the contents, not the stream: read whole, so the control connection
        // is free again when this returns.
        ByteArrayOutputStream contents = new ByteArrayOutputStream();
        // read() sets a restart offset, so 0 makes this download start from the first byte.
        client.setRestartOffset(0);
        if (!client.retrieveFile(path(Backend.checkName(key)), contents)) {
            // 550 is "file unavailable", reported as a missing file.
            if (client.getReplyCode() == 550) throw new NoSuchFileException(key);
            throw failed("downloading " + key, client);
        }
        return new ByteArrayInputStream(contents.toByteArray());
    }

    /**
     * Returns length bytes of key starting at position, or throws EOFException when the file ends
     * first.
     */
    @Override
    public synchronized byte[] read(String key, long position, int length) throws IOException
    {
        FTPClient client = client();
        // REST makes the transfer start at byte position.
        client.setRestartOffset(position);
        byte[] data;
        try (InputStream stream = client.retrieveFileStream(path(Backend.checkName(key)))) {
            if (stream == null) {
                if (client.getReplyCode() == 550) throw new NoSuchFileException(key);
                throw failed("reading " + key, client);
            }
            // Fewer bytes come back at end of file; that is checked below.
            data = stream.readNBytes(length);
        } finally {
            client.setRestartOffset(0);  // back to the start for the next transfer
        }
        // the transfer's final reply, so the control connection is ready for the next command
        client.completePendingCommand();

        // For example, position 100 and length 50 on a 120-byte file gives 20 bytes and reports
        // "shorter than 150 bytes".
        if (data.length != length)
            throw new EOFException(key + " is shorter than " + (position + length) + " bytes");
        return data;
    }

    /**
     * Returns every stored key starting with prefix, with its size.
     */
    @Override
    public synchronized List<FileInfo> list(String prefix) throws IOException
    {
        FTPClient client = client();
        List<FileInfo> found = new ArrayList<>();

        // from the deepest folder the prefix can name, not from the root:
        // over FTP walking the tree is all the listing there is.
        int slash = prefix.lastIndexOf('/');
        Deque<String> directories = new ArrayDeque<>();
        // Prefix "snap/a" starts at "snap", and "abc" at the root. Every folder found below is
        // walked, and keys are then matched against the whole prefix.
        directories.add(slash < 0 ? "" : prefix.substring(0, slash));

        while (!directories.isEmpty()) {
            String directory = directories.poll();
            // With an empty root and folder, the login directory is listed.
            FTPFile[] entries = (directory.isEmpty() ? root : path(directory)).isEmpty()
                    ? client.listFiles()
                    : client.listFiles(directory.isEmpty() ? root : path(directory));
            if (entries == null) continue;
            for (FTPFile entry : entries) {
                if (entry == null || entry.getName().equals(".") || entry.getName().equals("..")) continue;
                String entryName = entry.getName();
                // Some servers give the full path as the name, so only the last segment is kept.
                int deeper = entryName.lastIndexOf('/');
                if (deeper >= 0) entryName = entryName.substring(deeper + 1);
                String key = directory.isEmpty() ? entryName : directory + '/' + entryName;
                if (entry.isDirectory()) directories.add(key);
                else if (key.startsWith(prefix) && !entryName.contains(".part-"))
                    found.add(new FileInfo(key, entry.getSize()));
            }
        }
        return found;
    }

    @Override
    public synchronized void delete(String key) throws IOException
    {
        FTPClient client = client();
        if (client.deleteFile(path(Backend.checkName(key)))) return;
        // 550 counts as success, so deleting twice is not an error.
        if (client.getReplyCode() == 550) return;   // already gone

        throw failed("deleting " + key, client);
    }

    @Override
    public synchronized void close()
    {
        closeQuietly();
    }

    /** An upload's watchdog: closes the stream once nothing has moved for LIMIT. */
    private static final class Stall implements Runnable
    {
        static final Duration LIMIT = Duration.ofSeconds(60);

        private final Closeable stream;
        private final Thread thread;
        /**
         * These are volatile because the uploading thread writes them and the watchdog reads them.
         */
        private volatile long last = System.nanoTime();
        private volatile boolean done, fired;

        Stall(Closeable stream)
        {
            this.stream = stream;
            this.thread = Thread.ofVirtual().name("xBackup FTP upload watch").start(this);
        }

        void moved()
        {
            last = System.nanoTime();
        }

        boolean fired()
        {
            return fired;
        }

        void stop()
        {
            done = true;
            // The interrupt wakes the sleep so the thread ends at once.
            thread.interrupt();
        }

        public void run()
        {
            while (!done) {
                try {
                    Thread.sleep(1_000);
                } catch (InterruptedException interrupted) {
                    return;
                }
                // This is checked once a second, so it fires between 60 and about 61 seconds after
                // the last write. done is rechecked so a watchdog stopped during the sleep closes
                // nothing.
                if (!done && System.nanoTime() - last > LIMIT.toNanos()) {
                    // This is set before the close, so when the close makes the uploader's write
                    // fail, its catch already sees fired as true.
                    fired = true;
                    try { stream.close(); } catch (IOException ignored) { }
                    return;
                }
            }
        }
    }

    private interface Source
    {
        InputStream open() throws IOException;
    }
}
