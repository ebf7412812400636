package co.callavan.xbackup.core.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Spells out the {@code config.yml} key for a record component, overriding the
 * default derived from its Java name.
 */
@Target(ElementType.RECORD_COMPONENT)
@Retention(RetentionPolicy.RUNTIME)
public @interface Key {
    /**
     * The exact key text; a key with characters outside A-Z, a-z, 0-9, _ and - is written quoted.
     */
    String value();
}
