// Stand-in for the Paper server (org.bukkit API): only what xBackup and bStats call.
package org.bukkit.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event type. */
public class HandlerList {

    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<RegisteredListener> listeners = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    public void register(RegisteredListener listener) {
        listeners.add(listener);
    }

    public RegisteredListener[] getRegisteredListeners() {
        return listeners.toArray(RegisteredListener[]::new);
    }

    /** Takes the listener's handlers out of every event's list. */
    public static void unregisterAll(Listener listener) {
        for (HandlerList list : ALL) list.listeners.removeIf(registered -> registered.getListener() == listener);
    }

}
