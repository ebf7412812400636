/*
 * Stand-in for services that can't be had here: Google Drive (the v3 files API), OneDrive
 * (Microsoft Graph, the app folder), Dropbox (the v2 files API), their sign-in (Google's and
 * Microsoft's device codes, Dropbox's authorization code with PKCE, refresh tokens), and the
 * two requests of the update check (Modrinth's version list, GitHub's release list).
 *
 * One HTTP server on loopback answers the requests xBackup sends, under the paths the real
 * services use, and stores the files for real under its folder (drive/, onedrive/, dropbox/).
 * Sign-in: every device code is granted at the second poll (the first says it is pending), the
 * Dropbox authorize page shows a code at once; access tokens last an hour and are refused once
 * expired (expireTokens() expires them all at once, revokeTokens() the refresh tokens too).
 * Listings page at two entries, so paging is always used. The update sites offer the version given
 * with -Dstandin.version (on GitHub instead of Modrinth with -Dstandin.github=true, tagged
 * <standin.project, default xbackup>-v<version>), or none; offer() changes it.
 *
 * By hand: java -cp stubs/target/server.jar standin.CloudStandIn [port] [folder]
 * prints the system properties that point xBackup at it.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * One instance owns the HTTP server, its thread pool and every map below. Handlers run on the
 * pool's threads at the same time, which is why the maps are concurrent and the offered version is
 * volatile; close() stops both the server and the pool.
 */
public final class CloudStandIn implements AutoCloseable {

    /**
     * Caps every listing page whatever size the client asks for. Drive's pageSize, OneDrive's $top
     * and Dropbox's limit are each reduced to it, so pageSize=100 over five files still answers
     * two.
     */
    private static final int PAGE = 2;
    /**
     * In seconds: sent as is in expires_in, and multiplied by 1000 for the millisecond expiry that
     * authorized() compares.
     */
    private static final long LIFETIME = 3600;
    private static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
    /**
     * The prefix route() strips before calling oneDrive(), which then gets "/<path>:<action>".
     */
    private static final String ONEDRIVE = "/v1.0/me/drive/special/approot:";

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final Path folder;
    private final String url;
    /** Access token to its expiry (millis), refresh token to its client. */
    private final Map<String, Long> access = new ConcurrentHashMap<>();
    private final Map<String, String> refresh = new ConcurrentHashMap<>();
    /** Device code to its client; those polled once are in polled. Dropbox code to client and challenge. */
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final Set<String> polled = ConcurrentHashMap.newKeySet();
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    /** Upload sessions: Drive's to {name, parent}, OneDrive's to the file. Dropbox cursors to what is left. */
    private final Map<String, String[]> driveUploads = new ConcurrentHashMap<>();
    private final Map<String, Path> oneDriveUploads = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, Object>>> cursors = new ConcurrentHashMap<>();
    /**
     * Creation counter for Drive files, starting at the clock in microseconds. Each new file takes
     * the next value, so driveList() can sort by creation order even for files made within the
     * same millisecond.
     */
    private final AtomicLong created = new AtomicLong(System.currentTimeMillis() * 1000);
    /**
     * Both fields are first read from system properties and may later be changed by offer() on
     * another thread while handler threads read them.
     */
    private volatile String version = System.getProperty("standin.version");
    private volatile boolean onGitHub = Boolean.getBoolean("standin.github");

    /**
     * The three store folders are created before the server starts, so the first request already
     * finds them.
     */
    private CloudStandIn(int port, Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        for (String part : List.of("drive", "onedrive", "dropbox")) {
            Files.createDirectories(this.folder.resolve(part));
        }
        // Binds to the loopback address only; a backlog of 0 leaves the queue length to the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(threads);
        server.start();
        // Uses the port actually bound, so a port of 0 yields the free port the system picked.
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts it on loopback (port 0 picks a free one), storing under {@code folder}. */
    public static CloudStandIn start(int port, Path folder) throws IOException {
        return new CloudStandIn(port, folder);
    }

    public static void main(String[] args) throws IOException {
        // The port defaults to 8080 and the folder to "cloud", relative to the working directory.
        CloudStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Path.of(args.length > 1 ? args[1] : "cloud"));
        System.out.println("Cloud stand-in on " + standIn.url + ", files in " + standIn.folder
                + ". Start xBackup with:");
        StringBuilder flags = new StringBuilder();
        // Each entry becomes " -Dkey=value" in the order properties() gives, and strip() drops the
        // leading space.
        standIn.properties().forEach((key, value) -> flags.append(" -D").append(key).append('=').append(value));
        System.out.println(flags.toString().strip());
    }

    public String url() {
        return url;
    }

    /** The system properties that point xBackup's addresses here. */
    public Map<String, String> properties() {
        // Insertion order is kept so main() prints the flags in a fixed order. Every base is the
        // bare server address, because route() matches the services' own full paths.
        Map<String, String> all = new LinkedHashMap<>();
        for (String key : List.of("drive", "dropbox-api", "dropbox-content", "google-sign-in",
                "microsoft-sign-in", "dropbox-sign-in")) {
            all.put("xbackup.base." + key, url);
        }
        // route() matches ONEDRIVE, which begins with "/v1.0", so the OneDrive base carries that
        // segment itself.
        all.put("xbackup.base.onedrive", url + "/v1.0");
        all.put("xena.base.modrinth", url);
        all.put("xena.base.github", url);
        return all;
    }

    /** The newest version the update sites offer (null: none), and on which of them. */
    public void offer(String version, boolean onGitHub) {
        // Applies from the next update-check request. A null version makes both sites report that
        // nothing is offered.
        this.version = version;
        this.onGitHub = onGitHub;
    }

    /** Every access token handed out so far is refused from now on. */
    public void expireTokens() {
        // With the map empty, authorized() finds no expiry for any token, which it treats like an
        // expired one. The next API call gets 401, while refresh tokens still work through
        // grant().
        access.clear();
    }

    /** Every token handed out so far is refused from now on, refresh tokens too. */
    public void revokeTokens() {
        // Clearing refresh as well makes every refresh_token grant fail with invalid_grant, so the
        // client has to sign in again.
        access.clear();
        refresh.clear();
    }

    @Override
    public void close() {
        // stop(0) does not wait for exchanges in progress, and shutdownNow() interrupts the pool's
        // threads.
        server.stop(0);
        threads.shutdownNow();
    }

    private void handle(HttpExchange x) throws IOException {
        // The exchange is closed after every request, whatever branch answered it.
        try (x) {
            try {
                route(x);
            } catch (RuntimeException broken) {
                // Any RuntimeException becomes a 400 with its text. This covers, for example, an
                // IllegalArgumentException from inside(), a NumberFormatException from a bad page
                // token, or a missing JSON field. IOExceptions still propagate to the server.
                json(x, 400, Map.of("error", String.valueOf(broken)));
            }
        }
    }

    /**
     * The order matters: sign-in, authorize, the update check and OneDrive session uploads are
     * matched before the authorized() check, so they need no bearer token. Every later branch
     * needs one. For session uploads, the session id in the path is the only credential.
     */
    private void route(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Map<String, String> query = form(x.getRequestURI().getRawQuery());
        String method = x.getRequestMethod();
        if (method.equals("POST") && (path.equals("/device/code") || path.equals("/common/oauth2/v2.0/devicecode"))) {
            // Both device-code endpoints share one handler. Only the verification page differs:
            // "/device" for the first path, "/devicelogin" for the Microsoft one.
            deviceCode(x, path.startsWith("/device") ? "/device" : "/devicelogin");
        } else if (method.equals("POST") && (path.equals("/token") || path.endsWith("/oauth2/v2.0/token")
                || path.equals("/oauth2/token"))) {
            // Token endpoints of all three services share one handler. The endsWith match accepts
            // any tenant segment before "/oauth2/v2.0/token".
            token(x, form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } else if (path.equals("/oauth2/authorize")) {
            authorize(x, query);
        } else if (path.matches("/v2/project/[^/]+/version")) {
            // Modrinth answers 404 when nothing is offered or the offer is on GitHub, and
            // otherwise a one-element list. A hyphen marks a beta: "2.1.0-rc1" is beta, "2.1.0" is
            // a release.
            json(x, version == null || onGitHub ? 404 : 200, version == null || onGitHub
                    ? Map.of("error", "not_found")
                    : List.of(Map.of("version_number", version, "version_type", version.contains("-") ? "beta" : "release")));
        } else if (path.matches("/repos/[^/]+/[^/]+/releases")) {
            // GitHub always answers 200, with an empty list when nothing is offered there. With
            // version 2.1.0 and no standin.project property, the tag is "xbackup-v2.1.0", and
            // prerelease is set only when the version contains a hyphen.
            json(x, 200, version == null || !onGitHub ? List.of() : List.of(Map.of("tag_name",
                    System.getProperty("standin.project", "xbackup") + "-v" + version,
                    "draft", false, "prerelease", version.contains("-"))));
        } else if (path.startsWith("/upload/onedrive/")) {
            oneDriveSession(x, path.substring("/upload/onedrive/".length()));
        } else if (!authorized(x)) {
            // The same Graph-style 401 body is sent for all three services once a token is
            // missing, unknown or expired.
            json(x, 401, Map.of("error", Map.of("code", "InvalidAuthenticationToken", "message", "token expired")));
        } else if (path.startsWith("/drive/v3/files") || path.startsWith("/upload/drive/v3/files")) {
            drive(x, method, path, query);
        } else if (path.startsWith(ONEDRIVE)) {
            oneDrive(x, method, path.substring(ONEDRIVE.length()), query);
        } else if (path.startsWith("/2/files/")) {
            // The call name keeps any inner slash, so "/2/files/list_folder/continue" gives
            // "list_folder/continue".
            dropbox(x, path.substring("/2/files/".length()));
        } else {
            json(x, 404, Map.of("error", "no such request: " + method + " " + path));
        }
    }

    // ---------------------------------------------------------------- sign-in

    private void deviceCode(HttpExchange x, String page) throws IOException {
        // The client_id is remembered with the device code, so only the same client can redeem it
        // in token().
        Map<String, String> form = form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String device = token();
        devices.put(device, form.getOrDefault("client_id", ""));
        // The user code is the first eight hex characters upper-cased, so a device code starting
        // "3fa9c2d1" shows "3FA9C2D1".
        String user = device.substring(0, 8).toUpperCase();
        // expires_in and interval are only reported; nothing here times a device code out.
        json(x, 200, Map.of("device_code", device, "user_code", user, "verification_url", url + page,
                "verification_uri", url + page, "expires_in", 900, "interval", 1));
    }

    /** Shows the code at once, as Dropbox does once the user allows the app. */
    private void authorize(HttpExchange x, Map<String, String> query) throws IOException {
        // Only S256 challenges are accepted; a plain or missing challenge gets invalid_request.
        if (!"S256".equals(query.get("code_challenge_method")) || query.get("code_challenge") == null) {
            json(x, 400, Map.of("error", "invalid_request"));
            return;
        }
        String code = token();
        // Stores the client and challenge under the code, which token() later checks against the
        // verifier. The code is sent as plain text rather than through a redirect.
        codes.put(code, new String[] {query.getOrDefault("client_id", ""), query.get("code_challenge")});
        send(x, 200, "text/plain", code.getBytes(StandardCharsets.UTF_8));
    }

    private void token(HttpExchange x, Map<String, String> form) throws IOException {
        // Every grant type compares this client_id with the one stored when the code or token was
        // issued.
        String client = form.getOrDefault("client_id", "");
        switch (form.getOrDefault("grant_type", "")) {
            case "urn:ietf:params:oauth:grant-type:device_code" -> {
                String device = form.getOrDefault("device_code", "");
                // An unknown device code, or one issued to another client, is refused. That
                // includes a code already redeemed, since redeeming removes it from devices.
                if (!client.equals(devices.get(device))) {
                    json(x, 400, Map.of("error", "expired_token"));
                } else if (polled.add(device)) {
                    json(x, 400, Map.of("error", "authorization_pending"));
                } else {
                    devices.remove(device);
                    grant(x, client, null);
                }
            }
            case "authorization_code" -> {
                // Removing the code before checking it makes every code single-use, even when the
                // check fails.
                String[] code = codes.remove(form.getOrDefault("code", ""));
                if (code == null || !code[0].equals(client)
                        || !code[1].equals(base64(sha256(form.getOrDefault("code_verifier", ""))))) {
                    json(x, 400, Map.of("error", "invalid_grant", "error_description", "code doesn't exist or has expired"));
                } else {
                    grant(x, client, null);
                }
            }
            case "refresh_token" -> {
                String old = form.getOrDefault("refresh_token", "");
                // A refresh token is honoured only for the client it was issued to, and not after
                // revokeTokens().
                if (!client.equals(refresh.get(old))) {
                    json(x, 400, Map.of("error", "invalid_grant", "error_description", "refresh token revoked"));
                } else {
                    // The old refresh token is passed on, so grant() reuses it rather than issuing
                    // a new one.
                    grant(x, client, old);
                }
            }
            default -> json(x, 400, Map.of("error", "unsupported_grant_type"));
        }
    }

    /**
     * Issues a new access token valid for LIFETIME from now. It reuses the refresh token given or
     * makes a new one when given null, and maps that refresh token to the client.
     */
    private void grant(HttpExchange x, String client, String refreshToken) throws IOException {
        String token = token();
        access.put(token, System.currentTimeMillis() + LIFETIME * 1000);
        String renewed = refreshToken == null ? token() : refreshToken;
        refresh.put(renewed, client);
        json(x, 200, Map.of("access_token", token, "token_type", "bearer", "expires_in", LIFETIME,
                "refresh_token", renewed));
    }

    private boolean authorized(HttpExchange x) {
        String header = x.getRequestHeaders().getFirst("Authorization");
        // "Bearer " is seven characters and must match exactly. A missing header, another scheme,
        // an unknown token or a past expiry all give false.
        Long expires = header == null || !header.startsWith("Bearer ") ? null : access.get(header.substring(7));
        return expires != null && expires > System.currentTimeMillis();
    }

    // ---------------------------------------------------------------- Google Drive

    /** Each file is drive/<id> with its name, parent and kind in drive/<id>.json. */
    private void drive(HttpExchange x, String method, String path, Map<String, String> query) throws IOException {
        // Each file is stored as drive/<id>, with its name, parent, kind and creation number in
        // drive/<id>.json.
        Path store = folder.resolve("drive");
        String id = path.startsWith("/drive/v3/files/") ? path.substring("/drive/v3/files/".length()) : null;
        // Ids made by newDriveFile() are hex only, so any other id is answered 404 before it is
        // ever resolved against the store.
        if (id != null && !id.matches("[0-9a-f]+")) {
            json(x, 404, Map.of("error", "notFound"));
        } else if (id != null && !Files.exists(store.resolve(id + ".json"))) {
            json(x, 404, Map.of("error", Map.of("code", 404, "message", "File not found: " + id)));
        } else if (id != null && method.equals("DELETE")) {
            // Folders have only their .json, hence deleteIfExists for the content. The children of
            // a folder are left in place.
            Files.deleteIfExists(store.resolve(id));
            Files.delete(store.resolve(id + ".json"));
            send(x, 204, null, null);
        } else if (id != null && method.equals("GET") && "media".equals(query.get("alt"))) {
            content(x, store.resolve(id));
        } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
            driveList(x, store, query);
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            JsonObject meta = body(x);
            json(x, 200, Map.of("id", newDriveFile(store, meta.get("name").getAsString(), parent(meta),
                    meta.has("mimeType") && FOLDER_TYPE.equals(meta.get("mimeType").getAsString()))));
        } else if (method.equals("POST") && "resumable".equals(query.get("uploadType"))) {
            JsonObject meta = body(x);
            String session = token();
            // The session remembers the name and parent until the PUT brings the content. The
            // Location header is the address the client must PUT to.
            driveUploads.put(session, new String[] {meta.get("name").getAsString(), parent(meta)});
            x.getResponseHeaders().set("Location", url + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + session);
            send(x, 200, null, null);
        } else if (method.equals("PUT") && driveUploads.containsKey(query.getOrDefault("upload_id", ""))) {
            // Removing the session makes it single-use.
            String[] meta = driveUploads.remove(query.get("upload_id"));
            // The body is taken in full before the file gets an id. A failed copy therefore leaves
            // only a .part file, which driveList() skips because it reads .json files only.
            Path part = Files.createTempFile(store, "upload", ".part");
            try (InputStream in = x.getRequestBody()) {
                Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
            }
            String made = newDriveFile(store, meta[0], meta[1], false);
            Files.move(part, store.resolve(made));
            // The size is sent as a string, as in listings.
            json(x, 200, Map.of("id", made, "size", Long.toString(Files.size(store.resolve(made)))));
        } else {
            json(x, 404, Map.of("error", "no such request: " + method + " " + path));
        }
    }

    private static String parent(JsonObject meta) {
        // Only the first parent counts; with no parents the file goes under "root".
        return meta.has("parents") ? meta.getAsJsonArray("parents").get(0).getAsString() : "root";
    }

    private String newDriveFile(Path store, String name, String parent, boolean isFolder) throws IOException {
        // The id is the first 16 hex characters of a fresh token.
        String id = token().substring(0, 16);
        Files.writeString(store.resolve(id + ".json"), gson.toJson(Map.of("id", id, "name", name,
                "parent", parent, "folder", isFolder, "created", created.incrementAndGet())));
        return id;
    }

    /** Understands the queries xBackup sends: by name (and folder type), or by parent. */
    private void driveList(HttpExchange x, Path store, Map<String, String> query) throws IOException {
        String q = query.getOrDefault("q", "");
        Matcher name = Pattern.compile("name = '((?:\\\\.|[^'\\\\])*)'").matcher(q);
        // Undoes backslash escapes, so name = 'it\'s' looks for it's. Clauses other than name,
        // parent and folder type are ignored.
        String wanted = name.find() ? name.group(1).replaceAll("\\\\(.)", "$1") : null;
        // A quoted value counts only when it is directly followed by " in parents". For "name =
        // 'b' and 'root' in parents", the name value is passed over and within becomes "root".
        Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(q);
        String within = parent.find() ? parent.group(1) : null;
        boolean folders = q.contains("mimeType = '" + FOLDER_TYPE + "'");
        List<JsonObject> found = new ArrayList<>();
        try (Stream<Path> files = Files.list(store)) {
            for (Path meta : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                JsonObject file = gson.fromJson(Files.readString(meta), JsonObject.class);
                if ((wanted == null || wanted.equals(file.get("name").getAsString()))
                        && (within == null || within.equals(file.get("parent").getAsString()))
                        && (!folders || file.get("folder").getAsBoolean())) {
                    found.add(file);
                }
            }
        }
        // Sorting by creation number keeps page boundaries stable across requests.
        found.sort(Comparator.comparingLong(f -> f.get("created").getAsLong()));
        // The page token is an index into the sorted matches. With five matches: token 0 gives two
        // and "2", token 2 gives two and "4", and token 4 gives one and no nextPageToken.
        int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        int to = Math.min(found.size(), from + Math.min(PAGE, Integer.parseInt(query.getOrDefault("pageSize", "100"))));
        List<Map<String, Object>> page = new ArrayList<>();
        // Math.min(from, to) keeps subList valid when the token lies past the end, giving an empty
        // page.
        for (JsonObject file : found.subList(Math.min(from, to), to)) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", file.get("id").getAsString());
            entry.put("name", file.get("name").getAsString());
            if (!file.get("folder").getAsBoolean()) {
                // Size is given only for files, as a string; folders get none.
                entry.put("size", Long.toString(Files.size(store.resolve(file.get("id").getAsString()))));
            }
            page.add(entry);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("files", page);
        if (to < found.size()) {
            reply.put("nextPageToken", Integer.toString(to));
        }
        json(x, 200, reply);
    }

    // ---------------------------------------------------------------- OneDrive

    /** {@code rest} is "/<path>:<action>" below the app folder, such as "/xbackup/config:/content". */
    private void oneDrive(HttpExchange x, String method, String rest, Map<String, String> query) throws IOException {
        // Splits at the last colon: "/xbackup/config:/content" gives path "/xbackup/config" and
        // action "/content". Without a colon the action is empty, which is what the "DELETE " case
        // expects. ":/children" addresses the app folder itself.
        int colon = rest.lastIndexOf(':');
        Path file = inside(folder.resolve("onedrive"), colon < 0 ? rest : rest.substring(0, colon));
        String action = colon < 0 ? "" : rest.substring(colon + 1);
        Map<String, Object> missing = Map.of("error", Map.of("code", "itemNotFound", "message", "The resource could not be found."));
        switch (method + " " + action) {
            case "PUT /content" -> {
                // Missing folders on the path are created, and an existing file is replaced whole.
                Files.createDirectories(file.getParent());
                try (InputStream in = x.getRequestBody()) {
                    Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                }
                json(x, 201, item(file));
            }
            case "POST /createUploadSession" -> {
                // The session request body is read and dropped. Only the target path is kept,
                // under a session id that the uploadUrl carries.
                x.getRequestBody().readAllBytes();
                String session = token();
                oneDriveUploads.put(session, file);
                json(x, 200, Map.of("uploadUrl", url + "/upload/onedrive/" + session));
            }
            case "GET /content" -> {
                if (Files.isRegularFile(file)) {
                    content(x, file);
                } else {
                    json(x, 404, missing);
                }
            }
            case "GET /children" -> {
                if (!Files.isDirectory(file)) {
                    json(x, 404, missing);
                    return;
                }
                List<Path> children;
                try (Stream<Path> listed = Files.list(file)) {
                    // Sorted by path so that pages stay stable between requests.
                    children = listed.sorted().toList();
                }
                // $top is capped at PAGE, and $skiptoken is the index of the next child.
                int top = Math.min(PAGE, Integer.parseInt(query.getOrDefault("$top", "200")));
                int from = Integer.parseInt(query.getOrDefault("$skiptoken", "0"));
                int to = Math.min(children.size(), from + top);
                List<Map<String, Object>> value = new ArrayList<>();
                for (Path child : children.subList(Math.min(from, to), to)) {
                    value.add(item(child));
                }
                Map<String, Object> reply = new LinkedHashMap<>();
                reply.put("value", value);
                if (to < children.size()) {
                    // The next link is rebuilt from the raw path with fixed $select, the same $top
                    // and the next index, so following it keeps paging. Any other query parameters
                    // of the first request are dropped.
                    reply.put("@odata.nextLink", url + x.getRequestURI().getRawPath()
                            + "?$select=name,size,folder&$top=" + top + "&$skiptoken=" + to);
                }
                json(x, 200, reply);
            }
            case "DELETE " -> {
                // Only regular files can be deleted; a folder or missing path gets 404.
                if (Files.isRegularFile(file)) {
                    Files.delete(file);
                    send(x, 204, null, null);
                } else {
                    json(x, 404, missing);
                }
            }
            default -> json(x, 400, Map.of("error", Map.of("code", "invalidRequest", "message", method + " " + rest)));
        }
    }

    /** The one PUT of an upload session, with the whole file (xBackup sends it in one piece). */
    private void oneDriveSession(HttpExchange x, String session) throws IOException {
        // The session is removed before any check, so even a rejected PUT uses it up.
        Path file = oneDriveUploads.remove(session);
        byte[] data = x.getRequestBody().readAllBytes();
        String range = x.getRequestHeaders().getFirst("Content-Range");
        // The whole file must come in one PUT whose range matches its length: 1000 bytes need
        // "bytes 0-999/1000". An unknown session gets 404, and a wrong range gets 416.
        if (file == null || !("bytes 0-" + (data.length - 1) + "/" + data.length).equals(range)) {
            json(x, file == null ? 404 : 416, Map.of("error", Map.of("code", "invalidRange", "message", String.valueOf(range))));
            return;
        }
        Files.createDirectories(file.getParent());
        Files.write(file, data);
        json(x, 201, item(file));
    }

    private Map<String, Object> item(Path file) throws IOException {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("name", file.getFileName().toString());
        if (Files.isDirectory(file)) {
            // Folders carry an empty folder object and files a numeric size, unlike Drive's string
            // sizes.
            item.put("folder", Map.of());
        } else {
            item.put("size", Files.size(file));
        }
        return item;
    }

    // ---------------------------------------------------------------- Dropbox

    private void dropbox(HttpExchange x, String call) throws IOException {
        Path root = folder.resolve("dropbox");
        String header = x.getRequestHeaders().getFirst("Dropbox-API-Arg");
        // Upload and download carry their argument in the Dropbox-API-Arg header, leaving the body
        // as content. The other calls send it as the JSON body.
        JsonObject arg = header != null ? gson.fromJson(header, JsonObject.class) : body(x);
        // An empty path resolves to the store root itself. Without a path, file stays null, so the
        // calls below that use it fail and handle() answers 400.
        Path file = arg.has("path") ? inside(root, arg.get("path").getAsString()) : null;
        switch (call) {
            case "upload" -> {
                Files.createDirectories(file.getParent());
                try (InputStream in = x.getRequestBody()) {
                    Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                }
                json(x, 200, entry(root, file));
            }
            case "download" -> {
                if (!Files.isRegularFile(file)) {
                    json(x, 409, Map.of("error_summary", "path/not_found/"));
                    return;
                }
                // The metadata travels in the Dropbox-API-Result header while the body is the
                // content, with Range honoured.
                x.getResponseHeaders().set("Dropbox-API-Result", gson.toJson(entry(root, file)));
                content(x, file);
            }
            case "list_folder" -> {
                if (!Files.isDirectory(file)) {
                    json(x, 409, Map.of("error_summary", "path/not_found/"));
                    return;
                }
                List<Map<String, Object>> entries = new ArrayList<>();
                // Files.walk includes the start folder itself, hence the filter. A plain listing
                // uses Files.list, which does not.
                try (Stream<Path> walked = arg.has("recursive") && arg.get("recursive").getAsBoolean()
                        ? Files.walk(file) : Files.list(file)) {
                    for (Path each : walked.filter(p -> !p.equals(file)).sorted().toList()) {
                        entries.add(entry(root, each));
                    }
                }
                // A requested limit is still capped at PAGE by page().
                page(x, entries, arg.has("limit") ? arg.get("limit").getAsInt() : PAGE);
            }
            case "list_folder/continue" -> {
                // Removing the cursor makes it single-use, so reusing it, or a cursor never
                // stored, gets reset.
                List<Map<String, Object>> left = cursors.remove(arg.get("cursor").getAsString());
                if (left == null) {
                    json(x, 409, Map.of("error_summary", "reset/"));
                } else {
                    page(x, left, PAGE);
                }
            }
            case "delete_v2" -> {
                if (!Files.isRegularFile(file)) {
                    json(x, 409, Map.of("error_summary", "path_lookup/not_found/"));
                    return;
                }
                // The metadata is taken before deleting, since entry() reads the kind and size
                // from the existing file.
                Map<String, Object> gone = entry(root, file);
                Files.delete(file);
                json(x, 200, Map.of("metadata", gone));
            }
            default -> json(x, 400, Map.of("error_summary", "unknown call " + call));
        }
    }

    private void page(HttpExchange x, List<Map<String, Object>> entries, int limit) throws IOException {
        // Takes at most PAGE and at most limit. Five entries give two now, three kept under the
        // cursor, then two with one kept, then one with has_more false.
        int size = Math.min(entries.size(), Math.min(PAGE, limit));
        // A cursor is returned even when nothing is kept under it, so continuing a finished
        // listing gets reset.
        String cursor = token();
        if (size < entries.size()) {
            // Copied because subList is a view of entries.
            cursors.put(cursor, new ArrayList<>(entries.subList(size, entries.size())));
        }
        json(x, 200, Map.of("entries", entries.subList(0, size), "cursor", cursor, "has_more", size < entries.size()));
    }

    private Map<String, Object> entry(Path root, Path file) throws IOException {
        Map<String, Object> entry = new LinkedHashMap<>();
        boolean isFile = Files.isRegularFile(file);
        entry.put(".tag", isFile ? "file" : "folder");
        entry.put("name", file.getFileName().toString());
        // Relative to the store with forward slashes, so it reads the same on Windows, with a
        // leading "/".
        entry.put("path_display", "/" + root.relativize(file).toString().replace('\\', '/'));
        if (isFile) {
            entry.put("size", Files.size(file));
        }
        return entry;
    }

    // ---------------------------------------------------------------- shared

    /** The file, or the span a Range header asks for. */
    private void content(HttpExchange x, Path file) throws IOException {
        // The whole file is read into memory before any range is cut from it.
        byte[] data = Files.readAllBytes(file);
        String range = x.getRequestHeaders().getFirst("Range");
        // Only "bytes=a-b" and "bytes=a-" match. A suffix range such as "bytes=-5", or several
        // ranges, gets the whole file with 200.
        Matcher span = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (span == null || !span.matches()) {
            send(x, 200, "application/octet-stream", data);
            return;
        }
        long from = Long.parseLong(span.group(1));
        long to = Math.min(data.length - 1L, span.group(2).isEmpty() ? Long.MAX_VALUE : Long.parseLong(span.group(2)));
        if (from >= data.length) {
            x.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(x, 416, null, null);
            return;
        }
        x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        byte[] part = new byte[(int) (to - from + 1)];
        System.arraycopy(data, (int) from, part, 0, part.length);
        send(x, 206, "application/octet-stream", part);
    }

    /** A path below {@code root}; anything that would leave it is refused. */
    private static Path inside(Path root, String path) {
        // Leading slashes are stripped because resolving an absolute path would replace root.
        // normalize() folds "..", so "/../x" lands outside and is refused, which handle() turns
        // into a 400.
        Path resolved = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!resolved.startsWith(root)) {
            throw new IllegalArgumentException("path outside the store: " + path);
        }
        return resolved;
    }

    private JsonObject body(HttpExchange x) throws IOException {
        JsonObject body = gson.fromJson(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        // Gson gives null for an empty body, which becomes an empty object here.
        return body == null ? new JsonObject() : body;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> form = new LinkedHashMap<>();
        // A null or empty string gives an empty map. A pair without "=" maps to "", and a later
        // duplicate key overwrites an earlier one.
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private void json(HttpExchange x, int status, Object body) throws IOException {
        send(x, status, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            x.getResponseHeaders().set("Content-Type", type);
        }
        // A length of -1 tells HttpServer there is no body, and an empty array is treated the
        // same. A null type leaves Content-Type unset.
        x.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            x.getResponseBody().write(body);
        }
    }

    private String token() {
        // Sixteen random bytes give 32 lowercase hex characters, used for tokens, codes, sessions
        // and cursors. Drive ids take the first 16 of them, which is why drive() accepts only hex
        // ids.
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static String base64(byte[] bytes) {
        // The URL-safe alphabet without "=" padding, the form S256 challenges use.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] sha256(String text) {
        try {
            // The verifier is encoded as US-ASCII before hashing. SHA-256 is required on every
            // Java platform, so the catch serves only the checked exception.
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.US_ASCII));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
