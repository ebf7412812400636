// Stand-in for the Paper server: the server itself, in the server folder (the working directory).
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandMap;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The server: its folder and worlds, the players online, the console, the managers and schedulers. */
final class Host implements Server {

    static final String MINECRAFT = "1.21.4";

    final Path folder;
    final Console console = new Console();
    final Schedulers schedulers = new Schedulers();
    private final Events events = new Events(this);
    private final Services services = new Services();
    private final Commands commands = new Commands();
    private final Map<String, LocalWorld> worlds = new ConcurrentHashMap<>();
    private final List<OnlinePlayer> players = new CopyOnWriteArrayList<>();

    Host(Path folder) {
        this.folder = folder;
    }

    /** Loads the worlds: every folder of the server folder with a level.dat, by name. */
    void loadWorlds() throws IOException {
        // Any subfolder holding a level.dat becomes a world, named after the folder, where Paper
        // loads the worlds its configuration names.
        try (Stream<Path> children = Files.list(folder)) {
            children.filter(child -> Files.isRegularFile(child.resolve("level.dat")))
                    .sorted()
                    .forEach(child -> worlds.put(child.getFileName().toString(), new LocalWorld(child)));
        }
    }

    OnlinePlayer join(String name, boolean op) {
        OnlinePlayer player = new OnlinePlayer(this, name, op);
        players.add(player);
        return player;
    }

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: " + MINECRAFT + ")";
    }

    @Override
    public String getMinecraftVersion() {
        return MINECRAFT;
    }

    @Override
    public boolean getOnlineMode() {
        // Always true here, where Paper reports the server's online-mode setting.
        return true;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A copy taken at the call, so players who join later are missing from it, where Paper
        // gives an unmodifiable view of the live list.
        return List.copyOf(players);
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values().stream().sorted((a, b) -> a.getName().compareTo(b.getName())).toList());
    }

    @Override
    public File getWorldContainer() {
        return folder.toFile();
    }

    @Override
    public File getPluginsFolder() {
        return folder.resolve("plugins").toFile();
    }

    @Override
    public void savePlayers() {
        // Players carry no state of their own here.
    }

    @Override
    public int broadcast(Component message) {
        console.sendMessage(message);
        players.forEach(player -> player.sendMessage(message));
        return players.size() + 1;
    }

    @Override
    public boolean isPrimaryThread() {
        return schedulers.isMainThread();
    }

    @Override
    public PluginManager getPluginManager() {
        return events;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public CommandMap getCommandMap() {
        return commands;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return schedulers;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return schedulers;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return schedulers;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return schedulers;
    }

    @Override
    public boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ) {
        // One region, the main thread, owns every chunk.
        return isPrimaryThread();
    }
}
