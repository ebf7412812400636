package co.callavan.xbackup.core.command;

import co.callavan.xbackup.core.ErrorMessages;
import co.callavan.xbackup.core.task.Tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Puts {@link CommandSpec}s on and off the live command tree, so commands can change at reload.
 *
 * <ul>
 *   <li>Registered commands are {@link RuntimeCommand}s under the plugin's own namespace.</li>
 *   <li>{@link #sync(Collection)} diffs against what is on, so a reload touches only what changed.</li>
 *   <li>A server command holding one of our labels is moved aside on the way on and put back on the way
 *       off.</li>
 * </ul>
 */
public final class CommandRegistry {

    private final Plugin plugin;
    private final String namespace;
    private final Supplier<ErrorMessages> errors;
    private final Tasks tasks;

    // Keyed by command name, in registration order.
    private final Map<String, RuntimeCommand> active = new LinkedHashMap<>();

    // Server commands moved aside when we took their label, so turning our command off can give it back.
    private final Map<String, Command> displaced = new HashMap<>();

    /**
     * Replaced as a whole list after each sync or clear, so readers never see a partial update.
     */
    private volatile List<String> names = List.of();

    public CommandRegistry(Plugin plugin, Supplier<ErrorMessages> errors, Tasks tasks) {
        this.plugin = plugin;
        this.namespace = plugin.getName().toLowerCase(Locale.ROOT);
        this.errors = errors;
        this.tasks = tasks;
    }

    /**
     * Reconciles the live tree with {@code desired}.
     *
     * @return the problems found, as readable lines
     */
    public List<String> sync(Collection<CommandSpec> desired) {
        Map<String, CommandSpec> wanted = new LinkedHashMap<>();
        List<String> problems = new ArrayList<>();
        for (CommandSpec spec : desired) {
            // The first spec with a name wins; later ones are only reported.
            if (wanted.putIfAbsent(spec.name(), spec) != null) {
                problems.add("/" + spec.name() + " is set up twice; the second is skipped.");
            }
        }

        CommandMap map = Bukkit.getCommandMap();
        boolean treeChanged = false;

        // Iterates a copy because unregister() removes from active.
        for (RuntimeCommand live : List.copyOf(active.values())) {
            CommandSpec next = wanted.get(live.getName());
            // A removed command is unregistered. So is one whose aliases changed, and the next
            // loop then registers it again, since it is gone from active.
            if (next == null || !next.aliases().equals(live.spec().aliases())) {
                // Aliases are fixed at registration, so a command whose aliases changed is registered anew.
                unregister(map, live);
                treeChanged = true;
            }
        }

        for (CommandSpec spec : wanted.values()) {
            RuntimeCommand live = active.get(spec.name());
            if (live != null) {
                // A permission change alters which players may see the command, so clients get a
                // refreshed tree.
                treeChanged |= !spec.permission().equals(live.spec().permission());
                // Updated in place, so the registered Bukkit command object stays the same.
                live.update(spec);
            } else {
                problems.addAll(register(map, new RuntimeCommand(plugin, spec, errors)));
                treeChanged = true;
            }
        }

        names = List.copyOf(active.keySet());

        if (treeChanged) {
            // Push the changed command tree to online clients.
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Scheduled per player through tasks.entity rather than called directly.
                tasks.entity(player, player::updateCommands);
            }
        }
        return problems;
    }

    public void clear() {
        CommandMap map = Bukkit.getCommandMap();
        for (RuntimeCommand live : List.copyOf(active.values())) {
            unregister(map, live);
        }
        names = List.of();
    }

    /** The names currently on, for status displays. */
    public List<String> names() {
        return names;
    }

    private List<String> register(CommandMap map, RuntimeCommand command) {
        Map<String, Command> known = map.getKnownCommands();
        List<String> labels = labels(command);

        // Move server commands out of the way so ours takes their labels; they come back when ours goes.
        for (String label : labels) {
            Command current = known.get(label);
            // Only server commands are moved aside. Another plugin's command keeps its label and
            // is reported below.
            if (current != null && !(current instanceof PluginIdentifiableCommand)) {
                displaced.put(label, current);
                known.remove(label);
            }
        }

        map.register(namespace, command);
        active.put(command.getName(), command);

        // Report every label that still belongs to someone else.
        List<String> problems = new ArrayList<>();
        for (String label : labels) {
            Command current = known.get(label);
            // Identity comparison: any label not resolving to this exact object still belongs to
            // someone else.
            if (current != command) {
                problems.add("/%s already belongs to %s, so %s's is /%s:%s. Turn one of them off, or give ours another alias."
                        .formatted(label, ownerName(current), plugin.getName(), namespace, label));
            }
        }
        return problems;
    }

    private void unregister(CommandMap map, RuntimeCommand command) {
        Map<String, Command> known = map.getKnownCommands();

        // Remove every label pointing at this command, the namespaced ones included.
        known.entrySet().stream()
                .filter(entry -> entry.getValue() == command)
                .map(Map.Entry::getKey)
                .toList()
                .forEach(known::remove);

        command.unregister(map);
        active.remove(command.getName());

        for (String label : labels(command)) {
            Command was = displaced.get(label);
            // A displaced command is restored only if its label is now free; otherwise it stays
            // parked in displaced.
            if (was != null && !known.containsKey(label)) {
                known.put(label, was);
                displaced.remove(label);
            }
        }
    }

    private static List<String> labels(RuntimeCommand command) {
        List<String> labels = new ArrayList<>();
        labels.add(command.getName());
        labels.addAll(command.spec().aliases());
        return labels;
    }

    private static String ownerName(Command owner) {
        if (owner instanceof PluginIdentifiableCommand owned) {
            return owned.getPlugin().getName();
        }
        // A label that resolves to nothing is reported as "nothing".
        return owner == null ? "nothing" : "the server";
    }
}
