package co.callavan.xbackup;

import co.callavan.xbackup.restore.ServerCheck;
import co.callavan.xbackup.restore.Swap;

import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

// Runs before the server finishes starting and puts a waiting restore in place.
public final class XBackupBootstrap implements PluginBootstrap {

    // Report of the restore, left for the plugin, which logs and deletes it once enabled.
    static final String DONE = "last-restore.txt";

    @Override
    public void bootstrap(BootstrapContext context) {
        // Refuse to start while another process holds this server folder.
        if (ServerCheck.hold(context.getDataDirectory().toAbsolutePath()) == ServerCheck.Hold.BUSY) {
            String lock = context.getDataDirectory().resolve(ServerCheck.MARKER).toString();
            context.getLogger().error("xBackup stopped the server from starting: another process holds "
                    + lock + ". A command-line restore is running on this server folder (or another server "
                    + "is using it). Let it finish, then start the server.");
            // halt runs no shutdown hooks, so stderr is flushed first or the message may never
            // reach the console.
            System.err.flush();
            Runtime.getRuntime().halt(1);
        }

        Path restore = context.getDataDirectory().toAbsolutePath().resolve("restore");
        // With no pending marker there is nothing to restore. The hold check above still runs on
        // every start.
        if (!Files.exists(restore.resolve(Swap.PENDING))) return;

        // The server folder is the process's working directory.
        Path server = Path.of("").toAbsolutePath().normalize();
        List<String> report = new ArrayList<>();
        try {
            Swap.Pending pending = Swap.pending(restore);
            context.getLogger().info("Putting the restore of backup {} in place ({} paths)...",
                    pending.snapshot().substring(0, Math.min(8, pending.snapshot().length())),
                    pending.entries().size());
            long started = System.nanoTime();
            Path kept = Swap.apply(restore, server, line -> context.getLogger().info(line));
            String line = "Restored backup "
                    + pending.snapshot().substring(0, Math.min(8, pending.snapshot().length()))
                    + " on this start, in " + (System.nanoTime() - started) / 1_000_000 + " ms. "
                    + "What was there before is in " + kept + "; delete it once you're happy.";
            context.getLogger().info(line);
            report.add(line);
            // Written only after a successful apply. XBackup logs and deletes it on its first
            // setup.
            Files.write(restore.resolve(DONE), report, StandardCharsets.UTF_8);
        } catch (Swap.StuckException stuck) {
            // The swap got partway and could not go back; starting on that folder is not safe.
            context.getLogger().error("xBackup stopped the server from starting: " + stuck.getMessage(), stuck);
            System.err.flush();
            Runtime.getRuntime().halt(1);
        } catch (Exception e) {
            // Only a failed swap may have changed anything; every other failure left the folder as it was.
            context.getLogger().error("Couldn't put the restore waiting in " + restore + " in place: "
                    + e.getMessage() + (e instanceof Swap.FailedException ? "" : " Nothing was changed."), e);
        }
    }
}
