/*
 * Turns the loaded XBConfig into the typed values the engine uses. The repository is resolved
 * against the server folder, and durations, sizes and exclude patterns are parsed. Each invalid
 * value is reported through problems and replaced by its default, so building Settings reports
 * problems rather than failing on a bad value. Null durations mean the feature is off.
 */
package co.callavan.xbackup.server;

import co.callavan.xbackup.backup.Excludes;
import co.callavan.xbackup.config.XBConfig;
import co.callavan.xbackup.core.text.Durations;
import co.callavan.xbackup.store.Retention;
import co.callavan.xbackup.store.Sizes;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/** What the engine acts on, read out of {@link XBConfig} once. */
public record Settings(
        Path repository,
        Duration every,
        boolean skipWhenIdle,
        XBConfig.Sources sources,
        List<String> excludes,
        Retention retention,
        long maxSize,
        long minFree,
        long readLimit,
        long uploadLimit,
        int level,
        Duration maxPause,
        Duration verifyEvery,
        int verifyPercent)
{
    /** @param problems what was wrong and what was used instead. */
    public static Settings of(XBConfig c, Path serverFolder, Consumer<String> problems)
    {
        var sch = c.schedule();
        var perf = c.performance();
        XBConfig.Retention ret = c.retention();
        var ver = c.verify();
        // Defaults supply each fallback used below.
        XBConfig d = XBConfig.DEFAULTS;

        // A blank repository uses the default. A relative path such as "backups" resolves inside
        // the server folder, while an absolute one is kept as given.
        Path repo = serverFolder.resolve(c.repository().isBlank() ? d.repository() : c.repository().strip())
                .toAbsolutePath().normalize();

        // Null when the schedule is off, which skips the minimum check. Anything shorter, such as
        // "2m", becomes 5 minutes with a warning.
        Duration every = duration(sch.every(), d.schedule().every(), "schedule.every", problems);
        if (every != null && every.compareTo(Duration.ofMinutes(5)) < 0)
        {
            problems.accept("schedule.every is less than 5 minutes; using 5m.");
            every = Duration.ofMinutes(5);
        }
        Duration maxPause = duration(perf.maxPause(), d.performance().maxPause(), "performance.max-pause", problems);
        // Raised silently: "off" or "30s" both become 1 minute, so there is always a limit.
        if (maxPause == null || maxPause.compareTo(Duration.ofMinutes(1)) < 0) maxPause = Duration.ofMinutes(1);

        // A bad pattern is dropped with a warning; the rest still apply.
        List<String> excludes = new ArrayList<>();
        for (String raw : c.exclude())
        {
            try
            {
                // Throws IllegalArgumentException for a pattern it rejects.
                Excludes.check(raw);
                excludes.add(raw);
            } catch (IllegalArgumentException e)
            {
                problems.accept("exclude: " + e.getMessage() + "; that pattern is ignored.");
            }
        }

        // Compression level and verify percent are passed through unchecked. Read and upload
        // limits fall back to the literal "off", parsed like any other size.
        return new Settings(
                repo, every,
                sch.skipWhenIdle(),
                c.sources(),
                excludes,
                new Retention(ret.last(), ret.hourly(), ret.daily(), ret.weekly(), ret.monthly()),
                size(ret.maxSize(), d.retention().maxSize(), "retention.max-size", problems),
                size(ret.minFreeSpace(), d.retention().minFreeSpace(), "retention.min-free-space", problems),
                size(perf.readLimit(), "off", "performance.read-limit", problems),
                size(perf.uploadLimit(), "off", "performance.upload-limit", problems),
                perf.compressionLevel(),
                maxPause,
                // null when verification is off
                duration(ver.every(), d.verify().every(), "verify.every", problems),
                ver.percent());
    }

    /** Unparsable values are reported and fall back; "off", "never" and "0" give null. */
    private static Duration duration(String raw, String fallback, String key, Consumer<String> problems)
    {
        // raw must be non-null. Matching ignores case and surrounding spaces, so " OFF " gives
        // null.
        String s = raw.strip().toLowerCase(Locale.ROOT);
        if (s.equals("off") || s.equals("never") || s.equals("0")) return null;
        try
        {
            return Durations.parse(s);
        } catch (IllegalArgumentException e)
        {
            problems.accept(key + ": " + e.getMessage() + " Using " + fallback + ".");
            // A fallback of "off" gives null. Any other fallback must parse, or its exception
            // escapes.
            return fallback.equals("off") ? null : Durations.parse(fallback);
        }
    }

    private static long size(String raw, String fallback, String key, Consumer<String> problems)
    {
        try
        {
            // Unlike durations, the raw size isn't stripped first.
            return Sizes.parse(raw);
        } catch (IllegalArgumentException e)
        {
            problems.accept(key + ": " + e.getMessage() + " Using " + fallback + ".");
            // If the fallback itself doesn't parse, the exception escapes to the caller.
            return Sizes.parse(fallback);
        }
    }
}
