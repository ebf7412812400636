// Stand-in for the Paper server (io.papermc.paper API): only what xBackup calls.
package io.papermc.paper.plugin.bootstrap;

import java.nio.file.Path;

import net.kyori.adventure.text.logger.slf4j.ComponentLogger;

/** What a bootstrapper gets before the server has started. */
public interface BootstrapContext {

    /** The plugin's data folder, plugins/&lt;name&gt;. */
    Path getDataDirectory();

    ComponentLogger getLogger();
}
