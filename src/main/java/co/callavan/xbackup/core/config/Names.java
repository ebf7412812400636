package co.callavan.xbackup.core.config;

import java.lang.reflect.RecordComponent;

/** The {@code config.yml} key of a record component. */
public final class Names {

    private Names() {}

    /**
     * The key given by {@link Key}, else the component's Java name in kebab-case: {@code skipWhenIdle} is
     * {@code skip-when-idle}.
     */
    public static String key(RecordComponent component) {
        Key key = component.getAnnotation(Key.class);
        if (key != null) {
            return key.value();
        }
        return component.getName().replaceAll("([a-z0-9])([A-Z])", "$1-$2").toLowerCase(java.util.Locale.ROOT);
    }
}
