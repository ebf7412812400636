// Stand-in for the Paper server (io.papermc.paper API): only what xBackup calls.
package io.papermc.paper.plugin.configuration;

/** A plugin's name and version, from its paper-plugin.yml. */
public interface PluginMeta {

    String getName();

    String getVersion();
}
