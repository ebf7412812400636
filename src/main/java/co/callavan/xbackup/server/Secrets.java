/*
 * Keeps remote passwords and client secrets in a separate YAML file beside config.yml. migrate
 * copies any non-blank "password" and "client-secret" values from config.yml's remotes into
 * secrets.yml, writes that file, and only then removes the keys from config.yml. read loads
 * secrets.yml after restricting its permissions, creating it with only the header if it is absent.
 * It then overlays any non-blank values that config.yml still holds. Both methods parse config.yml
 * themselves from disk, and every save goes through write, which flattens each remote to plain
 * string values.
 */
package co.callavan.xbackup.server;

import co.callavan.xbackup.core.config.ConfigException;
import co.callavan.xbackup.core.config.ConfigLoader;
import co.callavan.xbackup.remote.OwnerOnlyFile;
import co.callavan.xbackup.remote.SecretFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The remote passwords, in "secrets.yml" rather than in config.yml, because config.yml
 * gets backed up. {@link #migrate} moves passwords out of config.yml, and {@link #read}
 * reads them from both files.
 */
public final class Secrets
{
    /**
     * Resolved against the folder given to migrate and read.
     */
    public static final String NAME = "secrets.yml";

    /**
     * Written at the top of the file on each save.
     */
    private static final String HEADER = """
            Passwords and secret keys for the remotes in config.yml, by remote name. Only the
            server's user can read this file, and xBackup never backs it up or copies it to a
            remote. For example:

            offsite:
              password: "..."      # s3: the secret key; sftp, ftp, webdav: the password
            gdrive:
              client-secret: "..." # drive: your app's client secret
            """;

    /** The settings that hold a password. */
    private static final List<String> KEYS = List.of("password", "client-secret");

    /** Moves the passwords still in config.yml's remotes to secrets.yml.
     * @return the remotes whose passwords were moved. */
    public static List<String> migrate(Path folder, Path configFile,
                                       Logger logger)
    {
        // A missing config.yml, or one that can't be read or parsed, moves nothing and logs
        // nothing.
        if (!Files.isRegularFile(configFile)) return List.of();
        YamlConfiguration config = new YamlConfiguration();
        try
        {
            config.loadFromString(Files.readString(configFile, StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException e)
        {
            return List.of();
        }
        var remotes = config.getConfigurationSection("remotes");
        if (remotes == null) return List.of();

        // Maps remote name to key to value, in config order. A key with an empty value is recorded
        // as "": nothing is copied for it, but it is still removed from config.yml below. For
        // example, offsite: password: "" leaves secrets.yml unchanged, isn't listed as moved, and
        // loses its key in config.yml.
        Map<String, Map<String, String>> found = new LinkedHashMap<>();
        for (String name : remotes.getKeys(false))
        {
            var section = remotes.getConfigurationSection(name);
            if (section == null) continue;
            for (String key : KEYS)
                if (section.contains(key))
                {
                    // A null from getString is stored as "", so the isBlank check below never
                    // meets null.
                    String value = section.getString(key, "");
                    found.computeIfAbsent(name, n -> new LinkedHashMap<>())
                            .put(key, value == null ? "" : value);
                }
        }
        // Nothing found means secrets.yml is neither read nor written.
        if (found.isEmpty()) return List.of();

        try
        {
            Path secretsFile = folder.resolve(NAME);
            // Loads the existing entries so other remotes survive the rewrite. A secrets.yml that
            // isn't valid YAML throws IOException here, before config.yml is touched.
            YamlConfiguration secrets = load(secretsFile);
            List<String> moved = new ArrayList<>();
            for (var remote : found.entrySet())
            {
                boolean any = false;
                for (var setting : remote.getValue().entrySet())
                    // Blank values aren't copied to secrets.yml.
                    if (!setting.getValue().isBlank())
                    {
                        // A dotted key nests the value under the remote's section and overwrites
                        // any value already there.
                        secrets.set(remote.getKey() + "." + setting.getKey(), setting.getValue());
                        any = true;
                    }
                // Only remotes with at least one non-blank value copied are reported as moved.
                if (any) moved.add(remote.getKey());
            }
            write(secretsFile, secrets);
            // config.yml is edited last, so a failed write above leaves the passwords in it.
            ConfigLoader.edit(configFile, file ->
            {
                // The lambda reports whether it removed any key.
                var rem = file.getConfigurationSection("remotes");
                boolean changed = false;
                for (var remote : found.entrySet())
                    for (String key : remote.getValue().keySet())
                        if (rem != null && rem.contains(remote.getKey() + "." + key))
                        {
                            // Setting a key to null removes it from the YAML.
                            rem.set(remote.getKey() + "." + key, null);
                            changed = true;
                        }
                return changed;
            });
            // Logged only when something was moved; removing blank entries alone is silent.
            if (!moved.isEmpty())
                logger.info("Moved the passwords of " + String.join(", ", moved) + " from config.yml to "
                        + NAME + ", which only the server's user can read and which is never backed up. "
                        + "Backups taken before hold config.yml with them in it, and so do the remotes' "
                        + "copies: change those passwords if anyone else could read the backups.");
            return moved;
        } catch (IOException | ConfigException e)
        {
            // Whichever file failed, the caller is told nothing was moved.
            logger.warning("Couldn't move the remotes' passwords from config.yml to " + NAME + ": "
                    + e.getMessage() + " They're still used from config.yml, and config.yml is still "
                    + "backed up with them in it.");
            return List.of();
        }
    }

    /**
     * A password and a client secret for one remote; an empty string means none was given.
     */
    public record Entry(String password, String clientSecret)
    {
        /**
         * The fallback for a remote with no entry in secrets.yml, so config.yml values merge
         * against empty strings.
         */
        static final Entry NONE = new Entry("", "");
    }

    /**
     * The passwords from secrets.yml, overridden by config.yml wherever it still holds one.
     * A secrets.yml that can't be read is warned about, and config.yml is still read.
     */
    public static Map<String, Entry> read(Path folder, Path configFile,
                                          Logger logger)
    {
        // Keeps insertion order: remotes from secrets.yml first, then remotes found only in
        // config.yml.
        Map<String, Entry> out = new LinkedHashMap<>();
        Path secretsFile = folder.resolve(NAME);
        try
        {
            if (Files.exists(secretsFile))
            {
                // Permissions are tightened on each read, before the file is parsed.
                OwnerOnlyFile.restrict(secretsFile);
                YamlConfiguration secrets = load(secretsFile);
                // Checks that the command-line restore can read the file too.
                try
                {
                    // The result is discarded; only whether this read fails matters, and a failure
                    // is only warned about.
                    SecretFile.read(secretsFile);
                } catch (IOException e)
                {
                    logger.warning("The command-line restore can't read " + NAME + ": " + e.getMessage());
                }
                for (String remote : secrets.getKeys(false))
                {
                    var section = secrets.getConfigurationSection(remote);
                    // A top-level value that isn't a section, such as offsite: "x", is skipped.
                    if (section != null) out.put(remote, new Entry(
                            text(section, "password"), text(section, "client-secret")));
                }
            }
            else
            {
                // Created empty, with its header.
                write(secretsFile, new YamlConfiguration());
            }
        } catch (IOException e)
        {
            // After this warning, config.yml is still read below.
            logger.warning("Couldn't read " + secretsFile + ": " + e.getMessage()
                    + " Remotes that need a password won't connect.");
        }
        // config.yml still answers until the migration has moved its passwords.
        if (Files.isRegularFile(configFile))
            try
            {
                // A config.yml that can't be read or parsed is skipped silently, leaving what
                // secrets.yml gave.
                YamlConfiguration config = new YamlConfiguration();
                config.loadFromString(Files.readString(
                        configFile, StandardCharsets.UTF_8));
                var remotes = config.getConfigurationSection("remotes");
                if (remotes != null) for (String remote : remotes.getKeys(false))
                {
                    var section = remotes.getConfigurationSection(remote);
                    // Remotes without either key are skipped, so their secrets.yml entries stay as
                    // they are.
                    if (section == null || !(section.contains("password") || section.contains("client-secret")))
                        continue;
                    Entry prior = out.getOrDefault(remote, Entry.NONE);
                    // Merged per field: secrets.yml holds ("a", "") and config.yml password "b"
                    // gives ("b", ""), while a blank config password keeps "a".
                    out.put(remote, new Entry(or(text(section, "password"), prior.password()),
                            or(text(section, "client-secret"), prior.clientSecret())));
                }
            } catch (IOException | InvalidConfigurationException ignored)
            {
            }
        return out;
    }

    private static String or(String preferred, String fallback)
    {
        // Whitespace-only counts as blank too.
        return preferred.isBlank() ? fallback : preferred;
    }

    private static String text(ConfigurationSection section, String key)
    {
        String value = section.getString(key, "");
        return value == null ? "" : value;
    }

    private static YamlConfiguration load(Path file) throws IOException
    {
        YamlConfiguration yaml = new YamlConfiguration();
        // A missing file yields an empty configuration rather than an error.
        if (Files.exists(file))
            try
            {
                yaml.loadFromString(Files.readString(file, StandardCharsets.UTF_8));
            } catch (InvalidConfigurationException e)
            {
                // Only the first line of the parser's message is kept, so the warning stays on one
                // line.
                throw new IOException(file.getFileName() + " isn't valid YAML: "
                        + e.getMessage().lines().findFirst().orElse(""), e);
            }
        return yaml;
    }

    private static void write(Path file, YamlConfiguration yaml) throws IOException
    {
        // Only the plain values under each remote's section are written.
        Map<String, Map<String, String>> remotes = new LinkedHashMap<>();
        // Top-level values that aren't sections, and sections nested under a remote, are dropped.
        // Each kept value goes through String.valueOf, so a number 1234 is written as "1234".
        for (String remote : yaml.getKeys(false))
        {
            var section = yaml.getConfigurationSection(remote);
            if (section == null) continue;
            Map<String, String> values = new LinkedHashMap<>();
            for (String key : section.getKeys(false))
                if (!section.isConfigurationSection(key))
                    values.put(key, String.valueOf(section.get(key)));
            remotes.put(remote, values);
        }
        SecretFile.write(file, HEADER, remotes);
    }
}
