/*
 * Builds the /backup command tree and answers each subcommand by calling the Engine. spec() gives
 * every subcommand its own permission node, usage, completer and handler, and wraps them under one
 * root command that dispatches on the first argument. Most handlers check arguments synchronously,
 * send a progress line, then pass the Engine's future to reply(), which reports a skip, an error,
 * or runs the success callback. list and status read Engine state directly. restore, forget and
 * copy tidy first show a preview with a clickable command that reruns the same subcommand with
 * "confirm".
 */
package co.callavan.xbackup.command;

import co.callavan.xbackup.config.XBConfig;
import co.callavan.xbackup.core.command.CommandFailure;
import co.callavan.xbackup.core.command.CommandSpec;
import co.callavan.xbackup.core.command.Completer;
import co.callavan.xbackup.core.command.Completions;
import co.callavan.xbackup.core.command.Executor;
import co.callavan.xbackup.core.command.Invocation;
import co.callavan.xbackup.core.command.Subcommands;
import co.callavan.xbackup.core.text.Durations;
import co.callavan.xbackup.core.text.Message;
import co.callavan.xbackup.core.text.Placeholders;
import co.callavan.xbackup.remote.RemoteConfig;
import co.callavan.xbackup.restore.Restore;
import co.callavan.xbackup.server.Engine;
import co.callavan.xbackup.store.Sizes;
import co.callavan.xbackup.store.Snapshot;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionDefault;

/**
 * {@code /backup} runs, lists, checks and restores backups. Nothing here backs up or restores
 * anything itself: the subcommands call {@link Engine}, which does the work and hands back a
 * future, and they answer when it completes.
 */
public final class BackupCommand {

    /**
     * Rows per page of /backup list; it sets both the page count and the size of the window walked
     * for each page.
     */
    private static final int PAGE = 8;
    /**
     * Every say() line goes through this template, so the shared prefix is applied once here and
     * the caller's rendered text fills the <text> placeholder.
     */
    private static final Message LINE = Message.of("<prefix><text>");

    private BackupCommand() {}

    /**
     * The engine is captured by each handler and completer lambda, so every call reads the
     * Engine's current snapshots, remotes and state rather than a copy taken when the spec was
     * built.
     */
    public static CommandSpec spec(Engine engine, XBConfig.Command config) {
        List<CommandSpec> subs = List.of(
                sub("now", "/backup now [reason]", "Back up now.", Completer.NONE,
                        inv -> now(engine, inv)),
                sub("list", "/backup list [page]", "List backups, newest first.", Completer.NONE,
                        inv -> list(engine, inv)),
                sub("status", "/backup status", "What xBackup is doing, and how the last backup went.",
                        Completer.NONE, inv -> status(engine, inv)),
                sub("verify", "/backup verify [full]", "Read back stored data and check it.",
                        fixed(List.of("full")), inv -> verify(engine, inv)),
                sub("restore", "/backup restore <id|latest|cancel> [path] [confirm]",
                        "Restore a backup on the next start.", restoreCompleter(engine),
                        inv -> restore(engine, inv)),
                sub("prune", "/backup prune", "Remove backups retention doesn't keep, and give back their space.",
                        Completer.NONE, inv -> prune(engine, inv)),
                sub("pin", "/backup pin <id>", "Keep a backup forever.", ids(engine),
                        inv -> pin(engine, inv, true)),
                sub("unpin", "/backup unpin <id>", "Let retention remove a backup again.", ids(engine),
                        inv -> pin(engine, inv, false)),
                sub("forget", "/backup forget <id> confirm", "Remove one backup now.", ids(engine),
                        inv -> forget(engine, inv)),
                sub("copy", "/backup copy <remote> [tidy [confirm]]", "Copy the backups to a remote now.", (sender, args) -> {
                            // The first argument completes against the configured remote names and
                            // the second against "tidy"; nothing is offered after that, so
                            // "confirm" has to be typed. No arguments count as an empty prefix,
                            // which offers every remote.
                            if (args.length <= 1)
                                return Completions.matching(args.length == 0 ? "" : args[0], List.copyOf(engine.remotes().keySet()));
                            return args.length == 2
                                    ? Completions.matching(args[1], List.of("tidy"))
                                    : List.of();
                        }, inv -> copy(engine, inv)),
                sub("repair", "/backup repair", "Rebuild the index from the stored data.", Completer.NONE,
                        inv -> repair(engine, inv)),
                sub("link", "/backup link <remote> [code]",
                        "Link a Google Drive, OneDrive or Dropbox remote.", (sender, args) -> args.length <= 1
                                ? Completions.matching(args.length == 0 ? "" : args[0], List.copyOf(engine.remotes().keySet()))
                                : List.of(), inv -> link(engine, inv)));

        // The config applies only to the root command; the subcommands are built without it. The
        // root's usage lists the subcommand names, and its completer and executor pick a
        // subcommand by its name.
        return CommandSpec.named("backup", config)
                .description("Run, list, check and restore backups.")
                .usage("/backup " + Subcommands.names(subs))
                .completes(Subcommands.completer(subs))
                .executes(Subcommands.executor(subs));
    }

    /** The permission node of each subcommand. */
    public static List<String> permissions() {
        // These names must match the ones given to sub() in spec(), because each node is derived
        // from the subcommand name there. xbackup.forget is also checked by copy tidy.
        List<String> nodes = new ArrayList<>();
        for (String sub : List.of("now", "list", "status", "verify", "restore", "prune", "pin", "unpin", "forget", "copy", "repair", "link"))
            nodes.add("xbackup." + sub);
        return List.copyOf(nodes);
    }

    /**
     * Every node listed by permissions() defaults to operators only.
     */
    public static PermissionDefault permissionDefault() {
        return PermissionDefault.OP;
    }

    private static CommandSpec sub(String name, String usage, String description,
                                   Completer completer, Executor executor) {
        // The node is always "xbackup." followed by the name, so renaming a subcommand also
        // renames its permission.
        return CommandSpec.named(name).permission("xbackup." + name).usage(usage)
                .description(description).completes(completer).executes(executor);
    }

    /** Render a message with the standard prefix and send it. */
    private static void say(CommandSender sender, String text, TagResolver... resolvers) {
        // The text is parsed as markup with the given resolvers, so callers escape any part that
        // comes from a user, a file path or the Engine before passing it in.
        sender.sendMessage(LINE.chat(Placeholders.component("text", Message.of(text).render(resolvers))));
    }

    /** Escape text that is not a markup string, so a path or a player name cannot add tags. */
    private static String escape(String text) {
        return MiniMessage.miniMessage().escapeTags(text);
    }

    /** Show the outcome of an engine task: the result, a skip, or the error. */
    private static <T> void reply(CommandSender sender, CompletableFuture<T> task, Consumer<T> done) {
        // The callback runs on whatever thread completes the Engine's future. A future failed
        // inside an async stage carries a CompletionException, so the real cause is unwrapped
        // first. Engine.Skipped is shown as a plain skip rather than an error.
        task.whenComplete((result, error) -> {
            if (error != null) {
                Throwable cause = error instanceof CompletionException && error.getCause() != null
                        ? error.getCause() : error;
                if (cause instanceof Engine.Skipped skipped) {
                    say(sender, "Skipped: " + escape(skipped.getMessage()) + ".");
                } else {
                    say(sender, "<error>" + escape(Engine.describe(cause)) + "</error>");
                }
                return;
            }
            // An exception thrown while building the success message would otherwise end up only
            // in the future returned by whenComplete, which nothing reads, and the sender would
            // hear nothing.
            try {
                done.accept(result);
            } catch (RuntimeException broken) {
                say(sender, "<error>" + escape(Engine.describe(broken)) + "</error>");
            }
        });
    }

    /** "12 minutes ago", or "just now" for anything under a minute or in the future. */
    static String ago(Instant time) {
        // A time in the future gives a negative duration, which also reads "just now". For
        // example, 45 seconds old gives "just now", and 90 seconds goes to Durations.format
        // followed by " ago".
        Duration age = Duration.between(time, Instant.now());
        if (age.isNegative() || age.toSeconds() < 60) return "just now";
        return Durations.format(age) + " ago";
    }

    /** How many chunks the last backup re-read ("no chunks changed", "4 changed chunks"). */
    private static String chunks(Engine engine) {
        // No previous result counts as zero. 0 gives "no chunks changed", 1 gives "1 changed
        // chunk", and 4 gives "4 changed chunks".
        long read = engine.lastResult() == null ? 0 : engine.lastResult().chunksRead();
        return read == 0 ? "no chunks changed" : read + (read == 1 ? " changed chunk" : " changed chunks");
    }

    private static String millis(long ms) {
        // 999 gives "999 ms" and 1500 gives "1.5s"; String.format uses the default locale, so the
        // decimal mark can differ.
        return ms < 1000 ? ms + " ms" : String.format("%.1fs", ms / 1000.0);
    }

    // ---- the subcommands ----

    private static void now(Engine engine, Invocation inv) {
        // The reason, shown for each backup by /backup list.
        String reason = inv.rest(0);
        // An empty reason falls back to "manual" in the backup call below.
        CommandSender sender = inv.sender();

        // If a job is already running, the message says this backup comes after it. The backup
        // itself is still requested at once.
        say(sender, engine.activity() != null
                ? "Backing up after the job that's running (" + escape(engine.activity()) + ")."
                : "<gray>Backing up...</gray>");

        // chunks(engine) runs when the future completes, so it reads the result of the backup that
        // has just finished.
        reply(sender, engine.backup(reason == null ? "manual" : reason, false), snapshot ->
                say(sender, "<success>Backed up</success> <highlight>" + snapshot.id().shortHex()
                        + "</highlight>: " + snapshot.files() + " files, "
                        + Sizes.format(snapshot.bytes()) + ", <highlight>"
                        + Sizes.format(snapshot.added()) + "</highlight> new (" + chunks(engine)
                        + "), in " + millis(snapshot.durationMillis()) + ". The server paused <highlight>"
                        + snapshot.pauseMillis() + " ms</highlight>."
                        + (snapshot.warnings().isEmpty() ? ""
                        : " <error>" + snapshot.warnings().size() + " warnings</error>; the console lists them.")));
    }

    private static void list(Engine engine, Invocation inv) {
        // The list is treated as oldest first: status takes its last element as the latest backup,
        // and this listing walks it backwards.
        List<Snapshot> snapshots = engine.snapshots();
        CommandSender sender = inv.sender();
        if (snapshots.isEmpty()) {
            say(sender, "No backups yet. <highlight>/backup now</highlight> makes one.");
            return;
        }
        // Ceiling division: 17 backups with PAGE 8 gives 3 pages.
        int pages = (snapshots.size() + PAGE - 1) / PAGE;
        // With no argument the first page is shown; otherwise the argument is parsed with the
        // range 1 to pages.
        int page = inv.arg(0) == null ? 1 : inv.integer(0, 1, pages);
        say(sender, "<highlight>" + snapshots.size() + "</highlight> backups, "
                + Sizes.format(engine.repositoryBytes()) + " in all. Click one to restore it.");
        // Index of the newest backup on the chosen page. With 17 backups, page 1 starts at 16 and
        // shows indices 16 down to 9, and page 3 starts at 0 and shows only that one.
        int start = snapshots.size() - 1 - (page - 1) * PAGE;
        for (int i = start; i > start - PAGE && i >= 0; i--) {
            Snapshot snapshot = snapshots.get(i);
            String id = snapshot.id().shortHex();
            // Clicking an id suggests the restore command with a trailing space, so a path can be
            // typed after it. The reason and time are escaped; the short hex id is inserted as it
            // is.
            sender.sendMessage(Message.of("<click:suggest_command:'/backup restore " + id + " '>"
                    + "<hover:show_text:'" + escape(snapshot.time().toString()) + "'><highlight>" + id
                    + "</highlight></hover></click> <gray>" + ago(snapshot.time()) + "</gray> "
                    + escape(snapshot.reason()) + " <gray>·</gray> "
                    + Sizes.format(snapshot.bytes()) + " <gray>+" + Sizes.format(snapshot.added()) + "</gray>"
                    + (engine.pinned(snapshot) ? " <success>pinned</success>" : "")
                    + (snapshot.warnings().isEmpty() ? "" : " <error>!</error>")).render());
        }
        // The next-page link appears only when a later page exists, and it reruns the list with
        // page + 1.
        if (page < pages)
            sender.sendMessage(Message.of("<gray>Page " + page + " of " + pages + "</gray> "
                    + "<click:run_command:'/backup list " + (page + 1) + "'>"
                    + "<highlight>Next page »</highlight></click>").render());
    }

    private static void status(Engine engine, Invocation inv) {
        CommandSender sender = inv.sender();
        List<Snapshot> snapshots = engine.snapshots();

        // The lines are collected first and sent as one message joined with newlines.
        List<String> lines = new ArrayList<>();
        lines.add("<highlight>Repository</highlight>: " + escape(engine.settings().repository().toString())
                + ", " + snapshots.size() + " backups, " + Sizes.format(engine.repositoryBytes()));
        if (snapshots.isEmpty()) {
            lines.add("<highlight>Last backup</highlight>: none yet");
        } else {
            Snapshot last = snapshots.get(snapshots.size() - 1);
            lines.add("<highlight>Last backup</highlight>: " + ago(last.time()) + ", " + last.files()
                    + " files, +" + Sizes.format(last.added()) + " in " + millis(last.durationMillis()));
            lines.add("<highlight>Server pause</highlight>: " + last.pauseMillis()
                    + " ms saving, autosave off for " + millis(last.autosaveOffMillis()));
        }

        Instant next = engine.nextBackup();
        // A null next time means no schedule, so only manual backups run.
        lines.add("<highlight>Next backup</highlight>: " + (next == null ? "off (/backup now only)"
                : "in " + Durations.format(Duration.between(Instant.now(), next).plusSeconds(1))));

        String activity = engine.activity();
        lines.add("<highlight>Running</highlight>: " + (activity == null ? "nothing" : escape(activity)));
        lines.add("<highlight>Last check</highlight>: " + escape(engine.lastCheck()));

        // Each remote says how its last copy went, or that it has had none since the server started.
        Map<String, RemoteConfig> mirrors = engine.remotes();
        if (!mirrors.isEmpty())
            for (var entry : mirrors.entrySet()) {
                // A disabled remote always shows "off". An enabled remote with no entry in the
                // status map shows that it has not been copied since start.
                String state = !entry.getValue().enabled() ? "off"
                        : engine.remoteStatus().getOrDefault(entry.getKey(), "not copied since the server started");
                lines.add("<highlight>Remote " + escape(entry.getKey()) + "</highlight> ("
                        + escape(entry.getValue().type()) + "): " + escape(state));
            }

        String problem = engine.problem();
        lines.add("<highlight>Problem</highlight>: " + (problem == null ? "none"
                : "<error>" + escape(problem) + "</error>"));
        say(sender, String.join("\n", lines));

        // The pending restore is looked up asynchronously, so this line can arrive after the
        // summary above. A null result means nothing is staged, and then nothing is sent.
        reply(sender, engine.pendingRestore(), pending -> {
            if (pending != null)
                say(sender, "<highlight>Restore waiting</highlight>: backup "
                        + pending.snapshot().substring(0, 8) + " (" + pending.entries().size()
                        + " paths), on the next start. <highlight>/backup restore cancel</highlight> to call it off.");
        });
    }

    private static void verify(Engine engine, Invocation inv) {
        // Only "full", in any case, checks everything; any other argument, or none, checks a
        // sample.
        boolean all = "full".equalsIgnoreCase(inv.arg(0));
        CommandSender sender = inv.sender();
        say(sender, "<gray>Checking " + (all ? "everything" : "a sample") + "...</gray>");

        reply(sender, engine.verify(all), report -> {
            if (report.ok()) {
                say(sender, "<success>All good.</success> Read back " + report.packsChecked() + " of "
                        + report.packsTotal() + " packs (" + Sizes.format(report.bytesChecked())
                        + ") across " + report.snapshots() + " backups.");
            } else {
                // Only the first problem is shown in chat; the message sends the sender to the
                // console for the rest.
                say(sender, "<error>Found " + report.problems().size() + " problems</error>, the first: "
                        + escape(report.problems().get(0)) + " The console lists them all; "
                        + "<highlight>/backup repair</highlight> rebuilds the index if that's what's damaged.");
            }
        });
    }

    private static void restore(Engine engine, Invocation inv) {
        CommandSender sender = inv.sender();
        String first = inv.arg(0);
        // "cancel" is tested before any lookup, so it is never treated as a backup id.
        if (first == null) throw inv.usage();

        if (first.equalsIgnoreCase("cancel")) {
            reply(sender, engine.cancelRestore(), removed -> say(sender, removed
                    ? "<success>Cancelled</success> the restore that was waiting for the next start."
                    : "No restore is waiting."));
            return;
        }

        // An unknown id fails here, before any Engine task starts, because find turns it into a
        // CommandFailure.
        Snapshot snapshot = find(engine, first);
        List<String> paths = new ArrayList<>();
        boolean confirmed = false;
        // "confirm" may appear anywhere after the id, and every other argument is a path. For
        // example, "latest world confirm" gives paths [normalised "world"] and confirmed true. A
        // path that Restore.normalise rejects stops the command with its message.
        for (int i = 1; i < inv.size(); i++) {
            String arg = inv.arg(i);
            if (arg.equalsIgnoreCase("confirm")) confirmed = true;
            else {
                try {
                    paths.add(Restore.normalise(arg));
                } catch (IllegalArgumentException e) {
                    throw new CommandFailure(Message.of("<prefix><error>" + escape(e.getMessage())));
                }
            }
        }
        // With no paths, a single empty path stands for the whole backup; the "everything" wording
        // below relies on exactly this list.
        if (paths.isEmpty()) paths.add("");

        String what = paths.equals(List.of(""))
                ? "everything" : String.join(", ", paths);
        String id = snapshot.id().shortHex();

        if (!confirmed) {
            // Without "confirm" only a plan is asked for, and the reply offers a button that
            // reruns the same arguments with "confirm".
            reply(sender, engine.plan(snapshot, paths), plan -> {
                StringBuilder text = new StringBuilder("Restoring <highlight>" + escape(what)
                        + "</highlight> from backup <highlight>" + id + "</highlight> ("
                        + ago(snapshot.time()) + ") would change " + plan.changed() + " files"
                        + (plan.changedChunks() > 0 ? " (" + plan.changedChunks() + " region chunks)" : "")
                        + ", bring back " + plan.added() + " and set aside " + plan.removed()
                        + ". Confirm to stage it: it's swapped in on the next start, before any "
                        + "world loads, and what's there now is kept in plugins/xBackup/restore/replaced/.");
                for (String example : plan.examples())
                    text.append("\n<gray>").append(escape(example)).append("</gray>");
                // With paths [""], joining gives an empty string, so the text would hold "id
                // confirm"; the replace closes that gap. The result goes in through the <command>
                // placeholder instead of being written into the markup.
                String command = ("/backup restore " + id + " " + String.join(" ", paths).strip()
                        + " confirm").replace("  ", " ");
                text.append("\n<click:run_command:'<command>'>"
                        + "<hover:show_text:'<command>'><success>[Restore it]</success></hover></click>");
                say(sender, text.toString(), Placeholders.click("command", command));
            });
            return;
        }

        say(sender, "<gray>Staging " + escape(what) + " from backup " + id + "...</gray>");
        // Confirmed: the files are staged now and swapped in on the next start, as the reply says.
        reply(sender, engine.stage(snapshot, paths), staged -> {
            say(sender, "<success>Staged</success> " + staged.written().files() + " files ("
                    + Sizes.format(staged.written().bytes()) + "), each checked against its backup. "
                    + "<highlight>Restart the server</highlight> to put them in place. "
                    + "<highlight>/backup restore cancel</highlight> calls it off.");
            // Only the first staged jar is named, with "..." when there are more; the count picks
            // "jar is" or "jars are".
            if (!staged.jars().isEmpty())
                say(sender, "<error>" + staged.jars().size() + " plugin jar"
                        + (staged.jars().size() == 1 ? " is" : "s are") + " in it ("
                        + escape(staged.jars().get(0)) + (staged.jars().size() > 1 ? ", ..." : "")
                        + ").</error> The server loads plugin jars before xBackup puts files back, so"
                        + " these take effect only from the start after. To restore jars at once, stop"
                        + " the server and use the command-line restore.");
        });
    }

    private static void prune(Engine engine, Invocation inv) {
        CommandSender sender = inv.sender();
        say(sender, "<gray>Cleaning up...</gray>");
        // The reply reports how many backups were removed, how many were kept, and how much space
        // was freed.
        reply(sender, engine.prune(), pruned -> say(sender, "<success>Removed</success> "
                + pruned.removed() + " backups retention doesn't keep (" + pruned.kept()
                + " kept), and gave back " + Sizes.format(pruned.freed()) + "."));
    }

    private static void pin(Engine engine, Invocation inv, boolean value) {
        // pin handles both pin and unpin; value true pins. A missing id shows the usage, and an
        // unknown one fails in find before any task runs.
        if (inv.arg(0) == null) throw inv.usage();
        Snapshot snapshot = find(engine, inv.arg(0));
        CommandSender sender = inv.sender();
        reply(sender, engine.pin(snapshot, value), ignored ->
                say(sender, value
                        ? "<success>Pinned</success> " + snapshot.id().shortHex()
                        + ": retention will always keep it."
                        : "Unpinned " + snapshot.id().shortHex() + ": retention can remove it again."));
    }

    private static void forget(Engine engine, Invocation inv) {
        if (inv.arg(0) == null) throw inv.usage();
        Snapshot snapshot = find(engine, inv.arg(0));
        CommandSender sender = inv.sender();
        // Without "confirm" as the second argument, only a prompt with a clickable confirming
        // command is sent and nothing is removed.
        if (!"confirm".equalsIgnoreCase(inv.arg(1))) {
            String command = "/backup forget " + snapshot.id().shortHex() + " confirm";
            say(sender, "This removes backup <highlight>" + snapshot.id().shortHex()
                    + "</highlight> (" + ago(snapshot.time()) + ") for good. "
                    + "<click:run_command:'" + command + "'><hover:show_text:'" + command
                    + "'><error>[Remove it]</error></hover></click>");
            return;
        }
        // The reply says the backup's space comes back only at the next prune, not at once.
        reply(sender, engine.forget(snapshot), ignored -> say(sender, "Removed backup "
                + snapshot.id().shortHex() + ". Its space comes back at the next clean-up "
                + "(<highlight>/backup prune</highlight>)."));
    }

    /**
     * Two modes: a plain copy pushes to the remote, and "tidy" previews or removes what the remote
     * has beyond this repository.
     */
    private static void copy(Engine engine, Invocation inv) {
        String remote = inv.arg(0);
        if (remote == null) throw inv.usage();
        CommandSender sender = inv.sender();

        if ("tidy".equalsIgnoreCase(inv.arg(1))) {
            // The extra permission is required only when confirmed, so anyone with xbackup.copy
            // can still see the preview.
            boolean confirmed = "confirm".equalsIgnoreCase(inv.arg(2));
            // Tidying deletes backups off a remote, something copying never does, so it asks for
            // more permission than copying does.
            if (confirmed && !sender.hasPermission("xbackup.forget")) {
                say(sender, "<error>Removing a remote's backups needs xbackup.forget as well as xbackup.copy.</error>");
                return;
            }
            tidy(engine, sender, remote, confirmed);
            return;
        }

        say(sender, "<gray>Copying to " + escape(remote) + "...</gray>");
        reply(sender, engine.push(remote), result -> say(sender, "<success>Copied</success> to "
                + escape(remote) + ": " + result.filesSent() + " files ("
                + Sizes.format(result.bytesSent()) + ") sent, " + result.filesDeleted() + " removed."
                + (result.held() == null ? "" : " <error>Kept some files: "
                + escape(result.held()) + ".</error>")));
    }

    /** Show what a remote has that this server's repository doesn't, or, confirmed, copy to it and remove that. */
    private static void tidy(Engine engine, CommandSender sender, String remote, boolean confirmed) {
        say(sender, "<gray>" + (confirmed ? "Copying to " + escape(remote) + ", then tidying it"
                : "Looking at " + escape(remote)) + "...</gray>");
        // The confirmed flag goes to the Engine: when it is set, the remote is copied to and then
        // its extra backups and packs are removed, and when it is clear, only what would go is
        // reported.
        reply(sender, engine.tidy(remote, confirmed), tidy -> {
            if (confirmed) {
                say(sender, "<success>Tidied</success> " + escape(remote) + ": removed "
                        + tidy.extra().size() + " backups only it had, and " + tidy.packs()
                        + " packs (" + Sizes.format(tidy.bytes()) + ")."
                        + (tidy.keptPacks() == 0 ? "" : " Kept " + tidy.keptPacks() + " packs that hold"
                        + " data backups here need and this server lost."));
                return;
            }
            if (tidy.extra().isEmpty() && tidy.packs() == 0) {
                say(sender, escape(remote) + " has nothing this server's repository doesn't.");
                return;
            }
            StringBuilder text = new StringBuilder(escape(remote) + " has <highlight>"
                    + tidy.extra().size() + "</highlight> backups this server doesn't");
            // At most five extra backups are listed. For example, 8 extras give five rows and then
            // "and 3 more".
            for (Snapshot snapshot : tidy.extra().subList(0, Math.min(5, tidy.extra().size())))
                text.append("<newline> <gray>").append(snapshot.id().shortHex()).append("</gray> ")
                        .append(ago(snapshot.time())).append(" (").append(escape(snapshot.reason())).append(')');
            if (tidy.extra().size() > 5)
                text.append("<newline> and ").append(tidy.extra().size() - 5).append(" more");
            // The remote name comes straight from the typed argument and reaches the markup only
            // through the <command> placeholder.
            String command = "/backup copy " + remote + " tidy confirm";
            text.append("<newline>Removing them frees about ").append(Sizes.format(tidy.bytes())).append(" there")
                    .append(tidy.keptPacks() == 0 ? "" : ", keeping " + tidy.keptPacks() + " packs"
                            + " backups here need").append(". They can't be restored after. "
                    + "<click:run_command:'<command>'><hover:show_text:'<command>'>"
                    + "<error>[Remove them]</error></hover></click>");
            say(sender, text.toString(), Placeholders.click("command", command));
        });
    }

    private static void link(Engine engine, Invocation inv) {
        String remote = inv.arg(0);
        if (remote == null) throw inv.usage();
        CommandSender sender = inv.sender();
        try {
            // The code argument may be null when only the remote is given. Each message the Engine
            // produces is sent through say unescaped, so it is parsed as markup. An
            // IllegalArgumentException thrown by the call itself becomes a CommandFailure.
            engine.link(remote, inv.arg(1), message -> say(sender, message));
        } catch (IllegalArgumentException e) {
            throw new CommandFailure(Message.of("<prefix><error>" + escape(e.getMessage())));
        }
    }

    private static void repair(Engine engine, Invocation inv) {
        CommandSender sender = inv.sender();
        say(sender, "<gray>Rebuilding the index from the packs...</gray>");
        // When packs are damaged, the reply points to a full verify to find which backups they
        // affect.
        reply(sender, engine.repair(), rebuilt -> say(sender, "<success>Rebuilt</success> the index: "
                + rebuilt.blobs() + " pieces in " + rebuilt.packs() + " packs."
                + (rebuilt.damaged().isEmpty() ? "" : " <error>" + rebuilt.damaged().size()
                + " packs are damaged</error>; the console lists them. Run "
                + "<highlight>/backup verify full</highlight> to see which backups that touches.")));
    }

    // ---- helpers ----

    private static Snapshot find(Engine engine, String id) {
        try {
            // Accepts whatever Engine.find accepts; the completers offer "latest" and the short
            // ids of the newest backups.
            return engine.find(id);
        } catch (IllegalArgumentException e) {
            throw new CommandFailure(Message.of("<prefix><error>" + escape(e.getMessage())));
        }
    }

    private static Completer fixed(List<String> options) {
        // Completes only the first argument against the given words; later arguments get nothing.
        return (sender, args) -> args.length <= 1
                ? Completions.matching(args.length == 0 ? "" : args[0], options) : List.of();
    }

    private static List<String> idList(Engine engine) {
        // "latest" comes first, then short ids from newest to oldest, until the list holds 30
        // entries, which leaves room for 29 ids.
        List<String> ids = new ArrayList<>();
        ids.add("latest");
        List<Snapshot> snapshots = engine.snapshots();
        for (int i = snapshots.size() - 1; i >= 0 && ids.size() < 30; i--)
            ids.add(snapshots.get(i).id().shortHex());
        return ids;
    }

    private static Completer ids(Engine engine) {
        return (sender, args) -> args.length <= 1
                ? Completions.matching(args.length == 0 ? "" : args[0], idList(engine)) : List.of();
    }

    private static Completer restoreCompleter(Engine engine) {
        // The first argument offers the ids, "latest" and "cancel". Each later argument completes
        // only the last word typed, against the Engine's top-level paths plus "confirm".
        return (sender, args) -> {
            if (args.length <= 1) {
                List<String> options = new ArrayList<>(idList(engine));
                options.add("cancel");
                return Completions.matching(args.length == 0 ? "" : args[0], options);
            }
            List<String> options = new ArrayList<>(engine.topLevel());
            options.add("confirm");
            return Completions.matching(args[args.length - 1], options);
        };
    }
}
