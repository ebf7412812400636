// Stand-in for the Paper server (org.bukkit API): only what xBackup and bStats call.
package org.bukkit.event;

/** An event a listener can call off. */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
