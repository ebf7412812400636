// Stand-in for the Paper server (org.bukkit API): only what xBackup and bStats call.
package org.bukkit;

import net.kyori.adventure.key.Key;

/** A registry of the game's content, by key. */
public interface Registry<T> {

    T get(Key key);
}
