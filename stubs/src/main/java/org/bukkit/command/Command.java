// Stand-in for the Paper server (org.bukkit API): only what xBackup and bStats call.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A command the command map runs. */
public abstract class Command {

    private final String name;
    private final List<String> aliases;
    private String description;
    private String usageMessage;
    private String permission;

    /**
     * Unlike Bukkit, which turns a null description into an empty string and a null usage into a
     * slash and the name, this stub keeps nulls.
     */
    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.description = description;
        this.usageMessage = usageMessage;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return List.of();
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /** Called when the command leaves the map. */
    public boolean unregister(CommandMap commandMap) {
        return true;
    }
}
