package co.callavan.xbackup.core;

import co.callavan.xbackup.core.text.Theme;

/**
 * The configuration record every plugin built on this core carries. Declares only what the core's features need:
 * the {@link #theme()} behind its messages, the {@link #errorMessages() error messages}, and
 * {@link #updateChecker()}.
 */
public interface XenaConfig {

    /** The theme behind the plugin's messages. */
    Theme theme();

    /** The wording for the errors the core itself raises. */
    ErrorMessages errorMessages();

    /**
     * Read at every apply: its enabled() flag starts or stops the update checker and decides
     * whether the join notice is registered.
     */
    UpdateCheckerSettings updateChecker();
}
