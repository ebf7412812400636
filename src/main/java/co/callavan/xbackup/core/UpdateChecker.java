package co.callavan.xbackup.core;

import co.callavan.xbackup.core.text.Placeholders;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerJoinEvent;

/** Asks Modrinth (or GitHub), at startup and every 24 hours, whether a newer version is out, and tells the console (and any admin who joins) when one is. */
final class UpdateChecker {

    private static final Duration PERIOD = Duration.ofHours(24);
    /** The system properties xena.base.modrinth and xena.base.github replace the sites' addresses. */
    private static final String MODRINTH = System.getProperty("xena.base.modrinth", "https://api.modrinth.com");
    private static final String GITHUB_RELEASES = System.getProperty("xena.base.github", "https://api.github.com")
            + "/repos/example-vendor/plugins/releases?per_page=100";

    private final XenaPlugin<?> plugin;
    private final String project;
    private final String current;
    /** Written by the async check, read by the join handler. */
    private volatile String latest;
    /** Whether the newer version found is a GitHub release. */
    private volatile boolean latestOnGitHub;
    /**
     * The last version written to the console. A later check logs only a different version. sync()
     * never resets this, so turning checks off and on again doesn't log the same version twice.
     */
    private String announced;
    private ScheduledTask task;
    /** Whether new checks may start. */
    private boolean enabled;
    /** The client of the check in flight, for a disable to abort. */
    private HttpClient inFlight;

    UpdateChecker(XenaPlugin<?> plugin, String project) {
        this.plugin = plugin;
        this.project = project;
        this.current = plugin.getPluginMeta().getVersion();
    }

    /** The newer version a check found, or null before it finds one and while checking is off. */
    String latest() {
        return latest;
    }

    /**
     * Starts the periodic check when wanted, stops it (and forgets a result) when not. The
     * {@code xena.offline} system property keeps it off.
     */
    synchronized void sync(boolean wanted) {
        // Boolean.getBoolean is true only when the system property is set to "true".
        boolean run = wanted & !Boolean.getBoolean("xena.offline");
        // The task null check makes a repeated sync(true), or a sync(false) while already off, do
        // nothing.
        if (run && task == null) {
            enabled = true;
            // Duration.ZERO runs the first check right away; after that it runs every 24 hours.
            task = plugin.tasks().asyncRepeating(this::check, Duration.ZERO, PERIOD);
        } else if (!run && task != null) {
            enabled = false;
            task.cancel();
            task = null;
            if (inFlight != null) {
                // Aborts a request that is still running, so no network call keeps going after
                // checks are turned off.
                inFlight.shutdownNow();
                inFlight = null;
            }
            latest = null;
        }
    }

    /** A new join notice module. */
    Module joinNotice() {
        return new JoinNotice(plugin);
    }

    /** Tells an admin who joins a newer version is out. */
    private final class JoinNotice extends ListenerModule {

        JoinNotice(XenaPlugin<?> plugin) {
            super(plugin);
        }

        @EventHandler
        void onJoin(PlayerJoinEvent event) {
            Player player = event.getPlayer();
            var latest = UpdateChecker.this.latest;
            if (latest != null && player.hasPermission(UpdateChecker.this.plugin.adminPermission())) {
                player.sendMessage(UpdateChecker.this.notice(latest));
            }
        }
    }

    /** Runs off the main thread, with connect and request timeouts. */
    private void check() {
        HttpClient client;
        // Checking enabled and recording inFlight under the same lock as sync() means a disable
        // either stops this check before it starts or finds its client and aborts it.
        synchronized (this) {
            if (!enabled) {
                return;
            }
            client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
            inFlight = client;
        }
        try {
            String loader = plugin.isFolia() ? "folia" : "paper";
            // Modrinth takes JSON arrays as query values, so for example loaders becomes the
            // URL-encoded form of ["paper"].
            String query = "?loaders=" + encode("[\"" + loader + "\"]")
                    + "&game_versions=" + encode("[\"" + Bukkit.getMinecraftVersion() + "\"]")
                    + "&include_changelog=false";
            HttpResponse<String> response = client.send(
                    HttpRequest.newBuilder(URI.create(MODRINTH + "/v2/project/" + project + "/version" + query))
                            .header("User-Agent", "example-vendor/" + project + "/" + current + " (contact@vendor.example)")
                            .timeout(Duration.ofSeconds(20))
                            .build(),
                    HttpResponse.BodyHandlers.ofString());
            // A 404 means Modrinth doesn't know the project; GitHub releases are asked instead.
            boolean notFound = response.statusCode() == 404;
            String found;
            if (response.statusCode() == 200) {
                found = newest(JsonParser.parseString(response.body()).getAsJsonArray());
            } else if (notFound) {
                // The GitHub call uses the same client, so a disable aborts it too.
                found = newestOnGitHub(client);
            } else {
                plugin.getLogger().fine("Update check got HTTP " + response.statusCode());
                return;
            }
            // Only a strictly newer version is recorded. An equal or older one leaves any earlier
            // result in place.
            if (found != null && Versions.compare(found, current) > 0) {
                // Written before latest. The join handler reads the volatile latest first, so it
                // sees the flag that belongs to that version. Checks turned off meanwhile have
                // cleared inFlight, and the result is dropped.
                synchronized (this) {
                    if (inFlight != client) return;
                    latestOnGitHub = notFound;
                    latest = found;
                }
                if (!found.equals(announced)) {
                    announced = found;
                    plugin.getComponentLogger().info(notice(found));
                }
            }
        } catch (InterruptedException e) {
            // Keep the interrupt flag for the thread.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            plugin.getLogger().fine("Update check failed: " + e);
        } finally {
            synchronized (this) {
                // Cleared only if this client is still the recorded one, since sync() may already
                // have aborted it and cleared the field.
                if (inFlight == client) {
                    inFlight = null;
                }
            }
            // Every check builds its own client, and this releases it whatever the outcome.
            client.shutdownNow();
        }
    }

    /** The newest of the versions Modrinth returned; betas count only when the running version is a prerelease. */
    private String newest(JsonArray versions) {
        boolean prerelease = Versions.isPrerelease(current);
        String newest = null;
        for (JsonElement element : versions) {
            JsonObject version = element.getAsJsonObject();
            String type = version.get("version_type").getAsString();
            String number = version.get("version_number").getAsString();
            // Releases always count, betas count only when running a prerelease, and any other
            // type is skipped.
            if (!"release".equals(type) && !(prerelease && "beta".equals(type))) {
                continue;
            }
            // Chooses by version order, not by where the entry sits in the list.
            if (newest == null || Versions.compare(number, newest) > 0) {
                newest = number;
            }
        }
        return newest;
    }

    /** Asks the GitHub API for the newest release of this plugin. */
    private String newestOnGitHub(HttpClient client) throws Exception {
        HttpResponse<String> response = client.send(
                HttpRequest.newBuilder(URI.create(GITHUB_RELEASES))
                        .header("User-Agent", "example-vendor/" + project + "/" + current + " (contact@vendor.example)")
                        .header("Accept", "application/vnd.github+json")
                        .timeout(Duration.ofSeconds(20))
                        .build(),
                HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            plugin.getLogger().fine("Update check got HTTP " + response.statusCode() + " from GitHub");
            return null;
        }
        return newestRelease(JsonParser.parseString(response.body()).getAsJsonArray(), project,
                Versions.isPrerelease(current));
    }

    /** The newest release tagged {@code <project>-v<version>} in the list, skipping drafts, and prereleases unless allowed. */
    static String newestRelease(JsonArray releases, String project, boolean allowPrereleases) {
        String prefix = project + "-v";
        String newest = null;
        for (JsonElement element : releases) {
            JsonObject release = element.getAsJsonObject();
            String tag = release.get("tag_name").getAsString();
            // The releases list is shared across projects, so tags of other projects are skipped,
            // along with drafts.
            if (release.get("draft").getAsBoolean() || !tag.startsWith(prefix)) {
                continue;
            }
            String number = tag.substring(prefix.length());
            // Keeps only tags with a digit right after the prefix. For example "<project>-v2.1.0"
            // gives "2.1.0", while "<project>-vendor-v1" is skipped.
            if (number.isEmpty() || !Character.isDigit(number.charAt(0))) {
                continue;
            }
            // This uses GitHub's prerelease flag, not the '-' suffix of the version.
            if (!allowPrereleases && release.get("prerelease").getAsBoolean()) {
                continue;
            }
            if (newest == null || Versions.compare(number, newest) > 0) {
                newest = number;
            }
        }
        return newest;
    }

    private Component notice(String latest) {
        return plugin.config().updateChecker().message().chat(
                Placeholders.text("plugin", plugin.getName()),
                Placeholders.text("current", current),
                Placeholders.text("latest", latest),
                latestOnGitHub ? gitHubUrl(project, latest) : url(project, latest));
    }

    /** The {@code <url>} resolver for a version on Modrinth. */
    static TagResolver url(String project, String version) {
        return TagResolver.resolver("url",
                Tag.preProcessParsed("https://modrinth.com/plugin/" + encode(project) + "/version/" + encode(version)));
    }

    /** The {@code <url>} resolver for a release GitHub knows and Modrinth does not. */
    static TagResolver gitHubUrl(String project, String version) {
        return TagResolver.resolver("url", Tag.preProcessParsed(
                "https://github.com/example-vendor/plugins/releases/tag/" + encode(project + "-v" + version)));
    }

    private static String encode(String value) {
        // Form encoding, so a space becomes '+'.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
