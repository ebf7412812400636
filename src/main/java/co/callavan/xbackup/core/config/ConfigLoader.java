package co.callavan.xbackup.core.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Loads a config file against its {@link ConfigSpec}, and keeps it current.
 *
 * <p>A load is never a bare read: creating a missing file, backing a stale one up, refreshing the defaults of keys a new version changed, and adding newly-introduced keys all happen in the same call. Everything it does is reported back.
 */
public final class ConfigLoader {

    /** Lines holding only spaces or tabs, which {@code saveToString} can leave behind. */
    private static final Pattern BLANK_WITH_SPACES = Pattern.compile("(?m)^[ \\t]+$");

    /**
     * What a load produced.
     *
     * @param config      what the plugin runs with for this session.
     * @param warnings    things the admin should fix.
     * @param notices     things the plugin did to the file on its own.
     * @param carriedFrom the version carried forward from, or 0 when nothing was carried.
     */
    public record Result<C>(C config, List<String> warnings, List<String> notices, int carriedFrom) {}

    private ConfigLoader() {}

    /** The canonical file for a spec, as written when none exists. */
    public static String defaultText(ConfigSpec<?> spec) {
        return Emitter.render(spec);
    }

    /**
     * Loads a config that the plugin owns: writes a missing file, backs up then migrates a stale one and patches it in place so its comments and order survive.
     */
    public static <C extends Record> Result<C> load(ConfigSpec<C> spec, Path path) throws ConfigException {
        return load(spec, path, true);
    }

    /**
     * Reads a config without writing to disk: a missing, foreign, stale or incomplete file is left as it is.
     */
    public static <C extends Record> Result<C> read(ConfigSpec<C> spec, Path path) throws ConfigException {
        return load(spec, path, false);
    }

    private static <C extends Record> Result<C> load(ConfigSpec<C> spec, Path path, boolean managed) throws ConfigException {
        List<String> notices = new ArrayList<>();

        try {
            // A read never creates anything: a missing file just yields the defaults.
            if (Files.notExists(path) && !managed) {
                return new Result<>(spec.defaults, List.of(), notices, 0);
            }
            if (Files.notExists(path)) {
                write(path, Emitter.render(spec));
                notices.add("Wrote the default " + path.getFileName() + ".");
                return new Result<>(spec.defaults, List.of(), notices, 0);
            }

            String text = Files.readString(path, StandardCharsets.UTF_8);
            YamlConfiguration yaml = new YamlConfiguration();
            try {
                yaml.loadFromString(text);
            } catch (InvalidConfigurationException e) {
                throw new ConfigException(path.getFileName() + " isn't valid YAML: " + firstLine(e), e);
            }

            // The foreign test runs before the version is read, so a file it matches never reaches
            // the migrations.
            if (spec.foreign != null && spec.foreign.test(yaml)) {
                if (!managed) {
                    return new Result<>(spec.defaults, List.of(), notices, 0);
                }
                Path old = path.resolveSibling(path.getFileName() + ".old");
                // The first free name is taken (config.yml.old, then config.yml.old-2,
                // config.yml.old-3), so an earlier kept file is never overwritten.
                for (int n = 2; Files.exists(old); n++) {
                    old = path.resolveSibling(path.getFileName() + ".old-" + n);
                }
                // The file is moved aside before the defaults are written, so its content survives
                // even if that write fails.
                Files.move(path, old);
                write(path, Emitter.render(spec));
                notices.add(spec.foreignNotice + " It's kept as " + old.getFileName()
                        + ", and the defaults are in " + path.getFileName() + ".");
                return new Result<>(spec.defaults, List.of(), notices, 0);
            }

            List<String> warnings = new ArrayList<>();
            // A file without config-version counts as current: nothing is migrated, and a managed
            // load adds the key later.
            int version = spec.version;
            Object raw = yaml.get(Writer.VERSION_KEY);
            // Only a YAML integer counts; a quoted "2" or a 2.0 is warned about and treated as
            // current.
            if (raw instanceof Integer found) {
                version = found;
            } else if (raw != null) {
                warnings.add("config-version isn't a whole number; treating the config as current.");
            }

            boolean dirty = false;
            int carriedFrom = 0;
            Path backup = null;

            // A file from a newer version is read with what this build knows, and left as it is.
            boolean newer = version > spec.version;
            boolean readOnly = newer || !managed;

            if (newer) {
                warnings.add(
                        ("%s is from a newer version of the plugin (config version %d; this one reads %d). Settings it doesn't"
                                        + " know are ignored, and the file is left as it is.")
                                .formatted(path.getFileName(), version, spec.version));
            } else if (version < spec.version) {
                try {
                    // Only a managed file is backed up; a read-only one is never written.
                    if (managed) {
                        backup = backup(path, version);
                    }
                } catch (IOException e) {
                    warnings.add("couldn't back up %s (%s), so it's carried forward for this run only and left unchanged on disk."
                            .formatted(path.getFileName(), e.getMessage()));
                    // Without a backup, the whole run becomes read-only, so a stale file is never
                    // rewritten unless a copy exists.
                    readOnly = true;
                }
                carriedFrom = version;
                // Steps run in ascending order from the file's own version. For example, a file at
                // version 2 under a spec at 4 gets steps 2 and 3. A version of 0 or below starts
                // at step 1.
                for (var migration : spec.migrations.tailMap(Math.max(version, 1)).entrySet()) {
                    migration.getValue().apply(yaml);
                }
                yaml.set(Writer.VERSION_KEY, spec.version);
                // This runs after the migrations, so former defaults are looked up at the keys'
                // current paths.
                int refreshed = Writer.refreshDefaults(spec, yaml);
                if (refreshed > 0) {
                    notices.add("Gave %d setting%s you hadn't changed the new default%s."
                            .formatted(refreshed, refreshed == 1 ? "" : "s", refreshed == 1 ? "" : "s"));
                }
                Writer.recomment(spec, yaml);
                if (backup != null) {
                    notices.add("Carried %s forward from config version %d to %d. The old file is %s."
                            .formatted(path.getFileName(), version, spec.version, backup.getFileName()));
                }
                dirty = true;
            }

            // The Reader gets the file as parsed from the text before migration, alongside the
            // migrated tree.
            Reader reader = new Reader(spec, new Yaml(new SafeConstructor(new LoaderOptions())).load(text));
            C config = reader.readRoot(spec.type, yaml, spec.defaults);
            warnings.addAll(reader.warnings);

            // A newer, unmanaged or unbacked file returns here, before blanks are rewritten or
            // missing keys are added, so it is never written.
            if (readOnly) {
                return new Result<>(config, List.copyOf(warnings), List.copyOf(notices), carriedFrom);
            }

            // A current file that lacked config-version gets it stamped, so the next load knows
            // where to migrate from.
            if (!yaml.contains(Writer.VERSION_KEY)) {
                yaml.set(Writer.VERSION_KEY, spec.version);
                dirty = true;
            }

            // Blank values are rewritten as empty sections, lists or strings.
            for (Reader.Blank blank : reader.blanks) {
                if (blank.value() instanceof Map<?, ?>) {
                    blank.parent().createSection(blank.key());
                } else {
                    blank.parent().set(blank.key(), blank.value() instanceof List ? new ArrayList<>() : "");
                }
                dirty = true;
            }

            List<String> added = new ArrayList<>();
            for (Reader.Missing missing : reader.missing) {
                Writer.add(spec, missing.parent(), missing.key(), missing.component(), missing.value());
                String parent = missing.parent().getCurrentPath();
                // A nested key is reported with its full path, such as "backup.interval"; a
                // top-level key has no leading dot.
                added.add((parent == null || parent.isEmpty() ? "" : parent + ".") + missing.key());
                dirty = true;
            }
            if (added.size() == 1) {
                notices.add("Added " + added.getFirst() + " with its default.");
            } else if (!added.isEmpty()) {
                notices.add("Added " + added.size() + " new settings with their defaults: " + String.join(", ", added) + ".");
            }

            if (dirty) {
                try {
                    // The whitespace-only lines that saveToString leaves are stripped before the
                    // atomic write.
                    write(path, BLANK_WITH_SPACES.matcher(yaml.saveToString()).replaceAll(""));
                } catch (IOException e) {
                    // The file on disk is unchanged, so its backup and the notice about it are dropped.
                    if (backup != null) {
                        Files.deleteIfExists(backup);
                        // This depends on the carried-forward notice starting with "Carried ";
                        // rewording that message breaks its removal.
                        notices.removeIf((String notice) -> notice.startsWith("Carried "));
                    }
                    warnings.add("couldn't save the updated %s (%s), so it's unchanged on disk; these settings are in use anyway."
                            .formatted(path.getFileName(), e.getMessage()));
                }
            }
            // carriedFrom is still reported after a failed save, since the migrated settings are
            // what the plugin runs with.
            return new Result<>(config, List.copyOf(warnings), List.copyOf(notices), carriedFrom);
        } catch (IOException e) {
            // Any other filesystem failure, including a failed foreign move or a failed default
            // write, surfaces as a ConfigException.
            throw new ConfigException("couldn't read or write " + path + ": " + e.getMessage(), e);
        }
    }

    /**
     * Edits a config file that is not the plugin's to manage, keeping everything the edit didn't touch.
     *
     * <p>Reads the tree, lets the caller adjust it, and writes it back; nothing is migrated or added.
     *
     * @return {@code true} when the file was written; {@code false} when the caller abandoned its edit.
     */
    public static boolean edit(Path path, Predicate<YamlConfiguration> change)
            throws ConfigException {
        try {
            YamlConfiguration yaml = new YamlConfiguration();
            // A missing file starts as an empty tree, so an edit can create the file.
            if (Files.exists(path)) {
                try {
                    yaml.loadFromString(Files.readString(path, StandardCharsets.UTF_8));
                } catch (InvalidConfigurationException e) {
                    throw new ConfigException(path.getFileName() + " isn't valid YAML: " + firstLine(e), e);
                }
            }

            // When the caller declines, the file is left untouched, and a missing one is not
            // created.
            if (!change.test(yaml)) {
                return false;
            }
            write(path, BLANK_WITH_SPACES.matcher(yaml.saveToString()).replaceAll(""));
            return true;
        } catch (IOException e) {
            throw new ConfigException("couldn't write " + path + ": " + e.getMessage(), e);
        }
    }

    private static Path backup(Path config, int fromVersion) throws IOException {
        // Backups are named by source version, for example config.yml.bak-v2, then
        // config.yml.bak-v2-2, config.yml.bak-v2-3.
        Path backup = config.resolveSibling(config.getFileName() + ".bak-v" + fromVersion);
        for (int n = 2; Files.exists(backup); n++) {
            backup = config.resolveSibling(config.getFileName() + ".bak-v" + fromVersion + "-" + n);
        }
        // Without REPLACE_EXISTING, the copy fails rather than overwrite a name that appeared in
        // the meantime; the caller then goes read-only.
        Files.copy(config, backup);
        return backup;
    }

    /** Writes atomically, so a crash mid-save can't leave a half file. */
    private static void write(Path path, String text) throws IOException {
        Files.createDirectories(path.toAbsolutePath().getParent());
        // The temporary file sits beside the target, so the move stays on one filesystem, which an
        // atomic move needs.
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            Files.writeString(temp, text, StandardCharsets.UTF_8);
            try {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                // Where the filesystem can't move atomically, a plain replace is used, and a crash
                // can then interrupt the swap.
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // This cleans up after a failed write or move; after a successful move, there is
            // nothing left to delete.
            Files.deleteIfExists(temp);
        }
    }

    private static String firstLine(Exception exception) {
        // The cause's message is preferred, being the parser's own; a null message becomes the
        // text "null".
        String message = String.valueOf((exception.getCause() != null ? exception.getCause() : exception).getMessage()).strip();
        // At most the first four lines are kept, joined with single spaces and each later line
        // stripped.
        return message.lines().limit(4).reduce((left, right) -> left + " " + right.strip()).orElse(message);
    }
}
