/*
 * Writes the command-line restore settings into a test home. It copies the default XBConfig with
 * only the repository replaced by the absolute path of the given one, builds Settings from it
 * while ignoring any reported problem, and passes them with the given remotes to CliFile.write.
 */
package co.callavan.xbackup.server;

import co.callavan.xbackup.config.XBConfig;
import co.callavan.xbackup.remote.RemoteConfig;

import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Logger;

/** The command-line tests' way to write restore-settings.properties through the server's own CliFile. */
public final class ServerFiles {

    private ServerFiles() {
    }

    public static void restoreSettings(Path home, Path repository, Map<String, RemoteConfig> remotes) {
        XBConfig d = XBConfig.DEFAULTS;
        XBConfig config = new XBConfig(d.theme(), d.messages(), d.command(), repository.toAbsolutePath().toString(),
                d.schedule(), d.sources(), d.exclude(), d.retention(), d.performance(), d.verify(), d.remotes(),
                d.updateChecker());
        CliFile.write(home, Settings.of(config, home, problem -> {}), remotes, Logger.getLogger("test"));
    }
}
