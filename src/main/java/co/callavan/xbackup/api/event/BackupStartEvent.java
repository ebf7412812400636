package co.callavan.xbackup.api.event;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

// Fired on the main thread before a backup starts; a listener can cancel the backup.
public final class BackupStartEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String reason;
    private boolean cancelled;

    public BackupStartEvent(String reason) {
        // Sync: listeners run on the main thread.
        super(false);
        this.reason = reason;
    }

    public String reason() {
        return reason;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit requires this static method to register listeners for the event.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
