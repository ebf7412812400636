// Stand-in for the Paper server (io.papermc.paper API): only what xBackup calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the thread that owns an entity (on Paper, the main thread). */
public interface EntityScheduler {

    /** Null when the entity is gone, in which case {@code retired} runs instead, if given. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
