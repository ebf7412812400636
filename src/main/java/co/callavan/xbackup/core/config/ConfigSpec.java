package co.callavan.xbackup.core.config;

import co.callavan.xbackup.core.text.Message;
import co.callavan.xbackup.core.text.SoundEffect;
import co.callavan.xbackup.core.text.TextStyle;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.bukkit.configuration.ConfigurationSection;

/**
 * A config described from its defaults instance.
 *
 * <p>Build once, then {@link ConfigLoader#load(ConfigSpec, java.nio.file.Path)} the same spec for as long as the plugin runs: nothing on it mutates.
 */
public final class ConfigSpec<C extends Record> {

    final Class<C> type;
    final C defaults;
    final int version;
    final List<String> header;
    /**
     * A TreeMap so that the loader can walk migrations in version order with tailMap.
     */
    final TreeMap<Integer, Migration> migrations;
    final Map<Class<?>, Codec<?>> codecs;
    final Map<Class<?>, Record> templates;
    final Map<String, List<String>> formerDefaults;
    final Predicate<ConfigurationSection> foreign;
    final String foreignNotice;

    private ConfigSpec(Builder<C> b) {
        this.type = b.type;
        this.defaults = b.defaults;
        this.version = b.version;
        // Copies, so builder calls made after build() don't reach this spec; copyOf also rejects
        // null entries.
        this.header = List.copyOf(b.header);
        this.migrations = new TreeMap<>(b.migrations);
        this.codecs = Map.copyOf(b.codecs);
        this.templates = Map.copyOf(b.templates);
        this.formerDefaults = Map.copyOf(b.formerDefaults);
        this.foreign = b.foreign;
        this.foreignNotice = b.foreignNotice;

        // The schema, the former defaults and the migration chain are checked up front, naming the key at fault.
        check(type, type.getSimpleName());
        for (String key : formerDefaults.keySet()) {
            // Each former-default path must name a setting that the defaults instance holds.
            if (Writer.defaultAt(defaults, key) == null) {
                throw new IllegalStateException("former default " + key + " isn't a setting");
            }
        }
        // Every step below the current version must exist: version 3 needs migrate(1, …) and
        // migrate(2, …), and version 1 needs none.
        for (int v = 1; v < version; v++) {
            if (!migrations.containsKey(v)) {
                throw new IllegalStateException("no migration from config version " + v);
            }
        }
    }

    /** Starts a spec around its defaults. */
    public static <C extends Record> Builder<C> builder(Class<C> type, C defaults) {
        return new Builder<>(type, defaults);
    }

    public C defaults() {
        return defaults;
    }

    public int version() {
        return version;
    }

    @SuppressWarnings("unchecked")
    <T> Codec<T> codec(Class<T> type) {
        // The unchecked cast holds because the builder's codec method only ever pairs a class with
        // a Codec of that same type.
        return (Codec<T>) codecs.get(type);
    }

    /**
     * Checks that every reachable type is a record, a scalar, a {@link List} of scalars or a {@link Map} from {@code String} to a templated record.
     */
    private void check(Type type, String path) {
        if (type instanceof Class<?> cls) {
            if (cls.isRecord()) {
                for (RecordComponent component : cls.getRecordComponents()) {
                    // The path grows by each component's config key, so an error names the exact
                    // setting at fault.
                    check(component.getGenericType(), path + "." + Names.key(component));
                }
            } else if (!isScalar(cls)) {
                throw new IllegalStateException(path + ": the config can't hold a " + cls.getName());
            }
        } else if (type instanceof ParameterizedType pt && pt.getRawType() == List.class) {
            Type element = pt.getActualTypeArguments()[0];
            // Only a plain class that is itself a scalar is allowed as the element, so nested
            // lists and wildcards are rejected.
            if (!(element instanceof Class<?> scalar) || !isScalar(scalar)) {
                throw new IllegalStateException(path + ": lists can only hold scalars, not " + element);
            }
        } else if (type instanceof ParameterizedType pt && pt.getRawType() == Map.class) {
            Type[] args = pt.getActualTypeArguments();
            // Map keys must be String, and values a concrete record class.
            if (args[0] != String.class || !(args[1] instanceof Class<?> value) || !value.isRecord()) {
                throw new IllegalStateException(path + ": maps must be Map<String, a record>");
            }
            if (!templates.containsKey(value)) {
                throw new IllegalStateException(path + ": " + value.getSimpleName() + " needs a template");
            }
            // The value record is checked once, with "<name>" standing in for any entry key in
            // error paths.
            check(value, path + ".<name>");
        } else {
            throw new IllegalStateException(path + ": the config can't hold a " + type);
        }
    }

    boolean isScalar(Class<?> cls) {
        // Booleans and numbers count only in primitive form; a boxed Integer or Double component
        // fails unless it has a codec.
        return cls == boolean.class || cls == int.class || cls == long.class || cls == double.class || cls == String.class
                || cls == Message.class || cls.isEnum() || codecs.containsKey(cls);
    }

    public static final class Builder<C extends Record> {

        private final Class<C> type;
        private final C defaults;
        /**
         * Defaults to 1, which requires no migrations.
         */
        private int version = 1;
        private final List<String> header = new ArrayList<>();
        private final Map<Integer, Migration> migrations = new HashMap<>();
        private final Map<Class<?>, Codec<?>> codecs = new HashMap<>();
        private final Map<Class<?>, Record> templates = new HashMap<>();
        private final Map<String, List<String>> formerDefaults = new HashMap<>();
        private Predicate<ConfigurationSection> foreign;
        private String foreignNotice;

        private Builder(Class<C> type, C defaults) {
            this.type = Objects.requireNonNull(type);
            this.defaults = Objects.requireNonNull(defaults);
            // Built-in codecs for the text types.
            codec(TextStyle.class, TextStyle.CODEC);
            codec(SoundEffect.class, SoundEffect.CODEC);
        }

        /** The comment block that opens every written file. */
        public Builder<C> header(String... lines) {
            header.addAll(List.of(lines));
            return this;
        }

        /** The version this defaults instance describes, and that {@code config-version} is written as. */
        public Builder<C> version(int version) {
            this.version = version;
            return this;
        }

        /**
         * The step from {@code fromVersion} to {@code fromVersion + 1}: renamed keys, moved values, reshaped lists.
         */
        public Builder<C> migrate(int fromVersion, Migration migration) {
            // Registering the same fromVersion again replaces the earlier step.
            migrations.put(fromVersion, migration);
            return this;
        }

        /** Teaches the spec to handle a type the reflective core doesn't know. */
        public <T> Builder<C> codec(Class<T> type, Codec<T> codec) {
            codecs.put(type, codec);
            return this;
        }

        /** The default entry a map of {@code type} grows from. */
        public <R extends Record> Builder<C> template(Class<R> type, R template) {
            templates.put(type, template);
            return this;
        }

        /**
         * Values a setting used to default to; on update, a setting still holding one of them is given the new default.
         */
        public Builder<C> formerDefault(String path, String... formerDefaults) {
            // Repeated calls for one path add to its list rather than replace it.
            this.formerDefaults.computeIfAbsent(path, k -> new ArrayList<>()).addAll(List.of(formerDefaults));
            return this;
        }

        /**
         * Files the migration cannot carry forward: a matching file is kept aside as {@code <file>.old} and replaced by the defaults, with the notice reported.
         */
        public Builder<C> foreign(Predicate<ConfigurationSection> foreign, String notice) {
            // A spec holds one foreign test; a later call replaces both the test and the notice.
            this.foreign = foreign;
            this.foreignNotice = notice;
            return this;
        }

        /** Applies a chunk of the builder chain. */
        public Builder<C> apply(UnaryOperator<Builder<C>> step) {
            return step.apply(this);
        }

        public ConfigSpec<C> build() {
            return new ConfigSpec<>(this);
        }
    }
}
