// Stand-in for the Paper server (io.papermc.paper API): only what xBackup calls.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/** Runs tasks on the thread of the region holding a chunk (on Paper, the main thread). */
public interface RegionScheduler {

    void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable task);
}
