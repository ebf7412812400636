// Stand-in for the Paper server (org.bukkit API): only what xBackup and bStats call.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

/** Something in a world. */
public interface Entity {

    /** Runs tasks on the thread that owns this entity. */
    EntityScheduler getScheduler();
}
