package co.callavan.xbackup.core.command;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.permissions.PermissionDefault;

/**
 * Everything {@link CommandRegistry} needs to put a command on the live tree, as plain data.
 *
 * <p>The spec declares the permission node and its {@link #permissionDefault()}. A blank permission means none.
 *
 * <p>Build one with {@code named(...)...executes(...)}.
 *
 * <p>The name and aliases are stored lower-cased; aliases are stripped, and empty ones, duplicates and ones equal
 * to the name are dropped.
 */
public record CommandSpec(
        String name,
        List<String> aliases,
        String permission,
        PermissionDefault permissionDefault,
        String description,
        String usage,
        Executor executor,
        Completer completer) {

    /**
     * Normalises the name and aliases. Example: name "Backup" with aliases [" BK ", "backup",
     * "bk", ""] becomes name "backup" with aliases ["bk"]. The name is lower-cased but not
     * stripped.
     */
    public CommandSpec {
        String lowerName = name.toLowerCase(Locale.ROOT);
        aliases = aliases.stream()
                .map(alias -> alias.toLowerCase(Locale.ROOT).strip())
                .filter(alias -> !alias.isEmpty() && !alias.equals(lowerName))
                .distinct()
                .toList();
        // Only executor and completer are null-checked here. A null name or alias list fails
        // earlier, in toLowerCase or stream.
        Objects.requireNonNull(executor);
        Objects.requireNonNull(completer);
        name = lowerName;
    }

    public static Builder named(String name) {
        return new Builder(name);
    }

    /** Starts a spec with the toggle's aliases and permission. */
    public static Builder named(String name, Toggle toggle) {
        return named(name)
                .aliases(toggle.aliases())
                .permission(toggle.permission());
    }

    public static final class Builder {

        private final String name;
        private List<String> aliases = List.of();
        /**
         * Blank means no permission check.
         */
        private String permission = "";
        private PermissionDefault permissionDefault = PermissionDefault.OP;
        private String description = "";
        private String usage;
        private Completer completer = Completer.NONE;

        private Builder(String name) {
            this.name = name;
            // The default usage uses the name as passed, before lower-casing: "Backup" gives
            // "/Backup".
            this.usage = "/" + name;
        }

        public Builder aliases(List<String> aliases) {
            this.aliases = aliases;
            return this;
        }

        public Builder permission(String permission) {
            this.permission = permission;
            return this;
        }

        /** The permission node's default. Defaults to {@link PermissionDefault#OP}. */
        public Builder permissionDefault(PermissionDefault permissionDefault) {
            this.permissionDefault = permissionDefault;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder usage(String usage) {
            this.usage = usage;
            return this;
        }

        public Builder completes(Completer completer) {
            this.completer = completer;
            return this;
        }

        /** Finishes the spec with the body that runs for every invocation the permission allowed. */
        public CommandSpec executes(Executor executor) {
            // Each call builds a new record, and the record's constructor applies the
            // normalisation.
            return new CommandSpec(name, aliases, permission, permissionDefault, description, usage, executor, completer);
        }
    }
}
