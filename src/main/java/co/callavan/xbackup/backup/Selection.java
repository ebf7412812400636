package co.callavan.xbackup.backup;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Decides which paths of one backup would be backed up, from the configured includes and
 * exclude globs and a set of absolute folders that are always skipped.
 *
 * <p>Paths are matched as relative paths with {@code /} separators; the skipped folders are
 * absolute and only looked up.
 */
final class Selection {

    /**
     * What should happen to a path.
     */
    enum Choice {
        /**
         * Back it up, and everything under it.
         */
        INCLUDE,
        /**
         * Don't back it up, but a configured source is underneath, so walk into it.
         */
        DESCEND,
        /**
         * Skip it.
         */
        SKIP;
    }

    private final List<String> includes;
    private final List<Pattern> excludes = new ArrayList<>();
    /**
     * Absolute folders to skip, as written.
     */
    private final Set<Path> skip;
    /**
     * The same, resolved through links where they exist.
     */
    private final Set<Path> realSkip = new HashSet<>();

    /**
     * Blank excludes are dropped, and backslashes become slashes so globs match the relative names
     * choose gets.
     */
    Selection(List<String> includes, List<String> excludes, Set<Path> skip) {
        this.includes = List.copyOf(includes);
        for (String exclude : excludes) {
            String text = exclude.strip().replace('\\', '/');
            if (!text.isEmpty()) {
                this.excludes.add(glob(text));
            }
        }
        this.skip = new HashSet<>();
        for (Path path : skip) {
            Path absolute = path.toAbsolutePath().normalize();
            this.skip.add(absolute);
            try {
                // The resolved form lets alias find skipped folders that are reached through a
                // link; a folder that can't be resolved, such as one that doesn't exist yet, is
                // kept as written.
                realSkip.add(absolute.toRealPath());
            } catch (IOException ignored) {
                // Not resolvable: use the path as written.
                realSkip.add(absolute);
            }
        }
    }

    boolean isSource(String relative) {
        return includes.contains(relative);
    }

    /**
     * Also skips the skipped folders where they are reached through {@code directory},
     * a link to {@code target}.
     */
    void alias(Path directory, Path target) {
        Path from = directory.toAbsolutePath().normalize();
        for (Path real : realSkip) {
            // Only skipped folders at or under the link's target get an alias. For example, with a
            // link /srv/mc/data pointing to /srv/store and /srv/store/cache skipped,
            // /srv/mc/data/cache is skipped too.
            if (real.startsWith(target)) {
                skip.add(from.resolve(target.relativize(real).toString()).normalize());
            }
        }
    }

    /**
     * Globs as users expect them: {@code *} and {@code ?} stay inside one name, {@code **}
     * crosses folders, and {@code ,} inside braces means "or". A bare {@code *.jar} catches
     * only top-level jars; {@code **}{@code /*.jar} catches all of them.
     */
    static Pattern glob(String raw) {
        StringBuilder regex = new StringBuilder();
        int branches = 0;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '*' && i + 1 < raw.length() && raw.charAt(i + 1) == '*') {
                i++;
                if (i + 1 < raw.length() && raw.charAt(i + 1) == '/') {
                    i++;
                    regex.append("(?:.*/)?");   // Zero or more whole folders.
                } else {
                    regex.append(".*");
                }
            } else if (c == '*') {
                regex.append("[^/]*");
            } else if (c == '?') {
                regex.append("[^/]");
            } else if (c == '{') {
                branches++;
                regex.append("(?:");
            } else if (c == '}' && branches > 0) {
                branches--;
                regex.append(')');
            } else if (c == ',' && branches > 0) {
                regex.append('|');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // An unclosed brace fails here and aborts the constructor rather than silently matching
        // nothing.
        if (branches != 0) {
            throw new IllegalArgumentException("\"" + raw + "\" has a { without a }");
        }
        return Pattern.compile(regex.toString());
    }

    /**
     * What to do with a path, without asking the disk.
     */
    Choice choose(String name, Path path) {
        // Skipped folders and excludes win over every include.
        if (skip.contains(path.toAbsolutePath().normalize()) || excluded(name)) {
            return Choice.SKIP;
        }
        boolean under = false;
        for (String include : includes) {
            // An empty include means everything. The "/" keeps "world" from taking in
            // "world_nether".
            if (include.isEmpty() || name.equals(include) || name.startsWith(include + "/")) {
                return Choice.INCLUDE;
            }
            // An ancestor of a source, such as "plugins" for "plugins/xRewind", is walked into but
            // not backed up itself.
            if (include.startsWith(name + "/")) {
                under = true;
            }
        }
        return under ? Choice.DESCEND : Choice.SKIP;
    }

    /**
     * Whether any exclude glob matches the whole relative path.
     */
    boolean excluded(String name) {
        for (Pattern pattern : excludes) {
            // matches() needs the whole path to fit, not just a part of it.
            if (pattern.matcher(name).matches()) {
                return true;
            }
        }
        return false;
    }
}
