// Stand-in for the Paper server (org.bukkit API): only what xBackup and bStats call.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

/** A player online. */
public interface Player extends Entity, CommandSender {

    boolean canSee(Player player);

    /** Sends the player the commands they may use. */
    void updateCommands();
}
