// Stand-in for the Paper server (org.bukkit API): only what xBackup and bStats call.
package org.bukkit.event;

/** Something that happened, handed to the listeners of its {@link HandlerList}. */
public abstract class Event {

    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() {
        return async;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
