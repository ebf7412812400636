/*
 * Signs the cloud remotes in and keeps their tokens. Google Drive and OneDrive use the device flow:
 * start() asks for a code the user enters on the provider's page, and finish() polls until it is
 * granted. Dropbox uses a code the user copies back: dropboxUrl() keeps a PKCE verifier and gives
 * the page to open, dropboxCode() exchanges the code with it. The tokens go to tokens.yml in
 * xBackup's folder, one section per remote, written owner-only through SecretFile. accessToken()
 * refreshes a token that has expired, or that expire() dropped after the drive refused it; a
 * refused refresh means the remote has to be linked again.
 */
package co.callavan.xbackup.remote;

import co.callavan.xbackup.store.Hash;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The sign-in of Google Drive, OneDrive and Dropbox remotes, and their tokens. */
public final class OAuth {

    /** Where the tokens are kept, in xBackup's folder. Backups leave it out. */
    public static final String TOKENS = "tokens.yml";

    private static final String HEADER = "The sign-in tokens of the cloud remotes, written by /backup link.\n"
            + "Keep this file private. Delete a remote's section to sign it out.";

    /** A token this close to its expiry is refreshed before use. */
    private static final long MARGIN = 60_000;

    private static final SecureRandom RANDOM = new SecureRandom();

    private OAuth() {
    }

    /** A device sign-in in progress: the page and code shown to the user, and what finish polls with. */
    public record DeviceCode(String url, String userCode, String deviceCode, long interval, long expires) {
    }

    /** Asks Google or Microsoft for a device code. */
    public static DeviceCode start(String name, String type, RemoteConfig config) throws IOException {
        Remotes.required(config.clientId(), "client-id (from the app you registered; the docs show how)", name);
        Map<String, String> form = new LinkedHashMap<>();
        form.put("client_id", config.clientId());
        form.put("scope", type.equals("drive") ? "https://www.googleapis.com/auth/drive.file"
                : "Files.ReadWrite.AppFolder offline_access");
        String url = type.equals("drive") ? CloudDrives.BASES.get("google-sign-in") + "/device/code"
                : CloudDrives.BASES.get("microsoft-sign-in") + "/common/oauth2/v2.0/devicecode";
        HttpResponse<byte[]> reply = post(url, form);
        Map<?, ?> json = json(reply);
        if (reply.statusCode() != 200) {
            throw refused("Signing in remote " + name, reply, json);
        }
        // Google names the page verification_url, Microsoft verification_uri.
        String page = Json.string(json, "verification_uri");
        return new DeviceCode(page == null ? Json.string(json, "verification_url") : page,
                Json.string(json, "user_code"), Json.string(json, "device_code"),
                Json.number(json, "interval", 5L),
                System.currentTimeMillis() + Json.number(json, "expires_in", 900L) * 1000);
    }

    /** Waits until the user has entered the code, then keeps the tokens. */
    public static void finish(Path home, String name, String type, RemoteConfig config, DeviceCode device,
            BooleanSupplier cancelled) throws IOException {
        long interval = Math.max(1, device.interval());
        while (true) {
            // Slept in short steps so a stopping server doesn't wait for the whole interval.
            for (long waited = 0; waited < interval * 1000; waited += 250) {
                if (cancelled.getAsBoolean()) {
                    throw new IOException("the sign-in was cancelled.");
                }
                pause(250);
            }
            if (System.currentTimeMillis() > device.expires()) {
                throw new IOException("the code expired before it was entered. Run /backup link " + name + " again.");
            }
            Map<String, String> form = client(config);
            form.put("grant_type", "urn:ietf:params:oauth:grant-type:device_code");
            form.put("device_code", device.deviceCode());
            HttpResponse<byte[]> reply = post(tokenUrl(type), form);
            Map<?, ?> json = json(reply);
            if (reply.statusCode() == 200) {
                keep(home, name, json, null);
                return;
            }
            String error = String.valueOf(Json.string(json, "error"));
            if (error.equals("slow_down")) {
                interval += 5;
            } else if (!error.equals("authorization_pending")) {
                throw refused("Signing in remote " + name, reply, json);
            }
        }
    }

    /** The page where the user allows xBackup and is shown a code; keeps the PKCE verifier for it. */
    public static String dropboxUrl(Path home, String name, RemoteConfig config) throws IOException {
        Remotes.required(config.clientId(), "client-id (from the app you registered; the docs show how)", name);
        byte[] secret = new byte[32];
        RANDOM.nextBytes(secret);
        String verifier = base64(secret);
        synchronized (OAuth.class) {
            Map<String, Map<String, String>> all = SecretFile.read(home.resolve(TOKENS));
            all.computeIfAbsent(name, n -> new LinkedHashMap<>()).put("verifier", verifier);
            SecretFile.write(home.resolve(TOKENS), HEADER, all);
        }
        return CloudDrives.BASES.get("dropbox-sign-in") + "/oauth2/authorize?client_id="
                + Http.encode(config.clientId(), false) + "&response_type=code&token_access_type=offline"
                + "&code_challenge=" + base64(Hash.sha256(verifier.getBytes(StandardCharsets.US_ASCII)).bytes()) + "&code_challenge_method=S256";
    }

    /** Exchanges the code Dropbox showed for tokens, and keeps them. */
    public static void dropboxCode(Path home, String name, RemoteConfig config, String code) throws IOException {
        String verifier;
        synchronized (OAuth.class) {
            verifier = SecretFile.read(home.resolve(TOKENS)).getOrDefault(name, Map.of()).get("verifier");
        }
        if (verifier == null) {
            throw new IOException("run /backup link " + name + " without a code first, and use the code Dropbox shows then.");
        }
        Map<String, String> form = client(config);
        form.put("grant_type", "authorization_code");
        form.put("code", code.strip());
        form.put("code_verifier", verifier);
        HttpResponse<byte[]> reply = post(tokenUrl("dropbox"), form);
        Map<?, ?> json = json(reply);
        if (reply.statusCode() != 200) {
            throw refused("Signing in remote " + name, reply, json);
        }
        keep(home, name, json, null);
    }

    /** A token that is good for a minute at least: the kept one, or a refreshed one. */
    public static synchronized String accessToken(Path home, String name, String type, RemoteConfig config)
            throws IOException {
        Map<String, String> kept = SecretFile.read(home.resolve(TOKENS)).getOrDefault(name, Map.of());
        String access = kept.get("access-token");
        if (access != null && !access.isEmpty()
                && parse(kept.get("expires")) > System.currentTimeMillis() + MARGIN) {
            return access;
        }
        String refresh = kept.get("refresh-token");
        if (refresh == null || refresh.isEmpty()) {
            throw new Http.Permanent("remote " + name + " isn't linked yet. Run /backup link " + name + ".");
        }
        Map<String, String> form = client(config);
        form.put("grant_type", "refresh_token");
        form.put("refresh_token", refresh);
        HttpResponse<byte[]> reply = post(tokenUrl(type), form);
        Map<?, ?> json = json(reply);
        if (reply.statusCode() == 400 || reply.statusCode() == 401) {
            throw new Http.Permanent("remote " + name + "'s sign-in was refused (" + why(json)
                    + "). Run /backup link " + name + " again.");
        }
        if (reply.statusCode() != 200) {
            throw refused("Refreshing the sign-in of remote " + name, reply, json);
        }
        return keep(home, name, json, refresh);
    }

    /** Drops the kept access token, so the next request refreshes it. */
    public static synchronized void expire(Path home, String name) throws IOException {
        Map<String, Map<String, String>> all = SecretFile.read(home.resolve(TOKENS));
        Map<String, String> kept = all.get(name);
        if (kept != null && kept.remove("access-token") != null) {
            kept.remove("expires");
            SecretFile.write(home.resolve(TOKENS), HEADER, all);
        }
    }

    /** Writes the tokens of a granted reply in place of the remote's section; a reply without a refresh token keeps the old one. */
    private static synchronized String keep(Path home, String name, Map<?, ?> json, String refresh) throws IOException {
        String access = Json.string(json, "access_token");
        if (access == null) {
            throw new IOException("the sign-in of remote " + name + " gave no access token.");
        }
        String fresh = Json.string(json, "refresh_token");
        Map<String, String> tokens = new LinkedHashMap<>();
        tokens.put("access-token", access);
        tokens.put("refresh-token", fresh == null ? (refresh == null ? "" : refresh) : fresh);
        tokens.put("expires", Long.toString(System.currentTimeMillis() + Json.number(json, "expires_in", 3600L) * 1000));
        Map<String, Map<String, String>> all = SecretFile.read(home.resolve(TOKENS));
        all.put(name, tokens);
        SecretFile.write(home.resolve(TOKENS), HEADER, all);
        return access;
    }

    private static String tokenUrl(String type) {
        return switch (type) {
            case "drive" -> CloudDrives.BASES.get("google-sign-in") + "/token";
            case "onedrive" -> CloudDrives.BASES.get("microsoft-sign-in") + "/common/oauth2/v2.0/token";
            default -> CloudDrives.BASES.get("dropbox-api") + "/oauth2/token";
        };
    }

    /** The client's id, and its secret when it has one (Google's has; Microsoft and Dropbox sign in without). */
    private static Map<String, String> client(RemoteConfig config) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("client_id", config.clientId());
        if (config.clientSecret() != null && !config.clientSecret().isEmpty()) {
            form.put("client_secret", config.clientSecret());
        }
        return form;
    }

    private static HttpResponse<byte[]> post(String url, Map<String, String> form) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            body.append(body.isEmpty() ? "" : "&").append(field.getKey()).append('=')
                    .append(Http.encode(field.getValue(), false));
        }
        return Http.retry(() -> {
            HttpResponse<byte[]> r = Http.send(HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofMinutes(1))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
            if (r.statusCode() >= 500 || r.statusCode() == 429) {
                throw new Http.Transient("signing in at " + URI.create(url).getHost() + " failed: HTTP " + r.statusCode());
            }
            return r;
        });
    }

    /** The reply as JSON; one that isn't gives an empty map, so its status decides. */
    private static Map<?, ?> json(HttpResponse<byte[]> reply) {
        try {
            return Json.object(Http.utf8(reply.body()));
        } catch (RuntimeException | IOException notJson) {
            return Map.of();
        }
    }

    private static IOException refused(String action, HttpResponse<byte[]> reply, Map<?, ?> json) {
        return Http.failure(action, reply.statusCode(), why(json));
    }

    /** The provider's reason: its description, else its error code. */
    private static String why(Map<?, ?> json) {
        String described = Json.string(json, "error_description");
        return described != null ? described : Json.string(json, "error");
    }

    private static long parse(String millis) {
        try {
            return millis == null ? 0 : Long.parseLong(millis);
        } catch (NumberFormatException broken) {
            return 0;
        }
    }

    private static void pause(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("the sign-in was interrupted.");
        }
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
