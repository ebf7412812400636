// Stand-in for the Paper server: the plugin manager's events and permissions.
package standin;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;

/** Hands events to the registered {@code @EventHandler} methods, and keeps the declared permissions. */
final class Events implements PluginManager {

    private final Host host;
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();

    Events(Host host) {
        this.host = host;
    }

    @Override
    public void callEvent(Event event) {
        // As on Paper: an async event may not be called on the main thread, a sync one only there.
        if (event.isAsynchronous() && host.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !host.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
            try {
                listener.callEvent(event);
            } catch (RuntimeException failure) {
                Logger.getLogger("").log(Level.SEVERE, failure.getMessage(), failure.getCause());
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Unlike Bukkit, which throws when the plugin isn't enabled, this stub registers listeners
        // for a plugin in any state.
        Set<Method> methods = new LinkedHashSet<>();
        for (Method method : listener.getClass().getMethods()) methods.add(method);
        for (Method method : listener.getClass().getDeclaredMethods()) methods.add(method);
        for (Method method : methods) {
            if (!method.isAnnotationPresent(EventHandler.class) || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            handlers(method.getParameterTypes()[0]).register(new RegisteredListener(listener, plugin, method));
        }
    }

    /** The event class's own list, from its static getHandlerList, looked up the class tree. */
    private static HandlerList handlers(Class<?> type) {
        for (Class<?> at = type; at != null && at != Event.class; at = at.getSuperclass()) {
            try {
                Method getter = at.getDeclaredMethod("getHandlerList");
                getter.setAccessible(true);
                return (HandlerList) getter.invoke(null);
            } catch (NoSuchMethodException next) {
                // Look in the superclass.
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }

    @Override
    public Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(java.util.Locale.ROOT));
    }

    @Override
    public void addPermission(Permission permission) {
        String name = permission.getName().toLowerCase(java.util.Locale.ROOT);
        if (permissions.putIfAbsent(name, permission) != null) {
            throw new IllegalArgumentException("The permission " + name + " is already defined!");
        }
    }

    @Override
    public void removePermission(String name) {
        permissions.remove(name.toLowerCase(java.util.Locale.ROOT));
    }
}
