// Stand-in for the Paper server (io.papermc.paper API): only what xBackup calls.
package io.papermc.paper.plugin.configuration;

/** A plugin's version, from its paper-plugin.yml. */
public interface PluginMeta {

    String getVersion();
}
