package co.callavan.xbackup.core.text;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/** Small helpers for building the {@link TagResolver}s messages use for dynamic values. */
public final class Placeholders {

    private Placeholders() {}

    /**
     * Substitutes a plain-text value into a message; the value is not parsed as MiniMessage.
     *
     * @param name  the placeholder name
     * @param value the value, stringified
     * @return the resolver
     */
    public static TagResolver text(final String name, final Object value) {
        // String.valueOf turns a null value into the text "null" instead of failing. Being
        // unparsed, a value holding "<red>" shows as those characters.
        return Placeholder.unparsed(name, String.valueOf(value));
    }

    /**
     * Substitutes a pre-built component, keeping its own styling.
     *
     * @param name      the placeholder name
     * @param component the component to substitute
     * @return the resolver
     */
    public static TagResolver component(final String name, final Component component) {
        return Placeholder.component(name, component);
    }

    /**
     * Substitutes a value before parsing, so it can be used inside another tag's arguments such as a
     * click action. The value has its tags escaped so it can't carry markup of its own.
     *
     * @param name  the placeholder name
     * @param value the value
     * @return the resolver
     */
    public static TagResolver click(final String name, final String value) {
        // Pre-processed values are spliced into the template before parsing, so without the
        // escaping a value like "<red>" would become a tag.
        return TagResolver.resolver(name, Tag.preProcessParsed(MiniMessage.miniMessage().escapeTags(value)));
    }
}
