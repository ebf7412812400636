package co.callavan.xbackup.core.config;

/**
 * How one type reads and writes a single scalar.
 *
 * <p>A record component of this type is one key holding that value.
 */
public interface Codec<T> {

    /** Reads a value from its raw YAML form. */
    T decode(Object raw);

    /** Writes the value as a raw YAML scalar: a {@code String}, a {@code Number} or a {@code Boolean}. */
    Object encode(T value);
}
