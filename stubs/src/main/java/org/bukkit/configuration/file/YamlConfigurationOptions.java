// Stand-in for the Paper server (org.bukkit API): only what xBackup and bStats call.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** How a {@link YamlConfiguration} is saved: its header, and whether defaults are written too. */
public class YamlConfigurationOptions {

    private List<String> header = List.of();
    private boolean copyDefaults;

    YamlConfigurationOptions() {
    }

    public List<String> getHeader() {
        return header;
    }

    /** The comment lines at the top of the file; a null line is a blank line. */
    public YamlConfigurationOptions setHeader(List<String> lines) {
        this.header = lines == null ? List.of() : new ArrayList<>(lines);
        return this;
    }

    /** The header as one text, lines split at line breaks. */
    public YamlConfigurationOptions header(String value) {
        return setHeader(value == null ? null : Arrays.asList(value.split("\n", -1)));
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
