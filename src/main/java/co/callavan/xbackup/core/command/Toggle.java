package co.callavan.xbackup.core.command;

import java.util.List;

/** Implemented by a subcommand's enum constants that switch something on or off. */
public interface Toggle {

    /** The state this constant sets. */
    boolean enabled();

    /** Extra accepted spellings, beside the constant's own name. */
    List<String> aliases();

    /** The permission needed to use this constant. */
    String permission();
}
