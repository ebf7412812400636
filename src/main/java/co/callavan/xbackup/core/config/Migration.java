package co.callavan.xbackup.core.config;

import org.bukkit.configuration.ConfigurationSection;

/** One step from a config version to the next: renamed keys, moved values, reshaped lists. */
@FunctionalInterface
public interface Migration {

    /** Mutates the tree in place. */
    void apply(ConfigurationSection config);
}
