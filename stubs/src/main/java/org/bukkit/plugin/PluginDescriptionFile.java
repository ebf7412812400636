// Stand-in for the Paper server (org.bukkit API): only what xBackup and bStats call.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

/** What a plugin's jar says about it (its paper-plugin.yml). */
public final class PluginDescriptionFile implements PluginMeta {

    private final String name;
    private final String version;
    private final String main;
    private final String bootstrapper;

    public PluginDescriptionFile(String name, String version, String main, String bootstrapper) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.bootstrapper = bootstrapper;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public String getMainClass() {
        return main;
    }

    /** The bootstrapper class, or null. */
    public String getBootstrapper() {
        return bootstrapper;
    }
}
