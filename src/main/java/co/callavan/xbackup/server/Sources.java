package co.callavan.xbackup.server;

import co.callavan.xbackup.config.XBConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.World;

/** What actually gets copied, resolved against the running server. */
public final class Sources
{
    private Sources()
    {
    }

    /** What {@link #resolve} found: every source as a path relative to the server folder. */
    public record Resolved(List<String> worlds, List<String> others) {}

    /** Every loaded world's folder: the nearest folder up from the world's own that holds
     * "level.dat", without leaving the world container, or the world's own folder if none
     * does. */
    public static List<Path> worldFolders()
    {
        // Normalized like the world folders below, so startsWith and equals compare like with
        // like.
        Path container = Bukkit.getWorldContainer().toPath().toAbsolutePath().normalize();
        // A set, not a list: two worlds in one folder is one backup of it.
        Set<Path> found = new LinkedHashSet<>();
        for (World world : Bukkit.getWorlds())
        {
            Path folder = world.getWorldFolder().toPath().toAbsolutePath().normalize();
            Path candidate = folder;
            // Climbs until a folder holds level.dat, or it reaches the container or leaves it;
            // e.g. world/DIM-1 climbs to world if that holds level.dat.
            while (candidate != null
                    && !Files.exists(candidate.resolve("level.dat"))
                    && candidate.startsWith(container)
                    && !candidate.equals(container))
                candidate = candidate.getParent();
            // The loop can also stop without a level.dat, so it's checked again; then the world's
            // own folder is used, never the container.
            found.add(candidate != null && Files.exists(candidate.resolve("level.dat"))
                    ? candidate : folder);
        }
        return List.copyOf(found);
    }

    /**
     * Resolve every source against the server folder, dropping what cannot be backed up
     * as configured, with a warning for worlds outside it and bad {@code sources.extra}
     * entries.
     *
     * @param others further folders to back up; those outside the server folder are skipped.
     */
    public static Resolved resolve(Path serverFolder, XBConfig.Sources sources,
                                   List<Path> worldFolders, Path pluginsFolder,
                                   List<Path> others, Logger logger)
    {
        List<String> worlds = new ArrayList<>();
        List<String> rest = new ArrayList<>();
        if (sources.worlds()) for (Path world : worldFolders)
        {
            String rel = relative(serverFolder, world);
            if (rel == null)
            {
                logger.warning("The world folder " + world + " is outside the server folder, "
                        + "so xBackup can't back it up. Keep the world container inside the server folder.");
                continue;
            }
            // Worlds stay in load order with duplicates dropped.
            if (!worlds.contains(rel)) worlds.add(rel);
        }
        if (sources.plugins())
        {
            String rel = relative(serverFolder, pluginsFolder);
            // A plugins folder outside the server folder is dropped without a warning.
            if (rel != null) rest.add(rel);
        }
        if (sources.serverFiles()) rest.addAll(serverFiles(serverFolder));
        for (String extra : sources.extra())
        {
            // Backslashes become slashes and trailing slashes go, so "logs\old\" becomes
            // "logs/old".
            String rel = extra.strip().replace('\\', '/');
            while (rel.endsWith("/")) rel = rel.substring(0, rel.length() - 1);
            // ".." is refused anywhere in the text, even inside a name like "a..b".
            if (rel.isEmpty() || rel.startsWith("/") || rel.contains(".."))
            {
                logger.warning("sources.extra: \"" + extra + "\" must be a path inside the server "
                        + "folder; it's ignored.");
                continue;
            }
            rest.add(rel);
        }
        for (Path path : others)
        {
            String rel = relative(serverFolder, path);
            // Folders outside the server folder are dropped without a warning.
            if (rel != null) rest.add(rel);
        }
        // Duplicates among the non-world sources are dropped, keeping the first; worlds aren't
        // checked against them.
        return new Resolved(worlds, rest.stream().distinct().toList());
    }

    /** The endings of the server folder's own files that count as settings. */
    private static final Set<String> SERVER_FILE_ENDINGS =
            Set.of(".yml", ".yaml", ".properties", ".json", ".toml", ".txt");

    /**
     * The server folder's own settings files, plus its config/ folder if there is one,
     * sorted by name. Hidden files are skipped.
     */
    static List<String> serverFiles(Path folder)
    {
        List<String> names = new ArrayList<>();
        // A listing that fails part way keeps what was listed so far.
        try (var entries = Files.newDirectoryStream(folder))
        {
            for (Path entry : entries)
            {
                String name = entry.getFileName().toString();
                String lower = name.toLowerCase(Locale.ROOT);
                // Directories and other non-regular entries are skipped, and so are names starting
                // with ".".
                if (name.startsWith(".") || !Files.isRegularFile(entry)) continue;
                // Matched on the lowercased name, so "Server.PROPERTIES" counts.
                for (String ending : SERVER_FILE_ENDINGS)
                    if (lower.endsWith(ending))
                    {
                        names.add(name);
                        break;
                    }
            }
        } catch (IOException ignored)
        {
        }
        // A config/ folder is backed up whole.
        if (Files.isDirectory(folder.resolve("config"))) names.add("config");
        // Natural String order is case-sensitive: "Z.yml" sorts before "a.yml".
        names.sort(null);
        return names;
    }

    /** A path relative to the server folder, with forward slashes, or null if it isn't inside it. */
    public static String relative(Path serverFolder, Path path)
    {
        Path normalized = path.toAbsolutePath().normalize();
        Path folder = serverFolder.toAbsolutePath().normalize();
        // startsWith compares whole path parts, so /srv/server2 is not inside /srv/server.
        if (!normalized.startsWith(folder)) return null;
        // The server folder itself gives "", not null.
        return folder.relativize(normalized).toString().replace('\\', '/');
    }
}
