package co.callavan.xbackup.core;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;

/** Declares permissions to Bukkit and takes back the ones no longer in the desired set. */
final class PermissionRegistry {

    /** What this registry declared, by name. */
    private final Map<String, PermissionDefault> declared = new HashMap<>();

    /**
     * Declares the desired permissions and removes every one declared by an earlier sync that is no
     * longer desired. One it declared gets the new default when the desired one differs; one it
     * didn't declare is another plugin's and is left alone.
     */
    void sync(Map<String, PermissionDefault> desired) {
        PluginManager pm = Bukkit.getPluginManager();

        // Take back what we declared that is no longer desired.
        for (String name : Map.copyOf(declared).keySet()) {
            if (!desired.containsKey(name)) {
                // Only names this registry added itself are ever removed.
                pm.removePermission(name);
                declared.remove(name);
            }
        }

        // Declare the rest.
        desired.forEach((name, defaultValue) -> {
            Permission permission = pm.getPermission(name);
            // The permission is new: add it and remember it as ours. If it already exists and
            // isn't in declared, it belongs to another plugin and is never tracked, so clear()
            // never removes it.
            if (permission == null) {
                pm.addPermission(new Permission(name, defaultValue));
                declared.put(name, defaultValue);
            } else if (declared.containsKey(name) && permission.getDefault() != defaultValue) {
                // Ours, but with a different default: change it in place instead of removing and
                // adding it again.
                permission.setDefault(defaultValue);
                declared.put(name, defaultValue);
            }
        });
    }

    /** Takes back everything this registry declared. */
    void clear() {
        sync(Map.of());
    }
}
