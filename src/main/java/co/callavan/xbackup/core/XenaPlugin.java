package co.callavan.xbackup.core;

import co.callavan.xbackup.bstats.bukkit.Metrics;
import co.callavan.xbackup.core.command.CommandRegistry;
import co.callavan.xbackup.core.command.CommandSpec;
import co.callavan.xbackup.core.command.Subcommands;
import co.callavan.xbackup.core.config.ConfigException;
import co.callavan.xbackup.core.config.ConfigLoader;
import co.callavan.xbackup.core.config.ConfigSpec;
import co.callavan.xbackup.core.task.Tasks;
import co.callavan.xbackup.core.text.Message;
import co.callavan.xbackup.core.text.Placeholders;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The shared base of the plugins built on this core.
 *
 * <p>Extend this and implement the two hooks: the config is loaded and typed; the admin command with its
 * {@code reload} and {@code info} subcommands and its permission exist; the update checker and bStats run. The
 * hooks:
 *
 * <ol>
 *   <li>{@link #configSpec()} - the spec of this plugin's config record.</li>
 *   <li>{@link #setup(Setup, Record)} - runs at enable and after every reload; what it registers replaces what
 *       the previous run registered.</li>
 * </ol>
 */
public abstract class XenaPlugin<C extends Record & XenaConfig> extends JavaPlugin {

    /**
     * Resolved under the data folder, and also put in front of each logged config warning.
     */
    private static final String CONFIG_FILE = "config.yml";

    private static final Message RELOADED = Message.of(
            "<prefix><success>Reloaded</success> <plugin> in <highlight><ms> ms</highlight>.");
    private static final Message RELOAD_WARNINGS = Message.of(
            "<prefix><error><settings> fell back to the default.</error> The console says which.");
    private static final Message RELOAD_FAILED = Message.of("<prefix><error><reason></error> Nothing changed.");

    private static final Message INFO = Message.of("""
            <prefix><highlight><plugin> <version></highlight> on <server>
            <highlight>Commands</highlight> (<count>): <commands>
            <highlight>Updates</highlight>: <updates>
            <highlight>Config</highlight>: <config>""");

    /**
     * Replaced as a whole record on each successful load, never changed in place. It is volatile
     * because command callbacks and the error-message supplier read it outside the load path.
     */
    private volatile C config;
    // Settings that fell back to the default on the most recent load, so /info can report them.
    private volatile int configWarnings;
    /**
     * Only a positive carriedFrom overwrites this, so it keeps the last carry-forward across later
     * loads that carry nothing.
     */
    private int carriedFrom;

    private ConfigSpec<C> spec;
    private Tasks tasks;
    private CommandRegistry commands;
    private PermissionRegistry permissions;
    private ModuleSet modules;
    private UpdateChecker updates;
    private Metrics metrics;

    // region Hooks

    /** The spec of this plugin's config. */
    protected abstract ConfigSpec<C> configSpec();

    /**
     * Runs at enable and after every reload: put the plugin's features on. Everything registered through
     * {@code setup} is replaced at the next reload.
     */
    protected abstract void setup(Setup setup, C config);

    /**
     * The {@code config_version} this plugin carried settings forward from on a load, or zero if none did.
     */
    protected final int configCarriedFrom() {
        return carriedFrom;
    }

    /** Extra top-level names the admin command answers to, on top of the plugin's own name. */
    protected List<String> adminAliases() {
        return List.of();
    }

    /**
     * The plugin's bStats service id. Zero switches the collector off; so does the {@code xena.offline} system
     * property.
     */
    protected int bStatsId() {
        return 0;
    }

    // endregion

    // region Plugin API

    /** The lower-case form of {@link #getName()}: the admin command's name and permission prefix come from it. */
    public final String id() {
        return getName().toLowerCase(Locale.ROOT);
    }

    /** The current configuration; never {@code null} once enabled. */
    public final C config() {
        return config;
    }

    /** The scheduler abstraction. */
    public final Tasks tasks() {
        return tasks;
    }

    /** The permission guarding the admin command, {@code <id>.admin}. */
    public final String adminPermission() {
        return id() + ".admin";
    }

    /** True on Folia. */
    public final boolean isFolia() {
        try {
            // Folia is detected by whether this class exists. The lookup runs on every call and is
            // not cached.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException absent) {
            return false;
        }
    }

    // endregion

    // region Lifecycle

    @Override
    public final void onEnable() {
        spec = configSpec();
        tasks = new Tasks(this);
        // The registry gets a supplier rather than the messages, because config is still null here
        // and is replaced at every reload.
        commands = new CommandRegistry(this, () -> config.errorMessages(), tasks);
        permissions = new PermissionRegistry();
        modules = new ModuleSet(getLogger());
        updates = new UpdateChecker(this, id());

        try {
            accept(ConfigLoader.load(spec, configFile()));
        } catch (ConfigException e) {
            // Keep the plugin running on its defaults rather than refusing to load, so the admin command still
            // answers and a fixed config can be reloaded.
            getLogger().severe(e.getMessage());
            getLogger().severe("Running on the default settings until config.yml is fixed and reloaded.");
            config = spec.defaults();
            // Counted as one warning so /info reports a problem, although this failure is not a
            // per-setting fallback.
            configWarnings = 1;
            // The theme must be set here because accept() did not run.
            Message.theme(config.theme());
        }

        // Runs on both paths, so the admin command exists even on defaults and a fixed config can
        // be reloaded.
        apply();

        // Metrics start only for a positive id, unless the system property xena.offline is "true"
        // (case-insensitive).
        if (bStatsId() > 0 && !Boolean.getBoolean("xena.offline")) {
            metrics = new Metrics(this, bStatsId());
        }
    }

    @Override
    public final void onDisable() {
        // Each step is null-checked because onEnable may have stopped partway. A non-null modules
        // implies commands and permissions exist, since both are created before it.
        if (metrics != null) {
            metrics.shutdown();
        }
        if (updates != null) {
            updates.sync(false);
        }
        if (modules != null) {
            modules.clear();
            commands.clear();
            permissions.clear();
        }
        // Runs after the registries are cleared, matching shutdown()'s contract.
        shutdown();
    }

    /** Tears down anything {@code setup} created outside the core's registries. Runs after those are cleared. */
    protected void shutdown() {}

    /**
     * Re-reads the config and applies it.
     *
     * @return the reply for whoever asked for the reload
     */
    public final Component reload() {
        // The timing covers loading and applying. A failed load returns before apply(), so the
        // previous config stays in effect.
        long started = System.nanoTime();
        try {
            accept(ConfigLoader.load(spec, configFile()));
        } catch (ConfigException e) {
            getLogger().severe(e.getMessage());
            return RELOAD_FAILED.chat(Placeholders.text("reason", e.getMessage()));
        }
        apply();
        // Integer division truncates: 12_700_000 ns reports as 12 ms.
        long ms = (System.nanoTime() - started) / 1_000_000;

        Component reply = RELOADED.chat(Placeholders.text("plugin", getName()), Placeholders.text("ms", ms));
        // Read once so the test and the wording use the same count. Example: 1 gives "1 setting",
        // 3 gives "3 settings".
        int warnings = configWarnings;
        if (warnings > 0) {
            String settings = warnings + (warnings == 1 ? " setting" : " settings");
            reply = reply.appendNewline().append(RELOAD_WARNINGS.chat(Placeholders.text("settings", settings)));
        }
        return reply;
    }

    /**
     * Edits {@code config.yml} on the next tick, then loads and applies the result and reports back on
     * {@code done}: {@code null} on success or when nothing was edited, else the error message.
     */
    public final void editConfig(Predicate<YamlConfiguration> edit, Consumer<String> done) {
        // Everything runs on the next tick, and done is called exactly once on that tick. An edit
        // that returns false changes nothing and skips the reload.
        tasks().nextTick(() -> {
            try {
                if (!ConfigLoader.edit(configFile(), edit)) {
                    done.accept(null);
                    return;
                }
            } catch (ConfigException e) {
                getLogger().severe(e.getMessage());
                done.accept(e.getMessage());
                return;
            }
            // If loading the edited file fails, the previously applied config stays in effect and
            // done gets the error.
            try {
                accept(ConfigLoader.load(spec, configFile()));
            } catch (ConfigException e) {
                getLogger().severe(e.getMessage());
                done.accept(e.getMessage());
                return;
            }
            apply();
            done.accept(null);
        });
    }

    // endregion

    // region Internals

    private Path configFile() {
        return getDataFolder().toPath().resolve(CONFIG_FILE);
    }

    private void accept(ConfigLoader.Result<C> result) {
        result.notices().forEach(getLogger()::info);
        // Every warning gets its own line.
        result.warnings().forEach(warning -> getLogger().warning(CONFIG_FILE + ": " + warning));
        // Overwritten on each successful load, so a clean load resets it to zero.
        configWarnings = result.warnings().size();
        if (result.carriedFrom() > 0) {
            // Zero means nothing was carried this load; the earlier value is kept.
            carriedFrom = result.carriedFrom();
        }
        config = result.config();
        Message.theme(config.theme());
    }

    private void apply() {
        // One snapshot is used for the whole apply, so setup and the update checker see the same
        // record.
        C config = this.config;
        Setup out = new Setup();

        // The admin command's top-level names are not available to setup().
        List<String> adminNames = new ArrayList<>(adminAliases());
        adminNames.add(id());
        // Reserved before setup() runs, so setup cannot claim the admin command's names.
        out.reserve(adminNames);

        try {
            // LinkageError is caught as well as runtime failures, so a feature with missing
            // classes does not abort the rest of apply().
            setup(out, config);
        } catch (RuntimeException | LinkageError e) {
            // Everything registered before the failure stays running.
            getLogger().log(Level.SEVERE,
                    "Couldn't set up every feature; the ones before the error are running", e);
        }

        // Built after setup() so the admin command includes the subcommands setup added. Inserting
        // it at index 0 makes it win CommandRegistry's keep-the-first duplicate check.
        CommandSpec admin = adminCommand(out.subcommands);
        out.commands.add(0, admin);
        out.permission(adminPermission(), admin.permissionDefault());

        // Update checking is a core service, so its task and join notice are registered here.
        updates.sync(config.updateChecker().enabled());
        if (config.updateChecker().enabled()) {
            out.module("update-notice", updates::joinNotice);
        }

        permissions.sync(out.permissions);
        modules.sync(out.modules);
        // Registration problems are logged as warnings and do not stop the plugin.
        commands.sync(out.commands).forEach(getLogger()::warning);
    }

    private CommandSpec adminCommand(List<CommandSpec> subcommands) {
        List<CommandSpec> children = new ArrayList<>();
        children.add(CommandSpec.named("reload")
                .permission(adminPermission())
                .usage("/" + id() + " reload")
                .executes(in -> {
                    CommandSender sender = in.sender();
                    // The reload is deferred a tick. The sender is captured so the reply reaches
                    // whoever asked.
                    tasks().nextTick(() -> sender.sendMessage(reload()));
                }));
        children.add(CommandSpec.named("info")
                .permission(adminPermission())
                .usage("/" + id() + " info")
                .executes(in -> in.sender().sendMessage(info())));

        // The child list is fixed from here on, so the completer and executor are built once.
        children.addAll(subcommands);
        // An immutable snapshot, so the completer and executor built from it cannot see later
        // changes.
        List<CommandSpec> frozen = List.copyOf(children);

        return CommandSpec.named(id())
                .aliases(adminAliases())
                // With plugin subcommands the root stays open; each child checks its own permission.
                .permission(subcommands.isEmpty() ? adminPermission() : "")
                .description(subcommands.isEmpty() ? "Reload " + getName() + " or show its status." : getName() + "'s commands.")
                .usage("/" + id() + " " + Subcommands.names(frozen))
                .completes(Subcommands.completer(frozen))
                .executes(Subcommands.executor(frozen));
    }

    private Component info() {
        // null means no newer version is known.
        String update = updates.latest();
        // This local shadows the updates field for the rest of the method.
        String updates = !config.updateChecker().enabled() ? "off"
                : update == null ? "up to date" : update + " is out";
        List<String> commands = this.commands.names();

        int warnings = configWarnings;
        // Warnings are logged only while loading, which is why the message points at a reload.
        String configStatus = warnings == 0
                ? "no problems"
                : warnings + (warnings == 1 ? " setting" : " settings")
                        + " fell back to the default. Reload to see which.";

        return INFO.chat(
                Placeholders.text("plugin", getName()),
                Placeholders.text("version", getPluginMeta().getVersion()),
                Placeholders.text("server", Bukkit.getName() + " " + Bukkit.getMinecraftVersion()),
                Placeholders.text("count", commands.size()),
                Placeholders.text("commands", "/" + String.join(" /", commands)),
                Placeholders.text("updates", updates),
                Placeholders.text("config", configStatus));
    }

    // endregion
}
