package co.callavan.xbackup.core.command;

import co.callavan.xbackup.core.ErrorMessages;
import co.callavan.xbackup.core.text.Placeholders;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * One command invocation, handed to an {@link Executor}.
 *
 * <p>It carries the sender, the label, the arguments, the usage line and the error messages, and offers checked
 * access to the arguments; rejected input ends the command with a {@link CommandFailure}.
 */
public final class Invocation {

    private final CommandSender sender;
    private final String label;
    private final String[] args;
    private final String usage;
    private final ErrorMessages errors;

    Invocation(CommandSender sender, String label, String[] args, String usage, ErrorMessages errors) {
        this.sender = sender;
        this.label = label;
        this.args = args;
        this.usage = usage;
        this.errors = errors;
    }

    public CommandSender sender() {
        return sender;
    }

    /** The label the command was invoked with. */
    public String label() {
        return label;
    }

    /** The number of arguments. */
    public int size() {
        return args.length;
    }

    /** The argument at {@code index}, or null when it was not given. */
    public String arg(int index) {
        return index < args.length ? args[index] : null;
    }

    /** Everything from {@code index} onward joined with spaces, or null when there is nothing there. */
    public String rest(int index) {
        // Example: with args ["a", "b", "c"], rest(1) returns "b c".
        return index < args.length ? String.join(" ", Arrays.copyOfRange(args, index, args.length)) : null;
    }

    /** The sender as a player; any other sender gets the player-only error. */
    public Player player() {
        if (sender instanceof Player player) {
            return player;
        }
        throw new CommandFailure(errors.playerOnly());
    }

    /**
     * The player named by the argument at {@code index}, or the sender when no name was given. Naming another
     * player needs {@code permission}; a player the sender cannot see counts as not found.
     */
    public Player target(int index, String permission) {
        String typed = arg(index);
        if (typed == null) {
            if (sender instanceof Player player) {
                return player;
            }
            // A non-player sender must name a player, or gets the usage error.
            throw usage();
        }
        // A sender naming themselves, in any case, skips the permission check.
        if (sender instanceof Player player && player.getName().equalsIgnoreCase(typed)) {
            return player;
        }

        // Checked before the lookup, so a sender without the permission gets no-permission even
        // for a name that does not exist.
        require(permission);
        Player target = Bukkit.getPlayerExact(typed);
        // A hidden player gets the same not-found reply as an absent one.
        if (target == null || sender instanceof Player viewer && !viewer.canSee(target)) {
            throw new CommandFailure(errors.playerNotFound(), Placeholders.text("player", typed));
        }
        return target;
    }

    /** Whether {@code player} is someone other than the sender. */
    public boolean isOther(Player player) {
        return player != sender;
    }

    /**
     * Stops the command unless the sender has {@code permission}; a blank permission always passes.
     */
    public void require(String permission) {
        if (!permission.isBlank() && !sender.hasPermission(permission)) {
            throw new CommandFailure(errors.noPermission());
        }
    }

    /** The argument as an integer inside {@code min..max}, or a usage error. */
    public int integer(int index, int min, int max) {
        String typed = arg(index);
        if (typed == null) {
            throw usage();
        }
        try {
            // Bounds are inclusive: integer(0, 1, 64) accepts "64" and rejects "65". Decimals and
            // out-of-range ints fail to parse and become usage errors.
            int value = Integer.parseInt(typed);
            if (value >= min && value <= max) {
                return value;
            }
        } catch (NumberFormatException ignored) {
            // Rejected below.
        }
        throw usage();
    }

    /** The argument as a finite decimal inside {@code min..max}, or a usage error. */
    public double decimal(int index, double min, double max) {
        String typed = arg(index);
        if (typed == null) {
            throw usage();
        }
        try {
            double value = Double.parseDouble(typed);
            // parseDouble accepts "NaN", "Infinity" and "1e3". NaN already fails the range test,
            // and isFinite rejects infinity when a bound is infinite.
            if (value >= min && value <= max && Double.isFinite(value)) {
                return value;
            }
        } catch (NumberFormatException ignored) {
            // Rejected below.
        }
        throw usage();
    }

    /** The usage failure for this command. */
    public CommandFailure usage() {
        // Returned rather than thrown, so callers write throw usage().
        return new CommandFailure(errors.usage(), Placeholders.text("usage", usage));
    }

    /**
     * The same invocation with its first argument dropped, for running a subcommand; {@code usage} is the
     * subcommand's own usage line.
     */
    Invocation shift(String usage) {
        return new Invocation(
                sender, label, Arrays.copyOfRange(args, Math.min(1, args.length), args.length), usage, errors);
    }
}
