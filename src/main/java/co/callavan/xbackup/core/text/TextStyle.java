package co.callavan.xbackup.core.text;

import co.callavan.xbackup.core.config.Codec;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * A text style as written in config, such as {@code "<gray>"} or {@code "<bold><#B48CFF>"}.
 */
public final class TextStyle {

    /** No styling at all. */
    public static final TextStyle NONE = new TextStyle("", Style.empty());

    /**
     * A private-use character, so it won't be confused with text the tags print.
     */
    private static final String MARK = "\uE000";

    /** Reads and writes this as its tags, as the setting is written in config. */
    public static final Codec<TextStyle> CODEC = new Codec<>() {
        @Override
        public TextStyle decode(final Object node) {
            return TextStyle.parse(node.toString());
        }

        @Override
        public Object encode(final TextStyle value) {
            return value.tags;
        }
    };

    private final String tags;

    private final Style style;

    private TextStyle(final String tags, final Style style) {
        this.tags = tags;
        this.style = style;
    }

    /** @return this as MiniMessage tags, exactly as written */
    public String tags() {
        return this.tags;
    }

    /** @return the style, for building a component without MiniMessage */
    public Style style() {
        return this.style;
    }

    /**
     * Reads a text style: MiniMessage tags such as {@code <bold><#B48CFF>}, or just the names,
     * {@code bold #B48CFF}.
     *
     * <p>Only a single colour and decorations are accepted: gradients, rainbows, clicks, hovers and
     * insertions are refused.
     *
     * @param text the tags, or their names
     * @return the style
     * @throws IllegalArgumentException when it holds anything but colour and decoration
     */
    public static TextStyle parse(final String text) {
        final var trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return TextStyle.NONE;
        }

        // Two marks, so a gradient or rainbow shows up as two different styles.
        final var markup = trimmed.startsWith("<") ? trimmed : "<" + String.join("><", trimmed.split("\\s+")) + ">";
        final var rendered = MiniMessage.miniMessage().deserialize(markup + MARK + MARK);
        // Any text besides the marks, such as an unknown tag printed literally, means the input
        // wasn't only styling.
        if (!PlainTextComponentSerializer.plainText().serialize(rendered).equals(MARK + MARK)) {
            throw new IllegalArgumentException("isn't a colour or style, such as <gray> or <#B48CFF><bold>");
        }

        // Every mark must carry the same style.
        final var marks = new ArrayList<Style>();
        // Walks the whole tree, since the marks may sit in nested children that inherit styles
        // from their parents.
        collectMarkStyles(rendered, Style.empty(), marks);
        if (marks.stream().distinct().count() > 1) {
            throw new IllegalArgumentException("can't be a gradient or rainbow; put those in the prefix or a message instead");
        }
        final var style = marks.isEmpty() ? Style.empty() : marks.getFirst();

        // By now the marks share one style, so checking it covers both.
        if (style.clickEvent() != null || style.hoverEvent() != null || style.insertion() != null) {
            throw new IllegalArgumentException("can only be colours and decorations, not clicks or hovers");
        }

        // Keeps the trimmed input, not the built markup. Names written as "bold #B48CFF" save back
        // the same way, and tags() returns them as names.
        return new TextStyle(trimmed, style);
    }

    private static void collectMarkStyles(final Component node, final Style inherited, final List<Style> found) {
        // The node's own values win; the parent's fill only what the node leaves unset.
        final var effective = node.style().merge(inherited, Style.Merge.Strategy.IF_ABSENT_ON_TARGET);
        if (node instanceof TextComponent text) {
            // One entry per mark, so two marks in one text node are both counted.
            text.content().chars().filter(c -> c == MARK.charAt(0)).forEach(c -> found.add(effective));
        }
        for (final var child : node.children()) {
            collectMarkStyles(child, effective, found);
        }
    }

    @Override
    public boolean equals(final Object other) {
        // Equality is by written text: "<gray>" and "gray" give the same style but are not equal.
        return other instanceof TextStyle that && this.tags.equals(that.tags);
    }

    @Override
    public int hashCode() {
        return this.tags.hashCode();
    }

    @Override
    public String toString() {
        return this.tags;
    }
}
