// Stand-in for the Paper server (org.bukkit API): only what xBackup and bStats call.
package org.bukkit.scheduler;

/** A task the scheduler took. */
public interface BukkitTask {
}
