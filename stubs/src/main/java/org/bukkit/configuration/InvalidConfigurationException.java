// Stand-in for the Paper server (org.bukkit API): only what xBackup and bStats call.
package org.bukkit.configuration;

/** A configuration text that is not valid YAML, or whose top level is not a map. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
