// Stand-in for the Paper server (org.bukkit API): only what xBackup and bStats call.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

/** Events and permissions. */
public interface PluginManager {

    /** Hands the event to every registered handler of its type, in registration order. */
    void callEvent(Event event);

    /** Registers every {@code @EventHandler} method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    Permission getPermission(String name);

    void addPermission(Permission permission);

    void removePermission(String name);
}
