package co.callavan.xbackup.server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The window where worlds aren't saving on their own. A backup opens it, worlds are
 * turned off as they are handed in (a world that was already off is left alone and
 * isn't turned back on), and everything this gate turned off comes back on when it
 * closes.
 *
 * @param <W> the platform's world type.
 */
final class AutosaveGate<W>
{
    /** Reads and sets a world's autosave flag. */
    interface Switch<W>
    {
        boolean isOn(W world);

        void set(W world, boolean on);
    }

    /** Shared by every instance, so two gates never change the flags at the same time. */
    private static final Object LOCK = new Object();

    private final Switch<W> worlds;

    /** Guarded by {@link #LOCK}: whether the gate is open. */
    private boolean wanted;

    /** Guarded by {@link #LOCK}: the worlds this gate turned off, to turn back on at close. */
    private final Set<W> off = new LinkedHashSet<>();

    AutosaveGate(Switch<W> worlds)
    {
        this.worlds = worlds;
    }

    /** Opens the gate; worlds are turned off later, by {@link #turnOff}. */
    void open()
    {
        synchronized (LOCK)
        {
            wanted = true;
        }
    }

    /**
     * Turns off every given world whose autosave is on, remembering it for {@link #close}.
     *
     * @return every world this gate holds off now, or {@code null} if the gate isn't open,
     *         in which case nothing is changed.
     */
    List<W> turnOff(Iterable<W> saving)
    {
        synchronized (LOCK)
        {
            // Null, not an empty list, so callers can tell a closed gate from one holding no
            // worlds.
            if (!wanted) return null;
            // Only worlds found on are taken, so close never turns on a world someone else turned
            // off. A world already taken reads as off and isn't added twice.
            for (W world : saving)
                if (worlds.isOn(world))
                {
                    worlds.set(world, false);
                    off.add(world);
                }
            // A copy, so the caller can read it after LOCK is released.
            return new ArrayList<>(off);
        }
    }

    /** Whether the gate is open. */
    boolean wanted()
    {
        synchronized (LOCK)
        {
            return wanted;
        }
    }

    /**
     * Closes the gate and turns back on every world it turned off. A world that fails to
     * take the flag is skipped, so the rest still get theirs.
     */
    void close()
    {
        synchronized (LOCK)
        {
            wanted = false;
            // Every held world is tried even if one throws.
            for (W world : off)
                try
                {
                    worlds.set(world, true);
                } catch (RuntimeException ignored)
                {
                }
            // Cleared even for worlds that failed to switch back on, so they aren't retried by a
            // later close.
            off.clear();
        }
    }

    /** The worlds this gate is holding off right now. */
    List<W> held()
    {
        synchronized (LOCK)
        {
            return new ArrayList<>(off);
        }
    }
}
