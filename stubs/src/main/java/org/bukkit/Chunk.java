// Stand-in for the Paper server (org.bukkit API): only what xBackup and bStats call.
package org.bukkit;

/** A loaded chunk, by its chunk coordinates. */
public interface Chunk {

    int getX();

    int getZ();
}
