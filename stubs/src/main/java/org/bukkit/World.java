// Stand-in for the Paper server (org.bukkit API): only what xBackup and bStats call.
package org.bukkit;

import java.io.File;

/** A world: one world folder of the server folder. */
public interface World {

    String getName();

    File getWorldFolder();

    boolean isAutoSave();

    void setAutoSave(boolean value);

    /** Writes what the world holds to its folder. */
    void save(boolean flush);

    Chunk[] getLoadedChunks();
}
