// Stand-in for the Paper server: the command map.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

/** Commands by label: runs a typed line, and completes one. */
final class Commands implements CommandMap {

    private final Map<String, Command> known = new ConcurrentHashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = label(command.getName(), prefix, command);
        for (String alias : command.getAliases()) label(alias, prefix, command);
        return registered;
    }

    private boolean label(String label, String prefix, Command command) {
        String lower = label.toLowerCase(Locale.ROOT).trim();
        known.put(prefix + ":" + lower, command);
        // A label another command holds stays with it; the prefixed label always works.
        return known.putIfAbsent(lower, command) == null;
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        if (words.length == 0) return false;
        String label = words[0].toLowerCase(Locale.ROOT);
        Command command = known.get(label);
        if (command == null) return false;
        // A RuntimeException or LinkageError from the command is logged and reported to the sender
        // right here, and dispatch still returns true, unlike Bukkit's SimpleCommandMap, which
        // wraps such a failure in a CommandException and throws it to its caller.
        try {
            command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException | LinkageError failure) {
            Logger.getLogger("").log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", failure);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        int space = commandLine.indexOf(' ');
        if (space < 0) {
            String typed = commandLine.toLowerCase(Locale.ROOT);
            List<String> labels = new ArrayList<>();
            for (Map.Entry<String, Command> entry : known.entrySet()) {
                String permission = entry.getValue().getPermission();
                if (entry.getKey().startsWith(typed) && (permission == null || sender.hasPermission(permission))) {
                    labels.add(entry.getKey());
                }
            }
            labels.sort(null);
            return labels;
        }
        String label = commandLine.substring(0, space).toLowerCase(Locale.ROOT);
        Command command = known.get(label);
        if (command == null) return null;
        String[] args = commandLine.substring(space + 1).split(" ", -1);
        return command.tabComplete(sender, label, args);
    }

    @Override
    public Map<String, Command> getKnownCommands() {
        return known;
    }
}
