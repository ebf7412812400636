package co.callavan.xbackup.core.text;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * A config-editable message.
 *
 * <p>Messages are MiniMessage written in your config. The theme tags are defined in one place
 * ({@link #theme}); plain MiniMessage works too. Dynamic values come in as placeholders.
 */
public final class Message {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    /**
     * Its identity marks the empty message. isEmpty compares references, so blank templates must
     * all map to this one instance.
     */
    private static final Message EMPTY = new Message("");

    /**
     * Volatile so a reload on one thread reaches renders on others. Starts at the defaults so
     * rendering still works before theme() is called.
     */
    private static volatile Theme.Compiled theme = Theme.DEFAULTS.compile();

    private final String template;

    /** The last parse without per-call tags, together with the theme it was parsed against. */
    private volatile Parsed parsed;

    private Message(final String template) {
        this.template = template;
    }

    /**
     * Wraps a template. Blank becomes {@link #empty}; real templates are parsed on first use.
     *
     * @param template a MiniMessage template
     * @return the message
     */
    public static Message of(final String template) {
        return template.isBlank() ? EMPTY : new Message(template);
    }

    /**
     * The message that renders to nothing and sends nothing.
     *
     * @return the empty message
     */
    public static Message empty() {
        return EMPTY;
    }

    /**
     * Sets the palette. Call once at startup or on reload, before rendering.
     *
     * @param theme the server's theme
     */
    public static void theme(final Theme theme) {
        Message.theme = theme.compile();
    }

    /** @return the raw template, for logging or re-saving */
    public String template() {
        return this.template;
    }

    /** @return whether this is the empty message */
    public boolean isEmpty() {
        return this == EMPTY;
    }

    /**
     * Renders to a component. Without per-call tags the result is cached until the theme changes;
     * with them the template is parsed fresh each time.
     *
     * @param extra per-call tags, reflecting runtime values
     * @return the coloured component
     */
    public Component render(final TagResolver... extra) {
        if (this.isEmpty()) {
            return Component.empty();
        }

        // One volatile read: cache, hit or rebuild, against the palette of that same read.
        final var theme = Message.theme;
        // Per-call tags change the output, so these renders are never cached.
        if (extra.length > 0) {
            return MINI_MESSAGE.deserialize(this.template, TagResolver.resolver(theme.tags(), TagResolver.resolver(extra)));
        }

        // Concurrent callers may each rebuild. The last write wins, and each caller returns a
        // component parsed against the theme it read.
        var cached = this.parsed;
        // Compared by identity. Every theme() call compiles a new palette, so even an unchanged
        // reload invalidates the cache.
        if (cached == null || cached.theme != theme) {
            cached = new Parsed(theme, MINI_MESSAGE.deserialize(this.template, theme.tags()));
            this.parsed = cached;
        }
        return cached.component;
    }

    /**
     * Sends this message to an audience.
     *
     * @param audience who receives it
     * @param extra    per-call tags, reflecting runtime values
     */
    public void send(final Audience audience, final TagResolver... extra) {
        if (!this.isEmpty()) {
            audience.sendMessage(this.chat(extra));
        }
    }

    /**
     * Renders for chat: like {@link #render}, but wrapped in the theme's {@code base} style so plain
     * text inherits its colour.
     *
     * @param extra per-call tags, reflecting runtime values
     * @return the coloured component
     */
    public Component chat(final TagResolver... extra) {
        final var rendered = this.render(extra);
        final var theme = Message.theme;
        // With no base style, the rendered component is returned without a wrapper.
        return theme.base().isEmpty()
            ? rendered
            : Component.text().style(theme.base()).append(rendered).build();
    }

    /** A deserialized component against the palette it was parsed with. */
    private record Parsed(Theme.Compiled theme, Component component) {}

    @Override
    public boolean equals(final Object other) {
        // Equality and hashing use the template only, not the cached parse.
        return other instanceof Message that && this.template.equals(that.template);
    }

    @Override
    public int hashCode() {
        return this.template.hashCode();
    }

    @Override
    public String toString() {
        return this.template;
    }
}
