/*
 * Opens an HTTP storage backend for one remote folder on Google Drive, OneDrive or Dropbox, and
 * serves put, get, read, list and delete against it. open picks the class, and every class extends
 * Cloud. Cloud builds each request with a bearer token from OAuth and sends it through send, where
 * a 401 expires the cached token and resends once, and 5xx or 429 become Http.Transient inside
 * Http.retry. Uploads arrive as a staged file, and the reported stored size is compared with the
 * bytes sent. Only Drive keeps per-instance state: a folder id and a name-to-id index. BASES, read
 * by every request, takes its system-property overrides once when the class loads.
 */
package co.callavan.xbackup.remote;

import co.callavan.xbackup.store.Backend;
import co.callavan.xbackup.store.Throttle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Drives that talk JSON to an HTTP API: Google Drive, OneDrive and Dropbox,
 * each reached with an OAuth access token.
 *
 * <p>Each drive offers names, sizes, listings and downloads under one folder;
 * the folder is addressed by name or path, and file ids never escape.
 */
final class CloudDrives {

    /**
     * Only static members and nested classes are used, so no instance is ever made.
     */
    private CloudDrives() {
    }

    /** Endpoints by key. */
    static final Map<String, String> BASES = new ConcurrentHashMap<>(Map.of(
            "drive", "https://www.googleapis.com",
            "onedrive", "https://graph.microsoft.com/v1.0",
            "dropbox-api", "https://api.dropboxapi.com",
            "dropbox-content", "https://content.dropboxapi.com",
            "google-sign-in", "https://oauth2.googleapis.com",
            "microsoft-sign-in", "https://login.microsoftonline.com",
            "dropbox-sign-in", "https://www.dropbox.com"));

    static {
        // The system property xbackup.base.<key> replaces an endpoint, such as a stand-in's on loopback.
        BASES.replaceAll((key, url) -> System.getProperty("xbackup.base." + key, url));
    }

    /**
     * The type string picks the class, and the folder name is fixed here for the backend's
     * lifetime.
     */
    static Backend open(String name, String type, RemoteConfig cfg,
            String folder, Remotes.Context ctx) {
        Remotes.required(cfg.clientId(), "client-id (from the app you registered; the docs show how)", name);
        // An empty folder falls back to "xbackup", so every drive always works inside a named
        // folder; for example "" becomes "xbackup", while "team/db" is kept as given.
        String path = folder.isEmpty() ? "xbackup" : folder;
        return switch (type) {
            case "drive" -> new Drive(name, cfg, path, ctx);
            case "onedrive" -> new OneDrive(name, cfg, path, ctx);
            // Any type other than "drive" or "onedrive" lands here, not only "dropbox".
            default -> new Dropbox(name, cfg, path, ctx);
        };
    }

    /** A finished upload must hold exactly the bytes sent; a negative stored size is not checked. */
    static void checkSize(String remote, String name, long stored, long sent) throws IOException {
        // A stored size of -1 stands for a reply without a size. For example, stored 990 against
        // sent 1000 throws, stored 1000 against 1000 passes, and stored -1 always passes.
        if (stored >= 0 && stored != sent) {
            throw new IOException("remote " + remote + " holds " + stored + " bytes of " + name
                    + " after uploading " + sent + "; it will be sent again next time.");
        }
    }

    // -----------------------------------------------------------------
    // One base, three drives.
    // -----------------------------------------------------------------

    private abstract static class Cloud implements Backend {
        final String name;
        final String type;
        final RemoteConfig settings;
        final String folder;
        final Remotes.Context context;
        /**
         * Taken from the context once at construction; each upload of this instance uses it both
         * for its timeout and for its request body.
         */
        final Throttle throttle;

        Cloud(String name, String type, RemoteConfig settings, String folder, Remotes.Context context) {
            this.name = name;
            this.type = type;
            this.settings = settings;
            this.folder = folder;
            this.context = context;
            this.throttle = context.upload();
        }

        /**
         * The token is looked up each time a builder is made. Because send builds again after
         * forget, the resend after a 401 carries a freshly obtained token. Ten minutes is the
         * default timeout, and uploads replace it with Http.uploadTimeout.
         */
        HttpRequest.Builder request(String url) throws IOException {
            return HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofMinutes(10))
                    .header("Authorization", "Bearer " + OAuth.accessToken(context.home(), name, type, settings));
        }

        /**
         * One round, the way every drive needs it: a 401 drops the cached
         * token and the request is sent once more; server errors and 429 are
         * transient and retried.
         */
        HttpResponse<byte[]> send(String action, Build build) throws IOException {
            // Build is passed instead of a finished request because a retry, or the resend after a
            // 401, must rebuild the request with the current token and a fresh body publisher.
            return Http.retry(() -> {
                HttpResponse<byte[]> r = Http.send(build.build());
                // Only one resend is made. A second 401 falls through to the caller, whose failed
                // call turns it into a Permanent error telling the user to relink.
                if (r.statusCode() == 401) {
                    forget();
                    r = Http.send(build.build());
                }
                // This is checked after any 401 resend, so a 5xx or 429 on the second attempt is
                // also treated as transient.
                if (r.statusCode() >= 500 || r.statusCode() == 429) {
                    throw new Http.Transient(action + " on remote " + name + " failed: HTTP " + r.statusCode());
                }
                // Any other status, 4xx included, goes back to the caller, which decides what
                // counts as missing and what counts as an error.
                return r;
            });
        }

        void forget() throws IOException {
            OAuth.expire(context.home(), name);
        }

        /**
         * The reply body is cut to its first 300 characters for the message; a 2000-character
         * error page keeps only its first 300. A 401 or 403 becomes a Permanent error with a
         * relink hint, and anything else is handed to Http.failure with its status.
         */
        IOException failed(String action, HttpResponse<byte[]> reply) {
            String text = Http.utf8(reply.body());
            if (text.length() > 300) {
                text = text.substring(0, 300);
            }
            if (reply.statusCode() == 401 || reply.statusCode() == 403) {
                return new Http.Permanent(action + " on remote " + name + " was refused (HTTP "
                        + reply.statusCode() + "). Run /backup link " + name + " again. " + text);
            }
            return Http.failure(action + " on remote " + name, reply.statusCode(), text);
        }

        @Override
        public void put(String n, byte[] data) throws IOException {
            // Staging to a temporary file lets every drive share the path-based upload with a
            // known size.
            Remotes.putStaged(this, n, data);
        }

        @Override
        public InputStream get(String n) throws IOException {
            // Offset -1 asks download for the whole file, which is held in memory and then wrapped
            // as a stream.
            return new ByteArrayInputStream(download(n, -1, 0));
        }

        /** A span, or all of it when {@code offset} is negative. */
        @Override
        public byte[] read(String n, long offset, int length) throws IOException {
            // A zero length returns an empty array without any request, since there is nothing to
            // fetch.
            return length == 0 ? new byte[0] : download(n, offset, length);
        }

        /**
         * A negative offset means the whole body is returned. Otherwise length bytes starting at
         * offset are fetched with a Range header, and the reply is passed through Http.ranged.
         */
        abstract byte[] download(String n, long offset, int length) throws IOException;

        /**
         * It may throw IOException because request looks up a token while the request is being
         * built.
         */
        interface Build {
            HttpRequest build() throws IOException;
        }
    }

    // -----------------------------------------------------------------
    // Google Drive.
    // -----------------------------------------------------------------

    /**
     * The folder is addressed by name, so its id is looked up once per
     * process and made if it is missing. The listing pages at a thousand
     * files; the index built from it is kept and followed by every later edit.
     */
    static final class Drive extends Cloud {

        /**
         * Null until first looked up, and then kept for the life of the instance.
         */
        private String folderId;
        /**
         * Maps each name to the id of its latest-created file. It is null until index runs, and a
         * non-null value marks the index as loaded.
         */
        private Map<String, String> ids;
        /**
         * Sizes by name, kept in step with ids. A listed file without a size is counted as 0.
         */
        private Map<String, Long> sizes;
        /**
         * Older ids that share a name with the one in ids. They are deleted when that name is next
         * put or deleted.
         */
        private Map<String, List<String>> duplicates;

        Drive(String name, RemoteConfig cfg, String folder, Remotes.Context ctx) {
            super(name, "drive", cfg, folder, ctx);
        }

        @Override public String describe() {
            return "Google Drive folder " + folder;
        }

        private String base() {
            return BASES.get("drive");
        }

        /**
         * Escapes text for a single-quoted query literal. Backslashes are doubled first so that
         * the backslashes added before quotes are not doubled again; for example O'Brien becomes
         * O\'Brien.
         */
        private static String q(String s) {
            return s.replace("\\", "\\\\").replace("'", "\\'");
        }

        /**
         * Synchronized, so concurrent first callers cannot both find nothing and each make a
         * folder. The query names no parent, so a folder of that name anywhere in the drive
         * matches. Ordering by createdTime makes the oldest match win when several exist.
         */
        private synchronized String folderId() throws IOException {
            if (folderId != null) {
                return folderId;
            }
            String query = "name = '" + q(folder) + "' and mimeType = 'application/vnd.google-apps.folder'"
                    + " and trashed = false";
            HttpResponse<byte[]> reply = send("Finding the folder", () -> request(base()
                    + "/drive/v3/files?q=" + Http.encode(query, false)
                    + "&fields=" + Http.encode("files(id)", false) + "&spaces=drive&orderBy=createdTime")
                    .GET().build());
            if (reply.statusCode() != 200) {
                throw failed("Finding the folder", reply);
            }
            // Each entry goes through cast, so a non-object entry fails with an IOException
            // instead of a ClassCastException.
            List<?> found = (List<?>) Json.object(Http.utf8(reply.body())).get("files");
            if (found != null && !found.isEmpty()) {
                folderId = Json.string(cast(found.get(0)), "id");
                return folderId;
            }
            // Reached only when the search found no folder. The new id is cached just like a found
            // one.
            String body = Json.write(Map.of("name", folder, "mimeType", "application/vnd.google-apps.folder"));
            HttpResponse<byte[]> made = send("Making the folder", () -> request(base()
                    + "/drive/v3/files?fields=id").header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build());
            if (made.statusCode() != 200) {
                throw failed("Making the folder", made);
            }
            folderId = Json.string(Json.object(Http.utf8(made.body())), "id");
            return folderId;
        }

        /**
         * Results are gathered into local maps and published only after the last page. If a page
         * fails, ids stays null and the next call starts the walk again instead of using a partial
         * index.
         */
        private synchronized void index() throws IOException {
            if (ids != null) {
                return;
            }
            Map<String, String> walked = new HashMap<>();
            Map<String, Long> sized = new HashMap<>();
            Map<String, List<String>> dups = new HashMap<>();
            String folderId = folderId();
            // A null token means the first page. The loop follows nextPageToken until the reply
            // leaves it out, with up to 1000 files per page.
            String token = null;
            do {
                String query = "'" + folderId + "' in parents and trashed = false";
                String url = base() + "/drive/v3/files?q=" + Http.encode(query, false) + "&pageSize=1000"
                        + "&orderBy=createdTime&fields=" + Http.encode("nextPageToken,files(id,name,size)", false)
                        + (token == null ? "" : "&pageToken=" + Http.encode(token, false));
                HttpResponse<byte[]> reply = send("Listing", () -> request(url).GET().build());
                if (reply.statusCode() != 200) {
                    throw failed("Listing", reply);
                }
                Map<?, ?> json = Json.object(Http.utf8(reply.body()));
                if (json.get("files") instanceof List<?> files) {
                    for (Object o : files) {
                        Map<?, ?> f = cast(o);
                        // Pages come in createdTime order, so a later file with the same name
                        // replaces the earlier id, which moves to dups. Listing X and then Y under
                        // the name "a" leaves ids a→Y and duplicates a→[X].
                        String previous = walked.put(Json.string(f, "name"), Json.string(f, "id"));
                        if (previous != null) {
                            dups.computeIfAbsent(Json.string(f, "name"), x -> new ArrayList<>()).add(previous);
                        }
                        String size = Json.string(f, "size");
                        // The size is taken from the same entry whose id ended up in walked, so
                        // both maps describe the newest copy.
                        sized.put(Json.string(f, "name"), size == null ? 0L : Long.parseLong(size));
                    }
                }
                token = Json.string(json, "nextPageToken");
            } while (token != null);
            ids = walked;
            sizes = sized;
            duplicates = dups;
        }

        /**
         * Each put creates a new file instead of overwriting one. The index is loaded first so
         * that older copies under the same name can be found and removed once the new upload is
         * confirmed.
         */
        @Override
        public synchronized void put(String n, Path file) throws IOException {
            Backend.checkName(n);
            index();
            String body = Json.write(Map.of("name", n, "parents", List.of(folderId())));
            // The first POST sends only the metadata, with the folder as parent. The session URL
            // comes back in the Location header.
            HttpResponse<byte[]> session = send("Starting the upload of " + n, () -> request(base()
                    + "/upload/drive/v3/files?uploadType=resumable&fields=id,size")
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .header("X-Upload-Content-Type", "application/octet-stream")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build());
            String location = session.headers().firstValue("Location").orElse(null);
            if (session.statusCode() != 200 || location == null) {
                throw failed("Starting the upload of " + n, session);
            }
            long size = Files.size(file);
            // The whole file goes in one PUT to the session URL. Going through send means the
            // request is rebuilt with a fresh file body on a retry.
            HttpResponse<byte[]> uploaded = send("Uploading " + n,
                    () -> request(location).timeout(Http.uploadTimeout(size, throttle))
                            .PUT(Http.file(file, throttle)).build());
            if (uploaded.statusCode() != 200 && uploaded.statusCode() != 201) {
                throw failed("Uploading " + n, uploaded);
            }
            Map<?, ?> confirmed = Json.object(Http.utf8(uploaded.body()));
            String id = Json.string(confirmed, "id");
            // A reply without a size gives -1, which skips the size check.
            long stored = Long.parseLong(Json.string(confirmed, "size") == null ? "-1" : Json.string(confirmed, "size"));
            // On a mismatch the new copy is deleted and the index is left unchanged, so the name
            // still points at the previous upload.
            if (stored >= 0 && stored != size) {
                deleteId(id);
                throw new IOException("remote " + name + " holds " + stored + " bytes of " + n
                        + " after uploading " + size + "; it will be sent again next time.");
            }
            // The index switches to the new id before any older copy is deleted. The recorded
            // duplicates for the name are taken out of the map and deleted too.
            String previous = ids.put(n, id);
            sizes.put(n, size);
            List<String> copies = new ArrayList<>(duplicates.getOrDefault(n, List.of()));
            duplicates.remove(n);
            // This guard stops the just-uploaded file from being deleted when the same id comes
            // back.
            if (previous != null && !previous.equals(id)) {
                copies.add(previous);
            }
            for (String extra : copies) {
                deleteId(extra);
            }
        }

        /**
         * The id comes from the index, so an unknown name throws NoSuchFileException without any
         * request. A 404 from the server is reported the same way.
         */
        @Override
        synchronized byte[] download(String n, long offset, int length) throws IOException {
            index();
            String id = ids.get(Backend.checkName(n));
            if (id == null) {
                throw new NoSuchFileException(n);
            }
            HttpResponse<byte[]> reply = send("Downloading " + n, () -> {
                HttpRequest.Builder builder = request(base() + "/drive/v3/files/" + id + "?alt=media").GET();
                if (offset >= 0) {
                    builder.header("Range", Http.range(offset, length));
                }
                return builder.build();
            });
            if (reply.statusCode() == 404) {
                throw new NoSuchFileException(n);
            }
            // A 206 is accepted because ranged reads ask for a partial response.
            if (reply.statusCode() != 200 && reply.statusCode() != 206) {
                throw failed("Downloading " + n, reply);
            }
            return offset < 0 ? reply.body() : Http.ranged(reply, n, offset, length);
        }

        /**
         * Served from the index, so only the first call costs requests. Names are matched by plain
         * prefix, an empty prefix returns every file, and the order follows the HashMap.
         */
        @Override public synchronized List<FileInfo> list(String prefix) throws IOException {
            index();
            List<FileInfo> out = new ArrayList<>();
            for (Map.Entry<String, String> e : ids.entrySet()) {
                if (e.getKey().startsWith(prefix)) {
                    out.add(new FileInfo(e.getKey(), sizes.getOrDefault(e.getKey(), 0L)));
                }
            }
            return out;
        }

        /**
         * The name leaves the maps before the requests go out. Its current id and all of its
         * recorded duplicates are then deleted, and an unknown name sends nothing.
         */
        @Override
        public synchronized void delete(String n) throws IOException {
            index();
            String id = ids.remove(Backend.checkName(n));
            sizes.remove(n);
            List<String> copies = new ArrayList<>(duplicates.getOrDefault(n, List.of()));
            duplicates.remove(n);
            if (id != null) {
                copies.add(id);
            }
            for (String one : copies) {
                deleteId(one);
            }
        }

        /**
         * A 404 counts as done, so deleting a file that is already gone succeeds.
         */
        private void deleteId(String id) throws IOException {
            HttpResponse<byte[]> reply = send("Deleting",
                    () -> request(base() + "/drive/v3/files/" + id).DELETE().build());
            if (reply.statusCode() != 204 && reply.statusCode() != 200 && reply.statusCode() != 404) {
                throw failed("Deleting", reply);
            }
        }
    }

    // -----------------------------------------------------------------
    // OneDrive.
    // -----------------------------------------------------------------

    /**
     * Folders are a path scheme rather than a call, so the drive has nothing to
     * pre-create: the first upload makes them, and their listing before one
     * exists is an empty list.
     */
    static final class OneDrive extends Cloud {

        /** Below this a file goes up in one request; from it on, through an upload session. */
        static final long SIMPLE_UPLOAD = 4 * 1024 * 1024;

        OneDrive(String name, RemoteConfig cfg, String folder, Remotes.Context ctx) {
            super(name, "onedrive", cfg, folder, ctx);
        }

        @Override public String describe() {
            return "OneDrive app folder " + folder;
        }

        /**
         * Builds a path-addressed item URL under the app root. The folder and the name are joined
         * before encoding, and the trailing colon closes the path so that "/content" or nothing
         * can follow it; folder xbackup with name a/b addresses xbackup/a/b.
         */
        private String item(String name) {
            return BASES.get("onedrive") + "/me/drive/special/approot:/"
                    + Http.encode(folder + "/" + name, true) + ":";
        }

        /**
         * No index is kept here; every call addresses the file by its path.
         */
        @Override
        public void put(String n, Path file) throws IOException {
            Backend.checkName(n);
            long size = Files.size(file);
            // Files under 4 MiB (4,194,304 bytes) go up in one PUT that replaces any existing
            // item. A file of 4,194,303 bytes takes this path, while one of exactly 4,194,304
            // bytes opens an upload session.
            if (size < SIMPLE_UPLOAD) {
                HttpResponse<byte[]> reply = send("Uploading " + n,
                        () -> request(item(n) + "/content?@microsoft.graph.conflictBehavior=replace")
                                .header("Content-Type", "application/octet-stream")
                                .timeout(Http.uploadTimeout(size, throttle))
                                .PUT(Http.file(file, throttle)).build());
                if (reply.statusCode() != 200 && reply.statusCode() != 201) {
                    throw failed("Uploading " + n, reply);
                }
                checkSize(name, n, Json.number(Json.object(Http.utf8(reply.body())), "size", -1L), size);
                return;
            }
            // The session is asked to replace an existing item of the same name.
            String body = "{\"item\":{\"@microsoft.graph.conflictBehavior\":\"replace\"}}";
            HttpResponse<byte[]> session = send("Starting the upload of " + n,
                    () -> request(item(n) + "/createUploadSession")
                            .header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofString(body)).build());
            if (session.statusCode() != 200) {
                throw failed("Starting the upload of " + n, session);
            }
            String url = Json.string(Json.object(Http.utf8(session.body())), "uploadUrl");
            // The session URL is used without send or request, so this PUT carries no
            // Authorization header and gets no 401 resend. One Content-Range covers the whole
            // file: 5,000,000 bytes give "bytes 0-4999999/5000000".
            HttpResponse<byte[]> reply = Http.retry(() -> Http.send(
                    HttpRequest.newBuilder(URI.create(url)).timeout(Http.uploadTimeout(size, throttle))
                            .header("Content-Range", "bytes 0-" + (size - 1) + "/" + size)
                            .PUT(Http.file(file, throttle)).build()));
            if (reply.statusCode() != 200 && reply.statusCode() != 201) {
                throw failed("Uploading " + n, reply);
            }
            checkSize(name, n, Json.number(Json.object(Http.utf8(reply.body())), "size", -1L), size);
        }

        /**
         * The path is checked inside the builder, so a bad name fails before any request is sent.
         */
        @Override
        byte[] download(String n, long offset, int length) throws IOException {
            HttpResponse<byte[]> reply = send("Downloading " + n, () -> {
                HttpRequest.Builder builder = request(item(Backend.checkName(n)) + "/content").GET();
                if (offset >= 0) {
                    builder.header("Range", Http.range(offset, length));
                }
                return builder.build();
            });
            if (reply.statusCode() == 404) {
                throw new NoSuchFileException(n);
            }
            if (reply.statusCode() != 200 && reply.statusCode() != 206) {
                throw failed("Downloading " + n, reply);
            }
            return offset < 0 ? reply.body() : Http.ranged(reply, n, offset, length);
        }

        /**
         * Walks folders breadth-first, starting at the directory part of the prefix. Every
         * subfolder below that point is queued, and only files are filtered by prefix; prefix
         * "db/chunks/ab" starts at "db/chunks". A 404 on any folder, including the root before a
         * first upload, contributes nothing.
         */
        @Override public List<FileInfo> list(String prefix) throws IOException {
            List<FileInfo> out = new ArrayList<>();
            int cut = prefix.lastIndexOf('/');
            Deque<String> pending = new ArrayDeque<>();
            pending.add(cut < 0 ? "" : prefix.substring(0, cut));
            while (!pending.isEmpty()) {
                String at = pending.poll();
                String path = at.isEmpty() ? folder : folder + "/" + at;
                String url = BASES.get("onedrive") + "/me/drive/special/approot:/" + Http.encode(path, true)
                        + ":/children?$select=name,size,folder&$top=1000";
                while (url != null) {
                    // The lambda needs an effectively final copy of the URL for each page.
                    String next = url;
                    HttpResponse<byte[]> reply = send("Listing", () -> request(next).GET().build());
                    if (reply.statusCode() == 404) {
                        break;
                    }
                    if (reply.statusCode() != 200) {
                        throw failed("Listing", reply);
                    }
                    Map<?, ?> json = Json.object(Http.utf8(reply.body()));
                    if (json.get("value") instanceof List<?> values) {
                        for (Object o : values) {
                            Map<?, ?> child = cast(o);
                            String childName = Json.string(child, "name");
                            String childPath = at.isEmpty() ? childName : at + "/" + childName;
                            if (child.containsKey("folder")) {
                                pending.add(childPath);
                            } else if (childPath.startsWith(prefix)) {
                                out.add(new FileInfo(childPath, Json.number(child, "size", 0L)));
                            }
                        }
                    }
                    // The next link is a full URL, and the inner loop ends when the reply leaves
                    // it out.
                    url = Json.string(json, "@odata.nextLink");
                }
            }
            return out;
        }

        /**
         * A 404 counts as deleted, so removing an absent file succeeds.
         */
        @Override
        public void delete(String n) throws IOException {
            HttpResponse<byte[]> reply = send("Deleting " + n,
                    () -> request(item(Backend.checkName(n))).DELETE().build());
            if (reply.statusCode() != 204 && reply.statusCode() != 200 && reply.statusCode() != 404) {
                throw failed("Deleting " + n, reply);
            }
        }
    }

    // -----------------------------------------------------------------
    // Dropbox.
    // -----------------------------------------------------------------

    static final class Dropbox extends Cloud {

        Dropbox(String name, RemoteConfig cfg, String folder, Remotes.Context ctx) {
            super(name, "dropbox", cfg, folder, ctx);
        }

        @Override public String describe() {
            return "Dropbox app folder " + folder;
        }

        /**
         * With folder xbackup and name idx/1, this gives "/xbackup/idx/1".
         */
        private String path(String name) {
            return "/" + folder + "/" + name;
        }

        /**
         * Upload and download take their arguments as JSON in the Dropbox-API-Arg header instead
         * of in the body.
         */
        private static String arg(Map<String, ?> json) {
            return Json.write(json);
        }

        @Override
        public void put(String n, Path file) throws IOException {
            Backend.checkName(n);
            long size = Files.size(file);
            // A LinkedHashMap keeps the header's keys in insertion order. Overwrite mode with
            // autorename off writes to the exact path even when a file is already there.
            Map<String, Object> to = new LinkedHashMap<>();
            to.put("path", path(n));
            to.put("mode", "overwrite");
            to.put("autorename", false);
            to.put("mute", true);
            // Every size goes up in this single request; no session path is used.
            HttpResponse<byte[]> reply = send("Uploading " + n,
                    () -> request(BASES.get("dropbox-content") + "/2/files/upload")
                            .header("Dropbox-API-Arg", arg(to))
                            .header("Content-Type", "application/octet-stream")
                            .timeout(Http.uploadTimeout(size, throttle))
                            .POST(Http.file(file, throttle)).build());
            if (reply.statusCode() != 200) {
                throw failed("Uploading " + n, reply);
            }
            checkSize(name, n, Json.number(Json.object(Http.utf8(reply.body())), "size", -1L), size);
        }

        @Override
        byte[] download(String n, long offset, int length) throws IOException {
            HttpResponse<byte[]> reply = send("Downloading " + n, () -> {
                // The arguments travel in the header and the POST has no body. A span adds a Range
                // header.
                HttpRequest.Builder builder = request(BASES.get("dropbox-content") + "/2/files/download")
                        .header("Dropbox-API-Arg", arg(Map.of("path", path(Backend.checkName(n)))))
                        .POST(HttpRequest.BodyPublishers.noBody());
                if (offset >= 0) {
                    builder.header("Range", Http.range(offset, length));
                }
                return builder.build();
            });
            // A missing path comes back as 409 with not_found in the body and is reported as
            // NoSuchFileException. Any other 409 falls through to failed.
            if (reply.statusCode() == 409 && Http.utf8(reply.body()).contains("not_found")) {
                throw new NoSuchFileException(n);
            }
            if (reply.statusCode() != 200 && reply.statusCode() != 206) {
                throw failed("Downloading " + n, reply);
            }
            return offset < 0 ? reply.body() : Http.ranged(reply, n, offset, length);
        }

        /**
         * Lists the whole folder recursively, up to 2000 entries per page, and filters by prefix
         * on this side. A not_found at any page returns what has been gathered, which is an empty
         * list when the folder does not exist yet.
         */
        @Override public List<FileInfo> list(String prefix) throws IOException {
            List<FileInfo> out = new ArrayList<>();
            String root = "/" + folder;
            Map<String, Object> first = new LinkedHashMap<>();
            first.put("path", root);
            first.put("recursive", true);
            first.put("limit", 2000);
            String url = BASES.get("dropbox-api") + "/2/files/list_folder";
            String body = Json.write(first);
            while (true) {
                String next = url;
                String payload = body;
                HttpResponse<byte[]> reply = send("Listing", () -> request(next)
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(payload)).build());
                if (reply.statusCode() == 409 && Http.utf8(reply.body()).contains("not_found")) {
                    return out;
                }
                if (reply.statusCode() != 200) {
                    throw failed("Listing", reply);
                }
                Map<?, ?> json = Json.object(Http.utf8(reply.body()));
                if (json.get("entries") instanceof List<?> entries) {
                    for (Object o : entries) {
                        Map<?, ?> e = cast(o);
                        if (!"file".equals(Json.string(e, ".tag"))) {
                            continue;
                        }
                        String at = Json.string(e, "path_display");
                        // Skips the root entry and any path too short to hold a name under it.
                        if (at == null || at.length() <= root.length() + 1) {
                            continue;
                        }
                        // Strips "/folder/" from the displayed path; with root "/xbackup", the
                        // path "/xbackup/a/b" gives "a/b".
                        String relative = at.substring(root.length() + 1);
                        if (relative.startsWith(prefix)) {
                            out.add(new FileInfo(relative, Json.number(e, "size", 0L)));
                        }
                    }
                }
                // The loop goes on only when has_more is exactly Boolean true, and a missing value
                // ends it.
                if (!Boolean.TRUE.equals(json.get("has_more"))) {
                    return out;
                }
                // Later pages use the continue endpoint with only the cursor from the previous
                // reply.
                url = BASES.get("dropbox-api") + "/2/files/list_folder/continue";
                body = Json.write(Map.of("cursor", Json.string(json, "cursor")));
            }
        }

        @Override
        public void delete(String n) throws IOException {
            String body = Json.write(Map.of("path", path(Backend.checkName(n))));
            HttpResponse<byte[]> reply = send("Deleting " + n, () -> request(BASES.get("dropbox-api")
                    + "/2/files/delete_v2").header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build());
            // Deleting a path that is not there returns quietly.
            if (reply.statusCode() == 409 && Http.utf8(reply.body()).contains("not_found")) {
                return;
            }
            if (reply.statusCode() != 200) {
                throw failed("Deleting " + n, reply);
            }
        }
    }

    /**
     * Turns a JSON value into a map, failing with an IOException for anything that is not an
     * object, such as a string or null inside a list. The cast is unchecked, so the keys are not
     * verified to be strings.
     */
    static Map<String, Object> cast(Object value) throws IOException {
        if (!(value instanceof Map<?, ?> map)) {
            throw new IOException("unexpected reply from the drive");
        }
        return (Map<String, Object>) map;
    }
}
