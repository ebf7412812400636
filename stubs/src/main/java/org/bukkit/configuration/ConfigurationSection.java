// Stand-in for the Paper server (org.bukkit API): only what xBackup and bStats call.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** A map of settings by key; paths join keys with dots. Comments belong to the key they stand above. */
public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    boolean isSet(String path);

    /** The path of this section from the root; "" for the root. */
    String getCurrentPath();

    Object get(String path);

    /** Sets a value; null removes the key, a map becomes a section. */
    void set(String path, Object value);

    /** A new, empty section at the path, replacing what was there. */
    ConfigurationSection createSection(String path);

    String getString(String path);

    String getString(String path, String def);

    boolean getBoolean(String path, boolean def);

    boolean isConfigurationSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    void addDefault(String path, Object value);

    /** Sets the comment lines above the key; a null line is a blank line. */
    void setComments(String path, List<String> comments);

    void setInlineComments(String path, List<String> comments);
}
