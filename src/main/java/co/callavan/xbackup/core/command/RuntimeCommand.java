package co.callavan.xbackup.core.command;

import co.callavan.xbackup.core.ErrorMessages;

import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.plugin.Plugin;

/**
 * A {@link CommandSpec} running as a live Bukkit command.
 *
 * <p>Dispatch checks the permission first, then runs the body. The spec is read afresh on every call, so
 * {@link #update(CommandSpec)} takes effect without re-registering the command.
 */
final class RuntimeCommand extends Command implements PluginIdentifiableCommand {

    private final Plugin plugin;

    // Read per invocation, since the messages change at reload.
    private final Supplier<ErrorMessages> errors;

    /**
     * volatile so a spec swapped in by sync is seen by the next dispatch or completion.
     */
    private volatile CommandSpec spec;

    RuntimeCommand(Plugin plugin, CommandSpec spec, Supplier<ErrorMessages> errors) {
        // The aliases are handed to Command once, here. That is why CommandRegistry re-registers a
        // command whose aliases changed.
        super(spec.name(), spec.description(), spec.usage(), spec.aliases());
        this.plugin = plugin;
        this.errors = errors;
        update(spec);
    }

    CommandSpec spec() {
        return spec;
    }

    void update(CommandSpec next) {
        spec = next;
        setDescription(next.description());
        setUsage(next.usage());
        // A blank permission means none.
        setPermission(next.permission().isBlank() ? null : next.permission());
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Read once, so the permission check and the body use the same spec even if an update
        // lands mid-call.
        CommandSpec current = spec;
        ErrorMessages errorCatalogue = errors.get();

        // Returns true after sending the catalogue message, so Bukkit prints no usage text of its
        // own.
        if (!current.permission().isBlank() && !sender.hasPermission(current.permission())) {
            errorCatalogue.noPermission().send(sender);
            return true;
        }

        try {
            current.executor().execute(new Invocation(sender, label, args, current.usage(), errorCatalogue));
        } catch (CommandFailure failure) {
            failure.send(sender);
        } catch (RuntimeException | LinkageError error) {
            plugin.getLogger().log(Level.SEVERE, "/" + label + " failed for " + sender.getName(), error);
            errorCatalogue.failed().send(sender);
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        CommandSpec current = spec;
        // A sender without the permission gets no candidates.
        if (!current.permission().isBlank() && !sender.hasPermission(current.permission())) {
            return List.of();
        }
        try {
            return current.completer().complete(sender, args);
        } catch (RuntimeException error) {
            // A broken completer must not break tabbing.
            plugin.getLogger().log(Level.WARNING, "Tab completion for /" + label + " failed", error);
            return List.of();
        }
    }

    @Override
    public Plugin getPlugin() {
        return plugin;
    }
}
