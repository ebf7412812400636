package co.callavan.xbackup.core;

import co.callavan.xbackup.core.config.Comment;
import co.callavan.xbackup.core.text.Message;

/**
 * The Modrinth version check.
 *
 * @param enabled  whether to ask Modrinth at startup and every 24 hours
 * @param message  the line logged to the console and shown to admins on join, with
 *                 {@code <plugin>}, {@code <current>}, {@code <latest>} and {@code <url>}
 */
public record UpdateCheckerSettings(
        @Comment({"Ask Modrinth for the newest version at startup and every 24 hours. It sends",
                "only the plugin version, the platform and the Minecraft version."})
        boolean enabled,
        @Comment({"Logged, and shown to admins when they join, when a newer version is out.",
                "<plugin>, <current>, <latest> and <url> are filled in."})
        Message message
) {

    /** The shipped values. */
    public static final UpdateCheckerSettings DEFAULTS = new UpdateCheckerSettings(
            true,
            Message.of("<prefix><plugin> <highlight><latest></highlight> is out (you have <current>): "
                    + "<click:open_url:'<url>'><hover:show_text:'Open on Modrinth'><highlight><underlined><url>")
    );
}
