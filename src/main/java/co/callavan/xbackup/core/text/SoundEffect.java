package co.callavan.xbackup.core.text;

import co.callavan.xbackup.core.config.Codec;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.Locale;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.key.InvalidKeyException;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

/**
 * A sound cue, read from a setting: a sound name, then optionally a volume and a pitch. The volume
 * and pitch fall back to 1 when omitted; the volume must be from 0 to 10, the pitch from 0.5 to 2.
 * {@link #NONE} is the cue that plays nothing, written as a blank setting.
 */
public final class SoundEffect {

    /** The cue that plays nothing. */
    public static final SoundEffect NONE = new SoundEffect("", null);

    /** Reads and writes a cue as its written form. */
    public static final Codec<SoundEffect> CODEC = new Codec<>() {
        @Override
        public SoundEffect decode(final Object node) {
            return SoundEffect.parse(node.toString());
        }

        @Override
        public Object encode(final SoundEffect value) {
            // Writes back the trimmed text with its original case, so a saved setting keeps how it
            // was written.
            return value.text;
        }
    };

    private final String text;

    private final Sound sound;

    private SoundEffect(final String text, final Sound sound) {
        this.text = text;
        this.sound = sound;
    }

    /**
     * Reads a cue from its written form: a name, optionally a volume and a pitch after it.
     *
     * <p>The name is not checked against the registry here; see {@link #isKnown()}.
     *
     * @param text the name and optional volume and pitch
     * @return the cue
     * @throws IllegalArgumentException when it isn't a name with an optional volume and pitch after it
     */
    public static SoundEffect parse(final String text) {
        // Blank input splits to a single empty part, which is how a blank setting becomes NONE.
        final var parts = text.trim().toLowerCase(Locale.ROOT).split("\\s+");
        if (parts[0].isEmpty()) {
            return SoundEffect.NONE;
        }
        if (parts.length > 3) {
            throw new IllegalArgumentException("should be a sound name, then optionally a volume and a pitch");
        }

        final Key key;
        try {
            // A name without a namespace, such as block.ender_chest.open, falls in the minecraft
            // namespace.
            key = Key.key(parts[0]);
        } catch (final InvalidKeyException e) {
            throw new IllegalArgumentException("isn't a sound name, such as block.ender_chest.open");
        }

        final float volume = parts.length > 1 ? number(parts[1], 0, 10, "a volume from 0 to 10") : 1f;
        final float pitch = parts.length > 2 ? number(parts[2], 0.5f, 2, "a pitch from 0.5 to 2") : 1f;

        // Cues default to the block source; play(audience, source) swaps it per call.
        return new SoundEffect(text.trim(), Sound.sound(key, Sound.Source.BLOCK, volume, pitch));
    }

    private static float number(final String text, final float minimum, final float maximum, final String range) {
        try {
            final float value = Float.parseFloat(text);
            // Both bounds are inclusive. NaN fails both comparisons and Infinity exceeds the
            // maximum, so both are refused.
            if (value >= minimum && value <= maximum) {
                return value;
            }
        } catch (final NumberFormatException ignored) {
            // Reported below, with what was expected.
        }
        throw new IllegalArgumentException("should have " + range + " after the name");
    }

    /**
     * Whether the sound is in the game's registry. Where the registry can't be reached, the name
     * counts as known.
     *
     * @return whether the sound exists here
     */
    public boolean isKnown() {
        // NONE has no name to look up, so it always counts as known.
        if (this.sound == null) {
            return true;
        }
        try {
            return RegistryAccess.registryAccess().getRegistry(RegistryKey.SOUND_EVENT)
                .get(this.sound.name()) != null;
        } catch (final RuntimeException | LinkageError e) {
            return true;
        }
    }

    /** @return whether this cue plays nothing */
    public boolean isNone() {
        return this.sound == null;
    }

    /**
     * Plays the cue for someone.
     *
     * @param audience who hears it
     */
    public void play(final Audience audience) {
        if (this.sound != null) {
            // Emitter.self plays the sound on the listener itself.
            audience.playSound(this.sound, Sound.Emitter.self());
        }
    }

    /**
     * Plays the cue for someone on the given sound source instead of its own.
     *
     * @param audience who hears it
     * @param source   the sound source
     */
    public void play(final Audience audience, final Sound.Source source) {
        if (this.sound != null) {
            audience.playSound(Sound.sound(this.sound).source(source).build(), Sound.Emitter.self());
        }
    }

    @Override
    public boolean equals(final Object other) {
        // Equality is by written text, so "Block.Ender_chest.open" and "block.ender_chest.open"
        // differ even though both parse to the same sound.
        return other instanceof SoundEffect that && this.text.equals(that.text);
    }

    @Override
    public int hashCode() {
        return this.text.hashCode();
    }

    @Override
    public String toString() {
        return this.text;
    }
}
