package co.callavan.xbackup.core.config;

/**
 * A config that can't be loaded, edited or saved — because it isn't valid YAML,
 * or because the filesystem refuses.
 *
 * <p>Thrown from {@link ConfigLoader} rather than swallowed: the caller decides
 * whether a broken config is fatal or merely inconvenient.
 */
public final class ConfigException extends Exception {

    /**
     * Keeps the YAML or filesystem failure as the cause, so it can be logged.
     */
    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
