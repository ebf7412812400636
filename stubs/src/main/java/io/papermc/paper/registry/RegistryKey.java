// Stand-in for the Paper server (io.papermc.paper API): only what xBackup calls.
package io.papermc.paper.registry;

import net.kyori.adventure.key.Key;

/** Names one of the game's registries. */
public interface RegistryKey<T> {

    RegistryKey<Object> SOUND_EVENT = () -> Key.key("minecraft", "sound_event");

    Key key();
}
