/*
 * Bukkit event that hands listeners the snapshot of a finished backup.
 */
package co.callavan.xbackup.api.event;

import co.callavan.xbackup.api.BackupSnapshot;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

// Fired off the main thread.
public final class BackupFinishedEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final BackupSnapshot snapshot;

    public BackupFinishedEvent(BackupSnapshot snapshot) {
        // Passing true marks the event asynchronous, so Bukkit expects it to be called from a
        // thread other than the main one.
        super(true);
        this.snapshot = snapshot;
    }

    public BackupSnapshot snapshot() {
        return snapshot;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit looks this static method up by name to register listeners for this event type.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
