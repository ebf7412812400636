// Stand-in for the Paper server (org.bukkit API): only what xBackup and bStats call.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** One {@code @EventHandler} method of a registered listener. */
public class RegisteredListener {

    private final Listener listener;
    private final Plugin plugin;
    private final Method method;
    private final Class<?> eventType;

    public RegisteredListener(Listener listener, Plugin plugin, Method method) {
        this.listener = listener;
        this.plugin = plugin;
        this.method = method;
        this.eventType = method.getParameterTypes()[0];
        method.setAccessible(true);
    }

    public Listener getListener() {
        return listener;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    /** Hands the event to the method, when it is of the type the method takes. */
    public void callEvent(Event event) {
        if (!eventType.isInstance(event)) return;
        try {
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Could not pass event " + event.getEventName() + " to "
                    + plugin.getName(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
