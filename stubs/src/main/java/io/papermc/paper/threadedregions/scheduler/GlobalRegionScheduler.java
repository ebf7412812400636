// Stand-in for the Paper server (io.papermc.paper API): only what xBackup calls.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the global region's thread (on Paper, the main thread). */
public interface GlobalRegionScheduler {

    void execute(Plugin plugin, Runnable task);
}
