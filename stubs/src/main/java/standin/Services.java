// Stand-in for the Paper server: the services plugins offer each other.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Providers by service interface; a load gets the one of highest priority. */
final class Services implements ServicesManager {

    private record Provider(Object provider, Plugin plugin, ServicePriority priority) {}

    private final Map<Class<?>, List<Provider>> providers = new ConcurrentHashMap<>();

    /**
     * Unlike Bukkit's services manager, which fires a ServiceRegisterEvent here and a
     * ServiceUnregisterEvent on unregister, this stub fires no event for either.
     */
    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<Provider> list = new ArrayList<>(providers.getOrDefault(service, List.of()));
        list.add(new Provider(provider, plugin, priority));
        list.sort(Comparator.comparing(Provider::priority).reversed());
        providers.put(service, List.copyOf(list));
    }

    @Override
    public synchronized void unregister(Class<?> service, Object provider) {
        List<Provider> list = new ArrayList<>(providers.getOrDefault(service, List.of()));
        list.removeIf(registered -> registered.provider() == provider);
        providers.put(service, List.copyOf(list));
    }

    @Override
    public <T> T load(Class<T> service) {
        List<Provider> list = providers.getOrDefault(service, List.of());
        return list.isEmpty() ? null : service.cast(list.get(0).provider());
    }
}
