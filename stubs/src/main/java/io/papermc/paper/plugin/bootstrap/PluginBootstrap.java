// Stand-in for the Paper server (io.papermc.paper API): only what xBackup calls.
package io.papermc.paper.plugin.bootstrap;

/** Runs before the server finishes starting, before the plugin is made. */
public interface PluginBootstrap {

    void bootstrap(BootstrapContext context);
}
