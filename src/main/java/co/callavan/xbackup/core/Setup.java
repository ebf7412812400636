package co.callavan.xbackup.core;

import co.callavan.xbackup.core.command.CommandSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.bukkit.permissions.PermissionDefault;

/** The plugin's wiring: what it registers, what it permits, and what it runs. */
public final class Setup {

    final List<CommandSpec> commands = new ArrayList<>();
    final Map<String, PermissionDefault> permissions = new LinkedHashMap<>();
    final Map<String, Supplier<Module>> modules = new LinkedHashMap<>();
    final List<CommandSpec> subcommands = new ArrayList<>();
    final Set<String> reserved = new HashSet<>();

    Setup() {
    }

    void reserve(Collection<String> labels) {
        // Lowercased with Locale.ROOT so the server's locale can't change how a label is cased.
        labels.forEach(label -> reserved.add(label.toLowerCase(Locale.ROOT)));
    }

    /** Labels the plugin already has. */
    public Set<String> taken() {
        // A fresh set each call, so callers can change it without touching reserved.
        Set<String> taken = new HashSet<>(reserved);
        for (CommandSpec spec : commands) {
            taken.add(spec.name());
            taken.addAll(spec.aliases());
        }
        return taken;
    }

    /** Registers a top-level command. Its permission is declared too, as if handed to {@link #permission}. */
    public void command(CommandSpec spec) {
        commands.add(spec);
        permission(spec.permission(), spec.permissionDefault());
    }

    /** Registers a subcommand. Its permission is declared too. */
    public void subcommand(CommandSpec spec) {
        subcommands.add(spec);
        permission(spec.permission(), spec.permissionDefault());
    }

    /** The top-level commands registered so far. */
    public List<CommandSpec> commands() {
        // A copy, so the only way to add a command is command(), which also declares its
        // permission.
        return List.copyOf(commands);
    }

    /** Declares a permission; the first default given for a name wins. Blank names are ignored. */
    public void permission(String permission, PermissionDefault defaultValue) {
        // A blank permission means none, and nothing is declared. The name must not be null.
        if (!permission.isBlank()) {
            // putIfAbsent: when a command and a subcommand share a permission name, the default of
            // whichever was registered first is kept.
            permissions.putIfAbsent(permission, defaultValue);
        }
    }

    /** Adds a module under a key; the supplier builds it when it turns on. */
    public void module(String key, Supplier<Module> factory) {
        // Registering a key a second time replaces the earlier factory.
        modules.put(key, factory);
    }
}
