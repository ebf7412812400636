package co.callavan.xbackup.core.command;

import co.callavan.xbackup.core.text.Message;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;

/**
 * Stops a command invocation and tells the sender why: thrown by {@link Invocation} whenever it rejects the input
 * (missing permission, unknown player, bad number).
 *
 * <p>It is expected control flow, so it carries no stack trace.
 */
public final class CommandFailure extends RuntimeException {

    private final transient Message message;
    private final transient TagResolver[] placeholders;

    public CommandFailure(Message message, TagResolver... placeholders) {
        // Constructed with no cause, with suppression and stack trace off, because it is thrown
        // for every rejected input. The template doubles as getMessage().
        super(message.template(), null, false, false);
        this.message = message;
        this.placeholders = placeholders;
    }

    /** Sends the failure message to the sender. */
    void send(CommandSender sender) {
        message.send(sender, placeholders);
    }
}
