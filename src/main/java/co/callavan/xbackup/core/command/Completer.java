package co.callavan.xbackup.core.command;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * Produces tab-completion candidates for a command from the arguments typed so far.
 *
 * <p>{@link Completer#NONE} is the default; {@link Completions} has common candidate sources.
 */
@FunctionalInterface
public interface Completer {

    /** Completes nothing. */
    Completer NONE = (sender, args) -> List.of();

    /**
     * Called only for senders who pass the command's permission. Any runtime exception thrown here
     * is logged and treated as no candidates.
     */
    List<String> complete(CommandSender sender, String[] args);
}
