// Stand-in for the Paper server (io.papermc.paper API): only what xBackup calls.
package io.papermc.paper.registry;

import org.bukkit.Registry;

/**
 * The game's registries. The stand-in holds no game content, so asking for them fails, as it does where a
 * server can't reach them.
 */
public interface RegistryAccess {

    static RegistryAccess registryAccess() {
        throw new IllegalStateException("the stand-in server holds no game registries");
    }

    <T> Registry<T> getRegistry(RegistryKey<T> key);
}
