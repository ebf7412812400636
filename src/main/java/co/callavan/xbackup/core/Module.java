package co.callavan.xbackup.core;

/**
 * One on/off part of a plugin, such as a listener or a task.
 */
public interface Module {

    /** Turn the part on. */
    default void enable() {
    }

    /** Turn the part off, undoing what {@link #enable()} did. */
    default void disable() {
    }
}
