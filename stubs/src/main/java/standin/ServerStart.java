// Stand-in for the Paper server: its start. Run in the server folder: java -jar server.jar
package standin;

import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.kyori.adventure.text.logger.slf4j.ComponentLogger;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.PluginClassLoader;
import org.yaml.snakeyaml.Yaml;

/**
 * Starts the server in the working directory, as Paper would: loads each plugin in plugins/ from its
 * paper-plugin.yml, runs its bootstrapper, then its onLoad and onEnable. Then each console line from standard
 * input runs as a command, its replies printed; {@code join <name> [op]} lets a player join; a line ending in
 * a tab prints the completions of what comes before it; {@code stop}, or the end of the input, disables the
 * plugins and exits.
 */
public final class ServerStart {

    private static final Logger LOG = Logger.getLogger("");

    private ServerStart() {}

    public static void main(String[] args) throws Exception {
        logging();
        long started = System.nanoTime();
        Path folder = Path.of("").toAbsolutePath().normalize();
        LOG.info("Starting the stand-in Paper server (Minecraft " + Host.MINECRAFT + ") in " + folder);
        Host host = new Host(folder);
        Bukkit.setServer(host);

        List<PluginClassLoader> plugins = new ArrayList<>();
        Path pluginsFolder = folder.resolve("plugins");
        List<Path> jars = List.of();
        if (Files.isDirectory(pluginsFolder)) {
            try (Stream<Path> files = Files.list(pluginsFolder)) {
                jars = files.filter(f -> f.toString().endsWith(".jar")).sorted().toList();
            }
        }
        List<Found> found = new ArrayList<>();
        for (Path jar : jars) {
            Found one = describe(jar);
            if (one != null) found.add(one);
        }
        // A plugin loads after the one it depends on, and sees its classes (paper-plugin.yml's join-classpath).
        found.sort(Comparator.comparing(one -> one.depend() != null));
        Map<String, ClassLoader> loaders = new HashMap<>();
        for (Found one : found) {
            PluginDescriptionFile description = one.description();
            ClassLoader parent = one.depend() == null ? ServerStart.class.getClassLoader() : loaders.get(one.depend());
            if (parent == null) {
                LOG.severe("Could not load " + one.jar().getFileName() + ": it depends on " + one.depend()
                        + ", which isn't loaded");
                continue;
            }
            File dataFolder = pluginsFolder.resolve(description.getName()).toFile();
            PluginClassLoader loader = new PluginClassLoader(host, one.jar().toFile(), description, dataFolder,
                    parent);
            loaders.put(description.getName(), loader);
            if (description.getBootstrapper() != null) {
                PluginBootstrap bootstrap = Class.forName(description.getBootstrapper(), true, loader)
                        .asSubclass(PluginBootstrap.class).getDeclaredConstructor().newInstance();
                bootstrap.bootstrap(new Context(dataFolder.toPath(),
                        ComponentLogger.logger(description.getName())));
            }
            LOG.info("[" + description.getName() + "] Loading server plugin " + description.getName() + " v"
                    + description.getVersion());
            loader.create().onLoad();
            plugins.add(loader);
        }
        // As on Paper, the worlds load after the bootstrappers and onLoad, so a restore staged by a bootstrapper is
        // in place first.
        host.loadWorlds();
        for (World world : host.getWorlds()) LOG.info("Preparing level \"" + world.getName() + "\"");
        for (PluginClassLoader loader : plugins) {
            host.schedulers.onMain(() -> {
                loader.enable();
                return null;
            });
        }
        LOG.info(String.format("Done (%.3fs)! For help, type \"help\"", (System.nanoTime() - started) / 1e9));

        console(host, System.in);

        LOG.info("Stopping server");
        for (PluginClassLoader loader : plugins.reversed()) {
            host.schedulers.onMain(() -> {
                loader.disable();
                return null;
            });
        }
        host.schedulers.shutdown();
        System.out.flush();
        System.exit(0);
    }

    /** Runs each console line on the main thread until {@code stop} or the end of the input. */
    static void console(Host host, InputStream input) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            boolean complete = line.endsWith("\t");
            String command = line.strip();
            if (command.startsWith("/")) command = command.substring(1);
            if (complete) {
                String typed = line.stripLeading().replaceFirst("^/", "").replaceAll("\t+$", "");
                List<String> candidates = host.schedulers.onMain(
                        () -> host.getCommandMap().tabComplete(host.console, typed));
                host.console.sendMessage(net.kyori.adventure.text.Component.text(
                        "Completions: " + (candidates == null ? "[]" : candidates)));
                continue;
            }
            if (command.isEmpty()) continue;
            if (command.equals("stop")) return;
            String[] words = command.split(" +");
            if (words[0].equals("join") && words.length >= 2) {
                String name = words[1];
                boolean op = words.length > 2 && words[2].equals("op");
                host.schedulers.onMain(() -> {
                    LOG.info(name + " joined the game");
                    host.getPluginManager().callEvent(new PlayerJoinEvent(host.join(name, op)));
                    return null;
                });
                continue;
            }
            String typed = command;
            boolean found = host.schedulers.onMain(() -> host.getCommandMap().dispatch(host.console, typed));
            if (!found) {
                host.console.sendMessage(net.kyori.adventure.text.Component.text(
                        "Unknown command. Type \"/help\" for help."));
            }
        }
    }

    /** A plugin jar, what its paper-plugin.yml says, and the plugin it depends on (or null). */
    private record Found(Path jar, PluginDescriptionFile description, String depend) {}

    /** The jar's paper-plugin.yml, or null when it has none. */
    private static Found describe(Path jar) throws Exception {
        try (JarFile file = new JarFile(jar.toFile())) {
            var entry = file.getJarEntry("paper-plugin.yml");
            if (entry == null) {
                LOG.warning("Skipping " + jar.getFileName() + ": it has no paper-plugin.yml");
                return null;
            }
            try (InputStream text = file.getInputStream(entry)) {
                Map<String, Object> yml = new Yaml().load(text);
                // dependencies: server: <name>: {...}; the first one named is the one loaded before it.
                Map<?, ?> dependencies = (Map<?, ?>) yml.get("dependencies");
                Map<?, ?> server = dependencies == null ? null : (Map<?, ?>) dependencies.get("server");
                return new Found(jar, new PluginDescriptionFile(String.valueOf(yml.get("name")),
                        String.valueOf(yml.get("version")), String.valueOf(yml.get("main")),
                        (String) yml.get("bootstrapper")),
                        server == null || server.isEmpty() ? null : String.valueOf(server.keySet().iterator().next()));
            }
        }
    }

    private record Context(Path getDataDirectory, ComponentLogger getLogger)
            implements BootstrapContext {
    }

    /** Log lines go to standard output as "[time LEVEL]: [logger] message", as on Paper's console. */
    private static void logging() {
        LogManager.getLogManager().reset();
        PrintStream out = System.out;
        ConsoleHandler handler = new ConsoleHandler() {
            {
                setOutputStream(out);
            }

            @Override
            public synchronized void publish(LogRecord record) {
                synchronized (System.out) {
                    super.publish(record);
                    flush();
                }
            }
        };
        handler.setLevel(Level.INFO);
        handler.setFormatter(new Formatter() {
            private final DateTimeFormatter time = DateTimeFormatter.ofPattern("HH:mm:ss");

            @Override
            public String format(LogRecord record) {
                String name = record.getLoggerName();
                StringBuilder line = new StringBuilder("[").append(LocalTime.now().format(time)).append(' ')
                        .append(record.getLevel() == Level.SEVERE ? "ERROR" : record.getLevel() == Level.WARNING
                                ? "WARN" : record.getLevel().getName())
                        .append("]: ");
                if (name != null && !name.isEmpty()) line.append('[').append(name).append("] ");
                line.append(formatMessage(record)).append(System.lineSeparator());
                if (record.getThrown() != null) {
                    java.io.StringWriter trace = new java.io.StringWriter();
                    record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                    line.append(trace);
                }
                return line.toString();
            }
        });
        Logger.getLogger("").addHandler(handler);
    }
}
