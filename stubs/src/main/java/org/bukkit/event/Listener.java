// Stand-in for the Paper server (org.bukkit API): only what xBackup and bStats call.
package org.bukkit.event;

/** Holds {@link EventHandler} methods. */
public interface Listener {
}
