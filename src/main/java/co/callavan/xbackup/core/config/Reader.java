/*
 * Reads a parsed YAML section onto a record type by reflection, warning and keeping a default
 * wherever a value can't be used. readRoot starts readRecord, which looks up each record
 * component's key in the section. An absent key is either an explicit blank, found by walking the
 * raw map tree held in rawRoot, or a missing key. A present key goes to read, which passes it on
 * to readRecord, readList, readMap or scalar, with a Range check on numbers. Results pile up in
 * the package-visible warnings, missing and blanks lists as a side effect of the read.
 */
package co.callavan.xbackup.core.config;

import co.callavan.xbackup.core.text.Message;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/** Reads YAML onto a record tree, warning and keeping the default wherever a value won't do. */
final class Reader {

    /** A key the file doesn't have, with the default value it was read as. */
    record Missing(ConfigurationSection parent, String key, RecordComponent component, Object value) {}

    /** A key present in the file with no value, the signal for "none", and the empty value it was read as. */
    record Blank(ConfigurationSection parent, String key, Object value) {}

    /**
     * Each warning is a whole sentence that starts with the dotted path, or "The config" at the
     * root.
     */
    final List<String> warnings = new ArrayList<>();
    /**
     * Filled only when trackMissing is true, so absent keys inside map entries never land here.
     */
    final List<Missing> missing = new ArrayList<>();
    final List<Blank> blanks = new ArrayList<>();
    private final ConfigSpec<?> spec;
    /**
     * The raw nested Map tree that isBlank walks to tell an absent key from one written with no
     * value.
     */
    private final Object rawRoot;

    Reader(ConfigSpec<?> spec, Object rawRoot) {
        this.spec = spec;
        this.rawRoot = rawRoot;
    }

    <R extends Record> R readRoot(Class<R> type, ConfigurationSection parent, R defaults) {
        // An empty path marks the root, and missing keys are tracked from here down.
        return readRecord(type, parent, defaults, "", true);
    }

    @SuppressWarnings("unchecked")
    private <R extends Record> R readRecord(
            Class<R> type, Object object, R defaults, String path, boolean trackMissing) {
        // A non-section value gives up the whole record, with one warning, rather than reading it
        // component by component.
        if (!(object instanceof ConfigurationSection section)) {
            warn(path, object, "should be a section of settings");
            return defaults;
        }

        RecordComponent[] components = type.getRecordComponents();
        Object[] values = new Object[components.length];
        // The component types are gathered so the canonical constructor can be looked up by its
        // parameter list.
        Class<?>[] types = new Class<?>[components.length];
        for (int i = 0; i < components.length; i++) {
            RecordComponent c = components[i];
            types[i] = c.getType();
            String key = Names.key(c);
            // The default for this one component, taken from the defaults record through its
            // accessor.
            Object defaultValue = get(c, defaults);
            if (!section.contains(key)) {
                // A key written out with nothing after it is an explicit blank. String, message, list,
                // and map have a natural empty form; anything else keeps its default and warns.
                Object blank = isBlank(join(path, key)) ? blank(c.getType()) : null;
                if (blank != null) {
                    values[i] = blank;
                    blanks.add(new Blank(section, key, blank));
                } else {
                    values[i] = defaultValue;
                    // The blank check is repeated to tell a blank of a type with no empty form
                    // from a truly absent key. For example, an int key written as "port:" warns
                    // and keeps its default, and it is not recorded as missing.
                    if (isBlank(join(path, key))) {
                        warn(join(path, key), null,
                                "is empty; write \"\" for none, and quote values that start with #");
                    } else if (trackMissing) {
                        missing.add(new Missing(section, key, c, defaultValue));
                    }
                }
            } else {
                // Present keys carry on with the same trackMissing flag, so nested records inherit
                // the root's choice.
                values[i] = read(c.getGenericType(), c, section.get(key), defaultValue, join(path, key), trackMissing);
            }
        }

        try {
            // The constructor is looked up by the component types, so the values array must follow
            // component order.
            Constructor<R> ctor = type.getDeclaredConstructor(types);
            return ctor.newInstance(values);
        } catch (InvocationTargetException e) {
            // A constructor that rejected the input throws its exception through the reflection
            // layer, buried in the InvocationTargetException. Unwrap it so the warning gives the
            // reason, and fall back to the defaults for this section.
            if (e.getCause() instanceof IllegalArgumentException bad) {
                warnings.add("%s: %s; using the defaults for this section."
                        .formatted(display(path), bad.getMessage()));
                return defaults;
            }
            // Any other exception from the constructor is not a bad setting, so it is rethrown
            // with its real cause.
            throw new IllegalStateException("couldn't build " + type.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("couldn't build " + type.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private Object read(Type type, RecordComponent component, Object value, Object fallback, String path,
            boolean trackMissing) {
        // A present key that still yields null keeps the fallback and gets an "is empty" warning.
        if (value == null) {
            warn(path, null, "is empty");
            return fallback;
        }
        // Dispatch order: a record type, then List<X>, then Map<String, R>, and anything else is
        // treated as a single value.
        if (type instanceof Class<?> recordType && recordType.isRecord()) {
            return readRecord((Class<Record>) recordType, value, (Record) fallback, path, trackMissing);
        }
        if (type instanceof ParameterizedType parameterized && parameterized.getRawType() == List.class) {
            // The element type is cast to Class, so list elements must be plain, non-generic
            // types.
            return readList((Class<?>) parameterized.getActualTypeArguments()[0], value, fallback, path);
        }
        if (type instanceof ParameterizedType parameterized && parameterized.getRawType() == Map.class) {
            // Only the second type argument, the record type of the values, is used; map keys stay
            // as strings.
            return readMap((Class<Record>) parameterized.getActualTypeArguments()[1], value, fallback, path);
        }
        try {
            Object scalar = scalar((Class<?>) type, value);
            // Range is read only from a record component and applies only to values that come back
            // as Numbers.
            Range range = component == null ? null : component.getAnnotation(Range.class);
            if (range != null && scalar instanceof Number number) {
                double n = number.doubleValue();
                // n != n is the NaN test; NaN fails every comparison, so without it NaN would pass
                // any range. With min 1 and max 10, a value of 0 fails with "must be from 1 to
                // 10".
                if (n != n || n < range.min() || n > range.max()) {
                    throw new IllegalArgumentException("must be " + bounds(range));
                }
            }
            return scalar;
        } catch (IllegalArgumentException e) {
            // Both a parse failure and a range failure land here and keep the fallback. The
            // IllegalStateException from scalar is not caught.
            warn(path, value, e.getMessage());
            return fallback;
        }
    }

    @SuppressWarnings("unchecked")
    private Object readList(Class<?> elementType, Object value, Object fallback, String path) {
        // A lone scalar is read as a one-element list, so "a" becomes ["a"].
        List<Object> raw = value instanceof List<?> list ? (List<Object>) list : List.of(value);
        List<Object> out = new ArrayList<>(raw.size());
        for (int i = 0; i < raw.size(); i++) {
            try {
                // A bad element is skipped on its own rather than failing the list. For an int
                // list [1, x, 3] the result is [1, 3], with a warning at path[1].
                if (raw.get(i) == null) {
                    throw new IllegalArgumentException("is empty");
                }
                out.add(scalar(elementType, raw.get(i)));
            } catch (IllegalArgumentException e) {
                warn(path + "[" + i + "]", raw.get(i), e.getMessage() + ", so it's skipped");
            }
        }
        // The result is an immutable copy, and it can be empty when every element was rejected.
        return List.copyOf(out);
    }

    @SuppressWarnings("unchecked")
    private <R extends Record> Object readMap(Class<R> valueType, Object value, Object fallback, String path) {
        if (!(value instanceof ConfigurationSection section)) {
            warn(path, value, "should be a section");
            return fallback;
        }
        // Each entry uses the spec's template for this record type as its defaults. trackMissing
        // is false, so keys an entry leaves out simply take the template's values.
        Record template = spec.templates.get(valueType);
        Map<String, R> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            // An entry that isn't a section is dropped, and the rest of the map is still read.
            if (!(section.get(key) instanceof ConfigurationSection)) {
                warn(join(path, key), section.get(key), "should be a section of settings, so it's skipped");
                continue;
            }
            out.put(key, readRecord(valueType, section.get(key), (R) template, join(path, key), false));
        }
        // The LinkedHashMap keeps the file's key order, and the returned view can't be modified.
        return Collections.unmodifiableMap(out);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private Object scalar(Class<?> type, Object value) {
        // Composite values can't become one setting, so they fail with a message the caller turns
        // into a warning.
        if (value instanceof ConfigurationSection || value instanceof List<?> || value instanceof Map<?, ?>) {
            throw new IllegalArgumentException("should be a single value");
        }
        // A codec registered with the spec takes precedence over every built-in conversion below.
        Codec codec = spec.codec(type);
        if (codec != null) {
            return codec.decode(value);
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == Message.class) {
            return Message.of(value.toString());
        }
        if (type == boolean.class) {
            if (value instanceof Boolean b) {
                return b;
            }
            // Text is matched case-insensitively, so "Yes" or "OFF" work.
            return switch (value.toString().toLowerCase(Locale.ROOT)) {
                case "true", "yes", "on" -> true;
                case "false", "no", "off" -> false;
                default -> throw new IllegalArgumentException("should be true or false");
            };
        }
        if (type == int.class || type == long.class) {
            long whole = wholeNumber(value);
            // Range check for int. For example, 3000000000 parses as a long but fails with "is too
            // large".
            if (type == int.class && (whole < Integer.MIN_VALUE || whole > Integer.MAX_VALUE)) {
                throw new IllegalArgumentException("is too large");
            }
            // The cast to Object keeps the conditional from promoting the int to long, which would
            // box a Long for an int component.
            return type == int.class ? (Object) (int) whole : whole;
        }
        if (type == double.class) {
            if (value instanceof Number number) {
                return number.doubleValue();
            }
            try {
                return Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("should be a number");
            }
        }
        if (type.isEnum()) {
            // Hyphens map to underscores and case is ignored, so "fast-mode" matches FAST_MODE.
            String name = value.toString().trim().replace('-', '_').toUpperCase(Locale.ROOT);
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(name)) {
                    return constant;
                }
            }
            throw new IllegalArgumentException("should be one of " + Writer.enumNames(type));
        }
        throw new IllegalStateException("no reader for " + type);
    }

    /**
     * The boxed integer types are taken directly. Other Numbers pass only when integral, so 5.0
     * gives 5 while 5.5 falls through to parsing and fails as "should be a whole number".
     */
    private static long wholeNumber(Object value) {
        if (value instanceof Integer || value instanceof Long
                || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number n && n.doubleValue() == Math.rint(n.doubleValue())) {
            return n.longValue();
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("should be a whole number");
        }
    }

    private void warn(String path, Object value, String reason) {
        // For example, path backup.interval, value abc and reason "should be a whole number" give:
        // backup.interval ("abc") should be a whole number; using the default.
        String shown = value == null ? "" : " (\"" + value + "\")";
        warnings.add("%s%s %s; using the default.".formatted(display(path), shown, reason));
    }

    /** A human phrasing of a {@link Range}, for when an out-of-range value is turned away. */
    private static String bounds(Range range) {
        // An open lower bound is tested first; with min 0 and an infinite max the text is "at
        // least 0".
        if (range.min() == Double.NEGATIVE_INFINITY) {
            return "at most " + Writer.number(range.max());
        }
        if (range.max() == Double.POSITIVE_INFINITY) {
            return "at least " + Writer.number(range.min());
        }
        return "from " + Writer.number(range.min()) + " to " + Writer.number(range.max());
    }

    /** Whether the dotted key is present in the raw tree with no value. */
    private boolean isBlank(String path) {
        // True only when every part exists as a Map key and the last one maps to null. For "a.b",
        // {a: {b: null}} gives true, while {a: {}} or a scalar at a gives false.
        Object node = rawRoot;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            if (!(node instanceof Map<?, ?> map) || !map.containsKey(parts[i])) {
                return false;
            }
            node = map.get(parts[i]);
            if (i == parts.length - 1) {
                return node == null;
            }
        }
        return false;
    }

    /** What an explicitly blanked key reads as, or null for a type that has no empty form. */
    private static Object blank(Class<?> type) {
        // The match is on the erased class, so any List or Map component, whatever its type
        // arguments, blanks to an empty collection.
        if (type == String.class) {
            return "";
        }
        if (type == Message.class) {
            return Message.empty();
        }
        if (type == List.class) {
            return List.of();
        }
        if (type == Map.class) {
            return Map.of();
        }
        // Anything else has no blank form, so a key present with no value keeps its default and
        // the reader warns.
        return null;
    }

    private static Object get(RecordComponent component, Record record) {
        try {
            // Reads a component's value from a record through its reflected accessor.
            return component.getAccessor().invoke(record);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String join(String path, String key) {
        // "" with key port gives "port"; "backup" with key port gives "backup.port".
        return path.isEmpty() ? key : path + "." + key;
    }

    private static String display(String path) {
        // The root path is empty, so warnings about it name "The config" instead.
        return path.isEmpty() ? "The config" : path;
    }
}
