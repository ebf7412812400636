// Stand-in for the Paper server (org.bukkit API): only what xBackup and bStats call.
package org.bukkit.command;

import java.util.List;
import java.util.Map;

/** The server's commands by label. */
public interface CommandMap {

    /**
     * Registers the command under its name and aliases, and under {@code fallbackPrefix:label}; a label another
     * command holds stays with it.
     */
    boolean register(String fallbackPrefix, Command command);

    /** Runs a command line (without the slash); false when no command has its label. */
    boolean dispatch(CommandSender sender, String commandLine);

    /** The candidates for the last word of a command line, or null when no command has its label. */
    List<String> tabComplete(CommandSender sender, String commandLine);

    /** Every label, the live map. */
    Map<String, Command> getKnownCommands();
}
