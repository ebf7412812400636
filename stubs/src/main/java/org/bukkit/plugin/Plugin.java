// Stand-in for the Paper server (org.bukkit API): only what xBackup and bStats call.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

/** A plugin the server loaded. */
public interface Plugin {

    String getName();

    File getDataFolder();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    boolean isEnabled();
}
