/*
 * Bukkit event carrying two strings, the backup's reason and the problem reported for it, each
 * read back through a plain getter.
 */
package co.callavan.xbackup.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class BackupFailedEvent extends Event {

    /**
     * One handler list shared by every instance, which Bukkit reaches through the static
     * getHandlerList, so both methods return this same object.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final String reason;
    private final String problem;

    public BackupFailedEvent(String reason, String problem) {
        super(true); // fired off the main thread.
        this.reason = reason;
        this.problem = problem;
    }

    public String reason() {
        return reason;
    }

    public String problem() {
        return problem;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
