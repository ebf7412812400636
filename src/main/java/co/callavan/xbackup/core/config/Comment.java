package co.callavan.xbackup.core.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Comment lines written above a record component in the default file. */
@Target(ElementType.RECORD_COMPONENT)
@Retention(RetentionPolicy.RUNTIME)
public @interface Comment {

    /** One or more comment lines, written each prefixed with {@code #}. */
    String[] value();
}
