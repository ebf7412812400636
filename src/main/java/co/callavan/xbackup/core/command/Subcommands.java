package co.callavan.xbackup.core.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;

/** Folds subcommands into one {@link Executor} and {@link Completer}. */
public final class Subcommands {

    private Subcommands() {}

    /** Routes the first argument to its spec, checks the spec's permission, and runs it on the remaining arguments. */
    public static Executor executor(List<CommandSpec> specs) {
        return invocation -> {
            // A missing first argument, or one that no spec answers to, falls through to the usage
            // error.
            CommandSpec spec = invocation.arg(0) instanceof String name ? find(specs, name) : null;
            if (spec == null) {
                throw invocation.usage();
            }
            // The permission is checked only after the name resolves, so an unknown name reports
            // usage rather than a permission failure.
            invocation.require(spec.permission());
            spec.executor().execute(invocation.shift(spec.usage()));
        };
    }

    /** Completes the subcommand name from those the sender may use, and delegates deeper arguments to that subcommand. */
    public static Completer completer(List<CommandSpec> specs) {
        return (sender, args) -> {
            // Names are offered both before any argument and while the first is being typed; with
            // no arguments, completion matches against an empty prefix.
            if (args.length <= 1) {
                List<String> names = new ArrayList<>();
                for (CommandSpec spec : specs) {
                    if (allowed(sender, spec)) {
                        names.add(spec.name());
                    }
                }
                return Completions.matching(args.length == 0 ? "" : args[0], names);
            }

            CommandSpec spec = find(specs, args[0]);
            // An unknown or forbidden subcommand completes to nothing, so a sender never sees the
            // deeper arguments of one they can't run.
            if (spec == null || !allowed(sender, spec)) {
                return List.of();
            }
            // The subcommand sees only its own arguments: {"set", "a", "b"} becomes {"a", "b"}.
            return spec.completer().complete(sender, Arrays.copyOfRange(args, 1, args.length));
        };
    }

    /** The subcommand list for usage messages, as {@code <a|b|c>}. */
    public static String names(List<CommandSpec> specs) {
        return "<" + String.join("|", specs.stream().map(CommandSpec::name).toList()) + ">";
    }

    static CommandSpec find(List<CommandSpec> specs, String name) {
        // Lowercased with Locale.ROOT so the result doesn't depend on the server's locale. Names
        // and aliases are compared as stored, so only lowercase ones can match.
        String key = name.toLowerCase(Locale.ROOT);
        for (CommandSpec spec : specs) {
            if (spec.name().equals(key) || spec.aliases().contains(key)) {
                return spec;
            }
        }
        return null;
    }

    private static boolean allowed(CommandSender sender, CommandSpec spec) {
        // A blank permission lets every sender use the subcommand.
        return spec.permission().isBlank() || sender.hasPermission(spec.permission());
    }
}
