// Stand-in for the Paper server: a player who joined from the console.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;

/** A player online; what they are sent is printed on the console as {@code [name] text}. */
final class OnlinePlayer implements Player {

    private final Host host;
    private final String name;
    private final boolean op;

    OnlinePlayer(Host host, String name, boolean op) {
        this.host = host;
        this.name = name;
        this.op = op;
    }

    @Override
    public String getName() {
        return name;
    }

    /** A declared permission goes by its default; an undeclared one only ops have. */
    @Override
    public boolean hasPermission(String permission) {
        Permission declared = host.getPluginManager().getPermission(permission);
        return declared == null ? op : declared.getDefault().getValue(op);
    }

    @Override
    public boolean canSee(Player player) {
        return true;
    }

    @Override
    public void updateCommands() {
        // No client is connected to send the command tree to.
    }

    @Override
    public EntityScheduler getScheduler() {
        return host.schedulers;
    }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        synchronized (System.out) {
            for (String line : text.split("\n", -1)) System.out.println("[" + name + "] " + line);
            System.out.flush();
        }
    }
}
