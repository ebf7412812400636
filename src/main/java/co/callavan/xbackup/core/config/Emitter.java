/*
 * Renders a spec's defaults record as canonical YAML text by hand, appending everything to one
 * shared buffer. render writes the header as comment lines, then the version key, then walks the
 * defaults record depth-first, two spaces deeper per level. Nested records and maps open indented
 * blocks. Every other value goes through scalar, which applies a registered codec first and then
 * quotes anything that isn't a boolean or a number. Map entries are rendered with comments
 * switched off, so only the fixed schema carries Comment lines. Each render call builds a fresh
 * emitter, so the buffer never carries over between files.
 */
package co.callavan.xbackup.core.config;

import co.callavan.xbackup.core.text.Message;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Reflects the defaults instance into a canonical {@code config.yml}.
 *
 * <p>Assumes a validated {@link ConfigSpec}: every value the walk reaches has a scalar form.
 */
final class Emitter {

    /** Keys matching this are written bare; anything else is quoted. */
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9_-]+");

    private static final String INDENT = "  ";

    private final ConfigSpec<?> spec;
    /**
     * The single buffer that record, comment and indent all append to; render returns its
     * contents.
     */
    private final StringBuilder out = new StringBuilder();

    private Emitter(ConfigSpec<?> spec) {
        this.spec = spec;
    }

    static String render(ConfigSpec<?> spec) {
        Emitter emitter = new Emitter(spec);
        for (String line : spec.header) {
            // An empty header line becomes a bare "#", with no trailing space.
            emitter.out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        }
        // The blank line separating the header from the version comment is only written when a
        // header exists.
        if (!spec.header.isEmpty()) {
            emitter.out.append('\n');
        }
        emitter.comment(0, "Managed by the plugin, to carry your settings forward on updates. Don't edit it.");
        emitter.out.append(Writer.VERSION_KEY).append(": ").append(spec.version).append('\n');
        emitter.record(spec.defaults, 0, true);
        return emitter.out.toString();
    }

    private void record(Record record, int depth, boolean commented) {
        for (RecordComponent component : record.getClass().getRecordComponents()) {
            Object value = get(component, record);
            // Decides both the blank line before the key and whether the value opens an indented
            // block instead of a one-line value.
            boolean nested = value instanceof Record || value instanceof Map;
            Comment comment = commented ? component.getAnnotation(Comment.class) : null;

            // Top-level entries, and commented sections, get a blank line before them.
            if (depth == 0 || nested && comment != null) {
                // Top-level keys are all separated by a blank line; deeper keys only get one when
                // they open a commented section.
                out.append('\n');
            }
            if (comment != null) {
                for (String line : comment.value()) {
                    comment(depth, line);
                }
            }
            String key = key(Names.key(component));

            if (value instanceof Record nestedRecord) {
                indent(depth).append(key).append(":\n");
                record(nestedRecord, depth + 1, commented);
            } else if (value instanceof Map<?, ?> map) {
                // Only the declared generic type separates a typed map from a raw Map, so a raw
                // Map component fails here.
                if (!(component.getGenericType() instanceof ParameterizedType)) {
                    throw new IllegalStateException(component + " isn't a typed map");
                }
                // An empty map is written inline as {}, so the key still reads back as a map
                // rather than as null.
                indent(depth).append(key).append(map.isEmpty() ? ": {}\n" : ":\n");
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    indent(depth + 1).append(key(entry.getKey().toString())).append(":\n");
                    // Entry fields sit two levels deeper, one level for the entry's name and one
                    // for its fields, and are written without comments.
                    record((Record) entry.getValue(), depth + 2, false);
                }
            } else {
                indent(depth).append(key).append(": ").append(scalarOrList(value)).append('\n');
            }
        }
    }

    private String scalarOrList(Object value) {
        if (value instanceof List<?> list) {
            // Lists are written in flow style.
            StringBuilder flow = new StringBuilder("[");
            for (int i = 0; i < list.size(); i++) {
                // For example, a list of 1 and 2 becomes [1, 2], and each element is formatted by
                // scalar.
                flow.append(i == 0 ? "" : ", ").append(scalar(list.get(i)));
            }
            return flow.append(']').toString();
        }
        return scalar(value);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private String scalar(Object value) {
        if (value == null) {
            throw new IllegalStateException("a default is null");
        }
        // The codec is looked up by the value's exact runtime class, and its encoded String,
        // Number or Boolean then falls through the checks below.
        Codec codec = spec.codec(value.getClass());
        if (codec != null) {
            value = codec.encode(value);
        }
        // Booleans and whole numbers are written unquoted, so YAML reads them back as their own
        // types.
        if (value instanceof Boolean || value instanceof Integer || value instanceof Long) {
            return value.toString();
        }
        if (value instanceof Double number) {
            return Writer.number(number);
        }
        if (value instanceof Message message) {
            return quote(message.template());
        }
        // For example, a constant ONE_TWO is written as "one-two".
        if (value instanceof Enum<?> constant) {
            // Enum constants are written lowercased, with dashes for underscores.
            return quote(constant.name().toLowerCase(Locale.ROOT).replace('_', '-'));
        }
        return quote(value.toString());
    }

    private void comment(int depth, String text) {
        indent(depth).append(text.isEmpty() ? "#" : "# " + text).append('\n');
    }

    private StringBuilder indent(int depth) {
        return out.append(INDENT.repeat(depth));
    }

    private static String key(String key) {
        // For example, backup-dir stays bare, while "a.b" or "a b" is quoted because the dot or
        // the space falls outside the pattern.
        return PLAIN_KEY.matcher(key).matches() ? key : quote(key);
    }

    /**
     * Double-quotes a string, escaping backslashes, quotes, newlines and tabs; any other control character becomes {@code \xHH}.
     */
    static String quote(String value) {
        StringBuilder quoted = new StringBuilder(value.length() + 2).append('"');
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '\\' -> quoted.append("\\\\");
                case '"' -> quoted.append("\\\"");
                case '\n' -> quoted.append("\\n");
                case '\t' -> quoted.append("\\t");
                default -> {
                    if (ch < 0x20) {
                        // For example, a carriage return (0x0d) is written as \x0d, which a YAML
                        // double-quoted string reads back as the same character.
                        quoted.append(String.format("\\x%02x", (int) ch));
                    } else {
                        quoted.append(ch);
                    }
                }
            }
        }
        return quoted.append('"').toString();
    }

    private static Object get(RecordComponent component, Record record) {
        try {
            return component.getAccessor().invoke(record);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
