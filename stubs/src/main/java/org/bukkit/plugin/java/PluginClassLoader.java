// Stand-in for the Paper server (org.bukkit API): only what xBackup and bStats call.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/** Loads one plugin jar's classes, and makes, loads, enables and disables its plugin. */
public final class PluginClassLoader extends URLClassLoader {

    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Logger logger;
    private JavaPlugin plugin;

    public PluginClassLoader(Server server, File jar, PluginDescriptionFile description, File dataFolder,
            ClassLoader parent) throws java.net.MalformedURLException {
        super(new URL[] {jar.toURI().toURL()}, parent);
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(description.getName());
    }

    /** Makes the plugin from its main class. */
    public JavaPlugin create() throws ReflectiveOperationException {
        Class<? extends JavaPlugin> main = Class.forName(description.getMainClass(), true, this)
                .asSubclass(JavaPlugin.class);
        plugin = main.getDeclaredConstructor().newInstance();
        return plugin;
    }

    public void enable() {
        plugin.setEnabled(true);
    }

    public void disable() {
        plugin.setEnabled(false);
    }

    Server server() {
        return server;
    }

    PluginDescriptionFile description() {
        return description;
    }

    File dataFolder() {
        return dataFolder;
    }

    Logger logger() {
        return logger;
    }
}
