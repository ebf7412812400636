// Stand-in for the Paper server (org.bukkit API): only what xBackup and bStats call.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the main thread. */
public interface BukkitScheduler {

    /** Runs the task on the main thread on the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);
}
