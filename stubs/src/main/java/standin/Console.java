// Stand-in for the Paper server: the console, printing each message as plain text.
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;

/** The server console: may do everything, and prints what it is sent on standard output. */
final class Console implements CommandSender {

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        synchronized (System.out) {
            System.out.println(text);
            System.out.flush();
        }
    }
}
