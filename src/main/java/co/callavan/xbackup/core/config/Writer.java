/*
 * Turns record trees into Bukkit config sections and keeps the file's comments in step with
 * Comment annotations. recomment rewrites the header and the per-key comments, but only for keys
 * the file already has. refreshDefaults swaps string values that still equal a listed former
 * default for the current default. add writes one component into an existing section; write sends
 * records to nested sections, maps to sections of uncommented records, and lists and other values
 * through scalar. scalar, enumNames and number give the on-disk form of values, and Reader uses
 * the last two for its messages.
 */
package co.callavan.xbackup.core.config;

import co.callavan.xbackup.core.text.Message;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Turns a record tree into YAML, carrying each component's documentation onto its key. */
final class Writer {

    /** The key the config's version is kept under. */
    static final String VERSION_KEY = "config-version";

    private Writer() {}

    /**
     * Rewrites the documentation on everything the file already holds, taking the text from the type.
     * It only touches the comments of keys the file already has.
     */
    static void recomment(ConfigSpec<?> spec, YamlConfiguration file) {
        file.options().setHeader(spec.header);
        List<String> note = List.of(
                "Managed by the plugin, to carry your settings forward on updates. Don't edit it.");
        // The version key always gets this fixed note, whatever comment the file held before.
        file.setComments(VERSION_KEY, note);
        // The walk follows the class of the defaults record, taking comment text from the type,
        // not from values.
        recomment(file, spec.defaults.getClass(), 0);
    }

    private static void recomment(
            ConfigurationSection section, Class<?> type, int depth) {
        for (RecordComponent c : type.getRecordComponents()) {
            String key = Names.key(c);
            // Keys absent from the file are skipped, so this pass never adds settings.
            if (!section.contains(key)) {
                continue;
            }
            // Top-level keys, and record or map keys with a comment, get a blank line before them.
            boolean group = c.getType().isRecord() || c.getType() == Map.class;
            Comment annotation = c.getAnnotation(Comment.class);
            List<String> lines = new ArrayList<>();
            if (depth == 0 || group && annotation != null) {
                // The null entry stands for the blank line put before the comment.
                lines.add(null);
            }
            if (annotation != null) {
                lines.addAll(Arrays.asList(annotation.value()));
            }
            section.setComments(key, lines);
            // Inline comments are cleared so only the annotation text remains on the key.
            section.setInlineComments(key, List.of());
            // Only record components recurse; the entries under a map key keep whatever comments
            // they have.
            if (c.getType().isRecord() && section.get(key) instanceof ConfigurationSection nested) {
                recomment(nested, c.getType(), depth + 1);
            }
        }
    }

    /**
     * Replaces values that still hold a default an earlier version shipped with the current default.
     * A value that isn't one of those former defaults is left exactly as written.
     *
     * @return how many keys were refreshed
     */
    static int refreshDefaults(ConfigSpec<?> spec, ConfigurationSection section) {
        int refreshed = 0;
        for (var entry : spec.formerDefaults.entrySet()) {
            String key = entry.getKey();
            // Only string values that exactly match one of the key's former defaults are touched.
            // A number, or text the user changed, is left alone.
            if (!(section.get(key) instanceof String current) || !entry.getValue().contains(current)) {
                continue;
            }
            Object fresh = defaultAt(spec.defaults, key);
            // The count goes up only for a real change: a key with no current default, or one
            // already holding it, is skipped.
            if (fresh == null || current.equals(scalar(spec, fresh))) {
                continue;
            }
            // The fresh default is encoded through scalar, so enums and codec types are written in
            // their file form.
            section.set(key, scalar(spec, fresh));
            refreshed++;
        }
        return refreshed;
    }

    /** The default the current type carries at a dotted key, or null when no such key exists. */
    static Object defaultAt(Object defaults, String key) {
        Object node = defaults;
        // Each dotted part is resolved through a record's component keys or a map's keys. An
        // unknown part, or a scalar reached midway, ends the walk with null.
        for (String part : key.split("\\.")) {
            if (node instanceof Record r) {
                Object next = null;
                for (RecordComponent c : r.getClass().getRecordComponents()) {
                    if (Names.key(c).equals(part)) {
                        try {
                            next = c.getAccessor().invoke(r);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
                node = next;
            } else if (node instanceof Map<?, ?> m) {
                node = m.get(part);
            } else {
                return null;
            }
        }
        return node;
    }

    /** Writes a single entry onto an existing section. */
    static void add(ConfigSpec<?> spec, ConfigurationSection parent, String key, RecordComponent component,
            Object value) {
        // The depth comes from the parent's path, so the blank-line rule matches where the key
        // sits in the file.
        write(spec, parent, key, component, component.getGenericType(), value, depth(parent));
    }

    private static void writeRecord(ConfigSpec<?> spec, ConfigurationSection parent, Record record, int depth) {
        for (RecordComponent c : record.getClass().getRecordComponents()) {
            Object value;
            try {
                value = c.getAccessor().invoke(record);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            write(spec, parent, Names.key(c), c, c.getGenericType(), value, depth);
        }
    }

    @SuppressWarnings("unchecked")
    private static void write(ConfigSpec<?> spec, ConfigurationSection parent, String key, RecordComponent component,
            Type type, Object value, int depth) {
        // Top-level keys, and section keys with a comment, get a blank line before them.
        boolean nested = false;
        if (type instanceof Class<?> recordType && recordType.isRecord()) {
            ConfigurationSection section = parent.createSection(key);
            // Nested record components are written one depth further in, which turns off their
            // top-level blank line.
            writeRecord(spec, section, (Record) value, depth + 1);
            nested = true;
        } else if (type instanceof ParameterizedType parameterized && parameterized.getRawType() == Map.class) {
            ConfigurationSection section = parent.createSection(key);
            Map<String, Record> entries = (Map<String, Record>) value;
            for (Map.Entry<String, Record> entry : entries.entrySet()) {
                ConfigurationSection child = section.createSection(entry.getKey());
                // Map entries are written without any annotation comments.
                writeUncommented(spec, child, entry.getValue());
            }
            nested = true;
        } else if (value instanceof List<?> list) {
            // Each list element is encoded on its own, so a list of enums becomes a list of
            // hyphenated names.
            parent.set(key, list.stream().map(e -> scalar(spec, e)).toList());
        } else {
            parent.set(key, scalar(spec, value));
        }

        Comment annotation = component == null ? null : component.getAnnotation(Comment.class);
        List<String> lines = new ArrayList<>();
        // Top-level keys, and sections that carry a comment, get a leading blank line.
        if (depth == 0 || (nested && annotation != null)) {
            lines.add(null);
        }
        if (annotation != null) {
            lines.addAll(Arrays.asList(annotation.value()));
        }
        // With nothing to add, no comment call is made on this key.
        if (!lines.isEmpty()) {
            parent.setComments(key, lines);
        }
    }

    private static void writeUncommented(ConfigSpec<?> spec, ConfigurationSection section, Record record) {
        for (RecordComponent c : record.getClass().getRecordComponents()) {
            Object value;
            try {
                value = c.getAccessor().invoke(record);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            String key = Names.key(c);
            // Nested records within an entry are also written without comments, one section per
            // record.
            if (value instanceof Record r) {
                writeUncommented(spec, section.createSection(key), r);
            } else if (value instanceof List<?> list) {
                section.set(key, list.stream().map(e -> scalar(spec, e)).toList());
            } else {
                section.set(key, scalar(spec, value));
            }
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object scalar(ConfigSpec<?> spec, Object value) {
        // The codec is looked up by the value's runtime class, not the declared type.
        Codec codec = spec.codec(value.getClass());
        if (codec != null) {
            return codec.encode(value);
        }
        if (value instanceof Message message) {
            return message.template();
        }
        if (value instanceof Enum<?> e) {
            // FAST_MODE becomes "fast-mode", the form Reader's enum parsing accepts back.
            return e.name().toLowerCase(Locale.ROOT).replace('_', '-');
        }
        return value;
    }

    private static int depth(ConfigurationSection section) {
        String path = section.getCurrentPath();
        // "backup.limits" gives 2, and a root section with a null or empty path gives 0.
        return path == null || path.isEmpty() ? 0 : path.split("\\.").length;
    }

    static String enumNames(Class<?> type) {
        // Lists every constant in the same hyphenated lower-case form, joined with commas, for
        // Reader's warning text.
        return Arrays.stream(type.getEnumConstants())
                .map(c -> ((Enum<?>) c).name().toLowerCase(Locale.ROOT).replace('_', '-'))
                .collect(Collectors.joining(", "));
    }

    static String number(double n) {
        // 5.0 is shown as "5" and 2.5 as "2.5".
        return n == Math.rint(n) ? Long.toString((long) n) : Double.toString(n);
    }
}
