package co.callavan.xbackup;

import co.callavan.xbackup.api.XBackupApi;
import co.callavan.xbackup.command.BackupCommand;
import co.callavan.xbackup.config.XBConfig;
import co.callavan.xbackup.core.ListenerModule;
import co.callavan.xbackup.core.Setup;
import co.callavan.xbackup.core.XenaPlugin;
import co.callavan.xbackup.core.config.ConfigSpec;
import co.callavan.xbackup.restore.ServerCheck;
import co.callavan.xbackup.server.Api;
import co.callavan.xbackup.server.Engine;
import co.callavan.xbackup.server.Secrets;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.ServicePriority;

/**
 * setup can run more than once on the same instance, so the hold, the engine and the API service
 * are created only on the first call and kept across later calls.
 */
public class XBackup extends XenaPlugin<XBConfig> {

    private Engine engine;
    private Api api;

    @Override
    protected ConfigSpec<XBConfig> configSpec() {
        return XBConfig.SPEC;
    }

    @Override
    protected int bStatsId() {
        return 35420;
    }

    @Override
    protected List<String> adminAliases() {
        return List.of("xb");
    }

    @Override
    protected void setup(Setup setup, XBConfig config) {
        // The engine and the API service are made once; later calls only reconfigure them.
        if (engine == null) {
            // Hold the server folder so a command-line restore can't run on it meanwhile.
            ServerCheck.hold(getDataFolder().toPath().toAbsolutePath());
            engine = new Engine(this);
            api = new Api(engine);
            // Registering here is what lets XBackupApi.get() find it. shutdown unregisters this
            // same api instance.
            Bukkit.getServicesManager().register(XBackupApi.class, api, this, ServicePriority.Normal);
            // Log what the last restore did, if the bootstrap left a report.
            reportRestore();
        }

        // Move secrets out of config.yml, then read them from where they are kept.
        Path dataFolder = getDataFolder().toPath().toAbsolutePath();
        Path configFile = dataFolder.resolve("config.yml");
        // This also runs on every setup, not only in onLoad, and always before the secrets are
        // read below.
        Secrets.migrate(dataFolder, configFile, getLogger());
        engine.configure(config, Secrets.read(dataFolder, configFile, getLogger()));

        // The command is registered only while it is enabled in the config.
        if (config.command().enabled()) {
            setup.command(BackupCommand.spec(engine, config.command()));
        }

        // Permissions are registered even when the command is disabled in the config.
        for (String permission : BackupCommand.permissions()) {
            setup.permission(permission, BackupCommand.permissionDefault());
        }

        // Skipping backups while the server is empty needs to notice when someone joins.
        if (config.schedule().skipWhenIdle()) {
            // The listener exists only while skipWhenIdle is on, so with it off
            // engine.playerSeen() is never called from joins.
            setup.module("idle-watch", () -> new ListenerModule(this) {
                @EventHandler
                public void onJoin(PlayerJoinEvent event) {
                    engine.playerSeen();
                }
            });
        }
    }

    // Move secrets out of config.yml as early as the data folder is known.
    @Override
    public void onLoad() {
        Path dataFolder = getDataFolder().toPath().toAbsolutePath();
        Secrets.migrate(dataFolder, dataFolder.resolve("config.yml"), getLogger());
    }

    // Logs the report the bootstrap wrote after a restore, then deletes it so one restore is
    // reported once.
    private void reportRestore() {
        Path report = engine.restoreFolder().resolve(XBackupBootstrap.DONE);
        if (!Files.exists(report)) return;
        try {
            for (String line : Files.readAllLines(report)) getLogger().info(line);
            // The report is deleted only after every line was logged. If reading it fails, it
            // stays and is tried again on the next first setup.
            Files.delete(report);
        } catch (IOException e) {
            getLogger().warning("Couldn't read " + report + ": " + e.getMessage());
        }
    }

    @Override
    protected void shutdown() {
        if (engine != null) {
            Bukkit.getServicesManager().unregister(XBackupApi.class, api);
            engine.stop();
            // Clearing the engine makes a second shutdown a no-op and lets a later setup build a
            // fresh engine and API.
            engine = null;
        }
    }

    /**
     * Null before the first setup and after shutdown.
     */
    public Engine engine() {
        return engine;
    }
}
