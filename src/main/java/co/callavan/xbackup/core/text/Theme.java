package co.callavan.xbackup.core.text;

import co.callavan.xbackup.core.config.Comment;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * Your server's palette, named once and used by every message.
 *
 * <p>Change these values and every use of the tag follows. Gradients and rainbows belong in the
 * prefix or in a message, not in the styles.
 */
public record Theme(
    @Comment({
        "<prefix> starts the default messages. Make it your server's name, such as",
        "\"<dark_gray>[<gradient:#B48CFF:#5EE08A>MyServer</gradient>]</dark_gray> \", or blank for none."
    })
    String prefix,
    @Comment("The colour of message text that has no tag of its own.")
    TextStyle base,
    @Comment("<highlight>: names and values, such as a player or a speed.")
    TextStyle highlight,
    @Comment("<success>: something turned on or done.")
    TextStyle success,
    @Comment("<error>: something refused or turned off.")
    TextStyle error
) {

    /** The default palette. */
    public static final Theme DEFAULTS = new Theme(
        "<#B48CFF>»</#B48CFF> ",
        TextStyle.parse("<gray>"),
        TextStyle.parse("<#B48CFF>"),
        TextStyle.parse("<#5EE08A>"),
        TextStyle.parse("<#FF6B6B>")
    );

    // Every call builds a new Compiled; Message treats that as a reload and drops its cached
    // renders.
    Compiled compile() {
        // The prefix is parsed once, with the role tags, and handed to messages as a ready component.
        final var roleTags = TagResolver.resolver(style("highlight", this.highlight), style("success", this.success), style("error", this.error));
        // The prefix may use the role tags but not <prefix> itself. An empty prefix becomes an
        // empty component.
        final Component rendered = this.prefix.isEmpty() ? Component.empty() : MiniMessage.miniMessage().deserialize(this.prefix, roleTags);

        // Handed over as a ready component, so its own colours and gradients survive and it isn't
        // parsed again per message.
        return new Compiled(
            TagResolver.resolver(roleTags, Placeholder.component("prefix", rendered)),
            this.base.style()
        );
    }

    private static TagResolver style(final String name, final TextStyle style) {
        // Merges the configured style onto the wrapped text; TextStyle.NONE makes the tag add
        // nothing.
        return TagResolver.resolver(name, Tag.styling(actions -> actions.merge(style.style())));
    }

    /** A theme ready to resolve against. */
    record Compiled(TagResolver tags, Style base) {
    }
}
