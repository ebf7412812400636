package co.callavan.xbackup.core.command;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Candidate sources a {@link Completer} keeps needing: static prefix matching and online player names.
 */
public final class Completions {

    private Completions() {}

    /** The candidates that start with what was typed, case-insensitively. */
    public static List<String> matching(String partial, Collection<String> candidates) {
        // Both sides are lower-cased with Locale.ROOT, and an empty partial matches every
        // candidate.
        String typed = partial.toLowerCase(Locale.ROOT);
        return candidates.stream()
                .filter(candidate -> candidate.toLowerCase(Locale.ROOT).startsWith(typed))
                .toList();
    }

    /**
     * Names of online players the sender can see that start with what was typed, case-insensitively.
     */
    public static List<String> players(CommandSender sender, String partial) {
        String typed = partial.toLowerCase(Locale.ROOT);
        return Bukkit.getOnlinePlayers().stream()
                .filter(player -> !(sender instanceof Player viewer) || viewer.canSee(player))
                .map(Player::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(typed))
                .toList();
    }

    /**
     * {@link #players(CommandSender, String)}, but empty for a sender lacking {@code otherPermission}.
     *
     * @param otherPermission the permission needed to target other players; blank for none
     */
    public static List<String> players(CommandSender sender, String partial, String otherPermission) {
        // A blank otherPermission skips the check entirely.
        if (!otherPermission.isBlank() && !sender.hasPermission(otherPermission)) {
            return List.of();
        }
        return players(sender, partial);
    }
}
