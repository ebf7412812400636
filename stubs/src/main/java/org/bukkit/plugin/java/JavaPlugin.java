// Stand-in for the Paper server (org.bukkit API): only what xBackup and bStats call.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.util.logging.Logger;

import net.kyori.adventure.text.logger.slf4j.ComponentLogger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** A plugin in a jar: made by the server, which loaded its class through a {@link PluginClassLoader}. */
public abstract class JavaPlugin implements Plugin {

    private final PluginClassLoader loader;
    private boolean enabled;

    protected JavaPlugin() {
        if (!(getClass().getClassLoader() instanceof PluginClassLoader pluginLoader)) {
            throw new IllegalStateException("JavaPlugin requires " + PluginClassLoader.class.getName());
        }
        this.loader = pluginLoader;
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final String getName() {
        return loader.description().getName();
    }

    @Override
    public final File getDataFolder() {
        return loader.dataFolder();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return loader.description();
    }

    public final PluginMeta getPluginMeta() {
        return loader.description();
    }

    @Override
    public final Logger getLogger() {
        return loader.logger();
    }

    public final ComponentLogger getComponentLogger() {
        return ComponentLogger.logger(getName());
    }

    public final Server getServer() {
        return loader.server();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Turns the plugin on or off, calling onEnable or onDisable. */
    final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }
}
