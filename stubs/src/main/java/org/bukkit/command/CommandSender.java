// Stand-in for the Paper server (org.bukkit API): only what xBackup and bStats call.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Who runs a command: the console or a player. Messages reach it as an {@link Audience}. */
public interface CommandSender extends Audience {

    String getName();

    boolean hasPermission(String name);
}
