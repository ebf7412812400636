package co.callavan.xbackup.remote;

import co.callavan.xbackup.store.Backend;
import co.callavan.xbackup.store.Throttle;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Element;

/// WebDAV.
/// Uploading writes to a temporary name, is checked against its length, and is
/// moved into place so that the real name never refers to a partial file.
final class WebDavBackend implements Backend {

    /// `Depth: 1` lists a folder, and `Depth: 0` checks one name.
    private static final String PROPFIND =
            """
            <?xml version="1.0" encoding="utf-8"?>
            <d:propfind xmlns:d="DAV:"><d:prop><d:resourcetype/><d:getcontentlength/></d:prop></d:propfind>""";

    private final String name;
    private final URI base;
    private final String prefix;
    private final String authorization;
    private final Throttle throttle;

    /// The folders this process has created, so that nothing is
    /// asked to make a folder that is already there.
    private final Set<String> madeFolders = new HashSet<>();

    WebDavBackend(String name, RemoteConfig config, Throttle throttle) {
        this.name = name;
        String uri = Remotes.required(config.url(), "url (the folder's WebDAV address)",
                name);
        if (!uri.startsWith("https://") && !uri.startsWith("http://")) {
            throw new IllegalArgumentException(
                    "url must start with https:// for remote " + name + ".");
        }
        this.prefix = Remotes.cleanPrefix(config.path());
        this.base = URI.create((uri.endsWith("/") ? uri : uri + "/")
                + (prefix.isEmpty() ? "" : Http.encode(prefix, true) + "/"));

        /// Basic authentication is used only when a user name is given.
        String user = config.username().strip();
        // When this is null, requests carry no Authorization header.
        this.authorization = user.isEmpty() ? null
                : "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + config.password()).getBytes(StandardCharsets.UTF_8));
        this.throttle = throttle;
    }

    @Override
    public String describe() {
        return "WebDAV folder " + base;
    }

    /// The address of a file whose name has already been checked.
    private URI uri(String name) {
        return base.resolve(Http.encode(name, true));
    }

    /// A request to a known address, carrying the credentials and a default
    /// timeout.
    private HttpRequest.Builder request(URI address, String method,
                                        HttpRequest.BodyPublisher body) {
        HttpRequest.Builder request = HttpRequest.newBuilder(address)
                .timeout(Duration.ofMinutes(10))
                .method(method, body);
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        return request;
    }

    @Override
    public void put(String name, Path source) throws IOException {
        upload(name, Files.size(source), () -> Http.file(source, throttle));
    }

    @Override
    public void put(String name, byte[] data) throws IOException {
        upload(name, data.length, () -> HttpRequest.BodyPublishers.ofByteArray(data));
    }

    /// A body must be regenerated for every retry, since one already begun
    /// cannot be restarted.
    private interface Body {
        HttpRequest.BodyPublisher get() throws IOException;
    }

    private void upload(String name, long length, Body body) throws IOException {
        Backend.checkName(name);
        makeFolders(name);
        // Every upload gets its own temporary name, which contains ".part-" so that listing always
        // skips it; for example "x.bin.part-" followed by eight characters of a random UUID.
        String temporary = name + ".part-" + UUID.randomUUID().toString().substring(0, 8);

        try {
            Http.retry(() -> {
                // The body is built inside the retried call, so every attempt gets a fresh
                // publisher.
                HttpResponse<byte[]> response = Http.send(
                        request(uri(temporary), "PUT", body.get())
                                .timeout(Http.uploadTimeout(length, throttle))
                                .header("Content-Type", "application/octet-stream").build());
                check("Uploading " + name, response);
                return null;
            });

            /// A server may accept only part of a large body without saying
            /// so, and that truncated file must not take the real name.
            long received = size(temporary);
            if (received != length) {
                throw new IOException("Remote " + this.name + " holds " + received
                        + " bytes of " + name + " after uploading " + length
                        + "; it will be sent again next time.");
            }

            Http.retry(() -> {
                HttpResponse<byte[]> response = Http.send(
                        request(uri(temporary), "MOVE", HttpRequest.BodyPublishers.noBody())
                                .header("Destination", uri(name).toString())
                                .header("Overwrite", "T").build());
                check("Moving " + name + " into place", response);
                return null;
            });
        } catch (IOException | RuntimeException failed) {
            try {
                // Delete treats 404 as done, so this also succeeds when the PUT never created the
                // temporary.
                delete(temporary);
            } catch (IOException | RuntimeException ignored) {
                /// A leftover temporary is never listed, so failing to
                /// remove it costs only its space.
            }
            // The original failure is thrown, not any failure of the cleanup.
            throw failed;
        }
    }

    /// Creates every folder above the file that does not yet exist.
    private void makeFolders(String name) throws IOException {
        /// The configured folder is created first, a level at a time
        /// from the top: for "a/b", "a/" and then "a/b/".
        if (!madeFolders.contains("")) {
            int levels = prefix.split("/").length;
            for (int level = 1; level < levels; level++) {
                mkcol(base.resolve("../".repeat(levels - level)));
            }
            mkcol(base);
            madeFolders.add("");
        }
        int slash = name.lastIndexOf('/');
        if (slash < 0) {
            return;
        }
        String folder = name.substring(0, slash);
        if (madeFolders.contains(folder)) {
            return;
        }

        /// Folders are created from the top down, a level at a time;
        /// creating `a/b` before `a` exists is refused.
        StringBuilder path = new StringBuilder();
        for (String part : folder.split("/")) {
            path.append(part).append('/');
            String folderPath = path.toString();
            if (!madeFolders.contains(folderPath)) {
                mkcol(base.resolve(Http.encode(folderPath, true)));
                madeFolders.add(folderPath);
            }
        }
        // Each level is stored with a trailing slash and the whole folder without one, because the
        // early return above checks the form without it. For "a/b/c.bin" the set gains "a/",
        // "a/b/" and "a/b".
        madeFolders.add(folder);
    }

    private void mkcol(URI address) throws IOException {
        Http.retry(() -> {
            HttpResponse<byte[]> response = Http.send(request(address, "MKCOL",
                    HttpRequest.BodyPublishers.noBody()).build());
            if (response.statusCode() != 405 && response.statusCode() != 301
                    && response.statusCode() / 100 != 2) {
                /// 405 means the folder is already there, and 301 that
                /// an equivalent resource exists at another address.
                check("Making the folder " + address.getPath(), response);
            }
            return null;
        });
    }

    /// The server-reported length of a file, in bytes.
    private long size(String name) throws IOException {
        /// A Depth of zero lists only the file itself, which is why this is
        /// not done by listing the parent folder.
        HttpResponse<byte[]> response = Http.retry(() -> Http.send(
                request(uri(name), "PROPFIND", HttpRequest.BodyPublishers.ofString(PROPFIND))
                        .header("Depth", "0")
                        .header("Content-Type", "application/xml; charset=utf-8").build()));
        if (response.statusCode() == 404) {
            throw new NoSuchFileException(name);
        }
        check("Checking " + name, response);
        String size = Http.text(Http.xml(response.body()), "getcontentlength");
        // A missing length gives -1, which never equals an upload's length, so a server that omits
        // it fails the check in upload.
        return size == null ? -1 : Long.parseLong(size.strip());
    }

    @Override
    public InputStream get(String name) throws IOException {
        return Http.retry(() -> {
            /// The body is a stream rather than a buffer.
            Http.Download download = Http.download(
                    request(uri(Backend.checkName(name)), "GET",
                            HttpRequest.BodyPublishers.noBody()).build());
            if (download.status() == 404) {
                // The unread body is closed before throwing so that it does not hold the
                // connection open.
                download.body().close();
                throw new NoSuchFileException(name);
            }
            if (download.status() / 100 != 2) {
                download.body().close();
                throw Http.failure("Downloading " + name + " from remote " + this.name,
                        download.status(), null);
            }
            // The caller owns this stream and must close it.
            return download.body();
        });
    }

    @Override
    public byte[] read(String name, long offset, int length) throws IOException {
        // A zero-length read sends no request, so it returns an empty array even for a missing
        // file.
        if (length == 0) {
            return new byte[0];
        }

        /// A byte range reads only the requested part of the file.
        return Http.retry(() -> {
            HttpResponse<byte[]> response = Http.send(
                    request(uri(Backend.checkName(name)), "GET",
                            HttpRequest.BodyPublishers.noBody())
                            .header("Range", Http.range(offset, length)).build());
            if (response.statusCode() == 404) {
                throw new NoSuchFileException(name);
            }
            if (response.statusCode() == 416) {
                // The range runs past the end; the exception carries the end offset the read
                // needed, 150 for offset 100 and length 50.
                throw new Http.ShortFile(name, offset + length);
            }
            check("Reading " + name, response);
            return Http.ranged(response, name, offset, length);
        });
    }

    @Override
    public List<FileInfo> list(String prefix) throws IOException {
        List<FileInfo> found = new ArrayList<>();

        /// Only folders that can contain the prefix are listed.
        int slash = prefix.lastIndexOf('/');
        // The listing starts at the prefix's folder: "snap/2" starts at "snap/", and a prefix
        // without a slash starts at the base.
        String folder = slash < 0 ? "" : prefix.substring(0, slash + 1);
        Deque<String> pending = new ArrayDeque<>(List.of(folder));

        /// The server reports addresses in their encoded form while the
        /// names handled here are plain, and a base address containing a
        /// reserved character must be compared in the same form.
        String basePath = Http.decodePath(base.getRawPath());

        while (!pending.isEmpty()) {
            String current = pending.poll();
            // The empty folder name stands for the base itself.
            URI address = current.isEmpty() ? base : base.resolve(Http.encode(current, true));

            /// Depth of one names every entry in the folder but not the
            /// entries within its subfolders.
            HttpResponse<byte[]> response = Http.retry(() -> Http.send(
                    request(address, "PROPFIND", HttpRequest.BodyPublishers.ofString(PROPFIND))
                            .header("Depth", "1")
                            .header("Content-Type", "application/xml; charset=utf-8").build()));

            /// An absent folder is simply empty.
            if (response.statusCode() == 404) {
                // This also covers a subfolder that disappears between being queued and being
                // listed.
                continue;
            }
            check("Listing " + describe(), response);

            for (Element entry : Http.all(Http.xml(response.body()), "response")) {
                String href = Http.text(entry, "href");
                if (href == null) {
                    continue;
                }
                // The href may be a full address or only a path, and taking the raw path then
                // decoding it gives the same form as basePath in both cases.
                String absolute = Http.decodePath(URI.create(href.strip()).getRawPath());
                if (!absolute.startsWith(basePath)) {
                    continue;
                }
                String entryName = absolute.substring(basePath.length());

                /// The base folder appears in its own listing and is skipped.
                if (entryName.isEmpty() || entryName.equals("/")) {
                    continue;
                }
                if (!Http.all(entry, "collection").isEmpty()) {
                    String sub = entryName.endsWith("/") ? entryName : entryName + "/";
                    // Only entries deeper than the folder being listed are queued, so a server
                    // naming the folder itself among its entries cannot make the walk list it
                    // again. From "a/", "a/b/" is queued but "a/" is not.
                    if (!sub.equals(current) && sub.length() > current.length()
                            && sub.startsWith(current)) {
                        pending.add(sub);
                    }
                    continue;
                }
                if (!entryName.startsWith(prefix) || entryName.contains(".part-")) {
                    continue;
                }
                String bytes = Http.text(entry, "getcontentlength");
                found.add(new FileInfo(entryName,
                        bytes == null ? 0 : Long.parseLong(bytes.strip())));
            }
        }
        return found;
    }

    @Override
    public void delete(String name) throws IOException {
        Http.retry(() -> {
            HttpResponse<byte[]> response = Http.send(
                    request(uri(Backend.checkName(name)), "DELETE",
                            HttpRequest.BodyPublishers.noBody()).build());
            // Deleting an absent file counts as done, so deleting twice does not fail.
            if (response.statusCode() != 404) {
                check("Deleting " + name, response);
            }
            return null;
        });
    }

    private void check(String action, HttpResponse<byte[]> response) throws IOException {
        int status = response.statusCode();
        if (status / 100 == 2) {
            return;
        }
        if (status == 401 || status == 403) {
            /// A refusal is permanent, so retrying will not help.
            throw new Http.Permanent(action + " on remote " + name + " was refused (HTTP "
                    + status + "). Check the user name, the password in secrets.yml "
                    + "(Nextcloud: an app password) and the folder's permissions.");
        }
        throw Http.failure(action + " on remote " + name, status, null);
    }
}
