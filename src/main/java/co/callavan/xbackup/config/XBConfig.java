package co.callavan.xbackup.config;

import co.callavan.xbackup.core.ErrorMessages;
import co.callavan.xbackup.core.UpdateCheckerSettings;
import co.callavan.xbackup.core.XenaConfig;
import co.callavan.xbackup.core.command.Toggle;
import co.callavan.xbackup.core.config.Comment;
import co.callavan.xbackup.core.config.ConfigSpec;
import co.callavan.xbackup.core.config.Range;
import co.callavan.xbackup.core.text.Message;
import co.callavan.xbackup.core.text.TextStyle;
import co.callavan.xbackup.core.text.Theme;

import java.util.List;
import java.util.Map;

/**
 * The whole config.yml, version 1, to be applied to a config file by {@link ConfigSpec}.
 *
 * @param theme          the prefix and MiniMessage styles every message's tags resolve to
 * @param messages       the broadcast messages and the shared {@link ErrorMessages}
 * @param command        the /backup command (run, list, check, restore subcommands)
 * @param repository     where backups are kept; relative to the server folder or absolute
 * @param schedule       when backups run
 * @param sources        what gets backed up
 * @param exclude        glob patterns, relative to the server folder (* is anything but /, ** is anything)
 * @param retention      how many backups to keep (tiered, plus a size cap)
 * @param performance    read rate, upload rate, compression level, autosave window
 * @param verify         the periodic verification pass
 * @param remotes        remote repository copies, by name
 * @param updateChecker  the version check
 */
public record XBConfig(
        @Comment({"The look xBackup's messages share. The default messages use these as tags, so changing",
                "a colour here restyles them all. Write a style as MiniMessage tags: <gray>,", "<#5AA9FF>, or <gold><bold>."})
        Theme theme,
        @Comment("What players and staff are told.")
        Messages messages,
        @Comment({"/backup: run, list, check and restore backups. Each subcommand has its own permission,",
                "xbackup.<subcommand>, which operators have by default."})
        Command command,
        @Comment({"Where backups are kept: a folder, relative to the server folder or absolute. Put it on",
                "a second disk if you have one. Changing it starts a new, empty repository there; the",
                "old one is left as it is."})
        String repository,
        @Comment("When backups run.")
        Schedule schedule,
        @Comment("What's backed up.")
        Sources sources,
        @Comment({"Paths to leave out, relative to the server folder. * is anything but /, ** is anything,",
                "so \"plugins/*/logs/**\" leaves out every plugin's logs folder."})
        List<String> exclude,
        @Comment({"Which backups to keep. Each tier keeps the newest backup of each of its last so many",
                "hours, days, weeks or months; a backup can count for several. The newest backup and",
                "pinned ones (/backup pin) are always kept. Space is given back once a day."})
        Retention retention,
        @Comment({"Keeping backups cheap to run. Hashing and compressing happen off the server's threads;",
                "these keep them from crowding the disk or the network."})
        Performance performance,
        @Comment({"Each backup checks what it just wrote. This also reads back a share of the older data",
                "now and then, so damage on the disk is found before you need a restore."})
        Verify verify,
        @Comment({"Copies of the repository somewhere else, updated after each backup. Only new files are",
                "sent. Name each one; the docs list every type and its settings:",
                "https://docs.vendor.example/xbackup/remotes/"})
        Map<String, Remote> remotes,
        @Comment("Tells you when a new version is out.")
        UpdateCheckerSettings updateChecker
) implements XenaConfig {

    // Required by XenaConfig. The shared error messages sit under messages.error in this file, so
    // code that only knows XenaConfig reaches them through this accessor rather than through a
    // fixed path.
    @Override
    public ErrorMessages errorMessages() {
        return messages.error();
    }

    /** The broadcast messages and the shared error messages. */
    public record Messages(
            ErrorMessages error,
            @Comment("Told to everyone online when a backup starts. Blank says nothing.")
            Message broadcastStart,
            @Comment("Told to everyone online when a backup is done. <time> is how long it took. Blank says nothing.")
            Message broadcastDone
    ) {}

    /**
     * The /backup command's toggle and aliases.
     *
     * @param enabled  whether the command is registered
     * @param aliases  the command's aliases
     */
    public record Command(
            boolean enabled,
            List<String> aliases
    ) implements Toggle {
        // No permission on the command itself; each subcommand has its own.
        @Override
        public String permission() {
            // Blank rather than null: the command has no permission of its own, and access is left
            // to each subcommand's xbackup.<subcommand> permission. Setup.permission skips blank
            // names, so no permission gets declared for the command itself.
            return "";
        }
    }

    /**
     * When backups run.
     *
     * @param every       the interval, counted from the last backup; "off" for manual only
     * @param skipWhenIdle skips a scheduled backup if nobody has been online since the last one
     */
    public record Schedule(
            @Comment({"How often a backup runs, such as 1h, 30m or 6h. \"off\" runs them only when asked",
                    "(/backup now). Counted from the last backup, so a restart doesn't reset it."})
            String every,
            @Comment("Skip a scheduled backup when nobody has been online since the last one.")
            boolean skipWhenIdle
    ) {}

    /**
     * What's backed up.
     *
     * @param worlds      every loaded world's save folder, with its nether and end
     * @param plugins     the plugins folder
     * @param serverFiles the server's own settings: server.properties, the .yml, .json, .toml and .txt
     *                    files beside it (ops, whitelist, bans) and the config folder
     * @param extra       more paths, relative to the server folder, backed up too
     */
    public record Sources(
            @Comment("Every loaded world's save folder, with its nether and end.")
            boolean worlds,
            @Comment("The plugins folder: every plugin's data and jar. xBackup's own repository is never included.")
            boolean plugins,
            @Comment({"The server's own settings: server.properties, the .yml, .json, .toml and .txt files",
                    "beside it (ops, whitelist, bans), and the config folder."})
            boolean serverFiles,
            @Comment("More paths to back up, relative to the server folder, such as an unloaded world.")
            List<String> extra
    ) {}

    /**
     * How many backups to keep. A tier keeps the newest backup of each of its last n hours, days,
     * weeks or months; a backup can count for several tiers. The newest backup and pinned ones are
     * always kept on top.
     *
     * @param last    the most recent backups kept, whatever they are
     * @param hourly  the newest backup of each of the last n hours
     * @param daily   the newest backup of each of the last n days
     * @param weekly  the newest backup of each of the last n weeks
     * @param monthly the newest backup of each of the last n months
     * @param maxSize the most the repository may use, such as 50GB; "off" for no limit
     * @param minFreeSpace what a backup leaves free on the repository's disk, such as 2GB
     */
    public record Retention(
            @Comment("Always keep this many of the newest backups, however close together.")
            @Range(min = 0, max = 10_000)
            int last,
            @Range(min = 0, max = 10_000)
            int hourly,
            @Range(min = 0, max = 10_000)
            int daily,
            @Range(min = 0, max = 10_000)
            int weekly,
            @Range(min = 0, max = 10_000)
            int monthly,
            @Comment({"The most space the repository may use, such as 50GB. Past it, the oldest backups go",
                    "first. \"off\" for no limit."})
            String maxSize,
            @Comment({"Free space a backup always leaves on the repository's disk. A backup that would go",
                    "under it removes old backups first, and if that's not enough, doesn't start."})
            String minFreeSpace
    ) {}

    /**
     * Keeping backups cheap to run.
     *
     * @param readLimit        the most read from disk per second; "off" for no limit
     * @param uploadLimit      the most sent to remotes per second; "off" for no limit
     * @param compressionLevel deflate level 1 (fastest) to 9 (smallest); region files are stored as they are
     * @param maxPause         the longest autosave may stay off for a backup before it's abandoned
     */
    public record Performance(
            @Comment("The most a backup reads from disk per second, such as 50MB. \"off\" for no limit.")
            String readLimit,
            @Comment("The most sent to remotes per second, such as 5MB. \"off\" for no limit.")
            String uploadLimit,
            @Comment({"Deflate level for files that compress, 1 (fastest) to 9 (smallest). Region files are",
                    "already compressed and stored as they are."})
            @Range(min = 1, max = 9)
            int compressionLevel,
            @Comment({"The longest autosave may stay off for a backup. If reading the worlds takes longer,",
                    "autosave goes back on and that backup is abandoned. Nothing is lost either way."})
            String maxPause
    ) {}

    /**
     * Reading back older data to find damage.
     *
     * @param every   how often to read back older data; "off" never does
     * @param percent what share of the data each check reads
     */
    public record Verify(
            @Comment("How often to read back older data, such as 7d. \"off\" never does.")
            String every,
            @Comment("What share of the data each check reads, in percent.")
            @Range(min = 1, max = 100)
            int percent
    ) {}

    /**
     * A remote repository copy. The type decides which fields mean anything.
     *
     * @param type         local, s3, webdav, sftp, ftp, drive, onedrive or dropbox
     * @param enabled      whether the remote is used
     * @param path         the folder on the remote (or, for local, on this machine) the copy goes in
     * @param url          s3: the endpoint; webdav: the folder's URL
     * @param region       s3: the region, or "auto" for Cloudflare R2
     * @param bucket       s3: the bucket
     * @param pathStyle    s3: path-style URLs (MinIO and some others)
     * @param username     s3: the access key id; sftp, ftp, webdav: the user name
     * @param host         sftp, ftp: the server's name or address
     * @param port         sftp, ftp: the port; 0 for the usual one
     * @param privateKey   sftp: a private key file, relative to the plugin's folder, instead of a
     *                     password; a passphrase for it goes in secrets.yml as the password
     * @param hostKey      sftp: the server's key fingerprint (SHA256:...), checked on every
     *                     connection; blank trusts the key seen on first connection and remembers it.
     *                     ftp with TLS: the server's certificate fingerprint (SHA256:...), for
     *                     servers with a self-signed certificate; blank trusts only certificates
     *                     Java trusts, for the right host name
     * @param security     ftp: none, explicit (FTPS, AUTH TLS) or implicit (FTPS on port 990)
     * @param clientId     drive, onedrive, dropbox: your app's client id
     */
    public record Remote(
            @Comment("local, s3, webdav, sftp, ftp, drive, onedrive or dropbox.")
            String type,
            boolean enabled,
            @Comment("Folder on the remote (or, for local, on this machine) the copy goes in.")
            String path,
            @Comment("s3: the endpoint, such as https://s3.eu-central-1.amazonaws.com. webdav: the folder's URL.")
            String url,
            @Comment("s3: the region, such as us-east-1 (auto for Cloudflare R2).")
            String region,
            @Comment("s3: the bucket.")
            String bucket,
            @Comment("s3: true for path-style URLs, which MinIO and some others need.")
            boolean pathStyle,
            @Comment({"s3: the access key id. sftp, ftp, webdav: the user name. Passwords and secret keys go",
                    "in secrets.yml, beside this file, which only the server's user can read and which is",
                    "never backed up or copied to a remote."})
            String username,
            @Comment("sftp, ftp: the server's name or address.")
            String host,
            @Comment("sftp, ftp: the port; 0 for the usual one.")
            @Range(min = 0, max = 65_535)
            int port,
            @Comment({"sftp: a private key file, relative to xBackup's folder, instead of a password. It's",
                    "never backed up. A passphrase for it goes in secrets.yml as the password."})
            String privateKey,
            @Comment({"sftp: the server's key fingerprint (SHA256:...), checked on every connection. Blank",
                    "trusts the key seen on the first connection and remembers it. ftp with TLS: the",
                    "server's certificate fingerprint (SHA256:...), for a self-signed certificate. Blank",
                    "trusts only certificates Java trusts, for the right host name."})
            String hostKey,
            @Comment("ftp: none, explicit (FTPS, AUTH TLS) or implicit (FTPS on port 990).")
            String security,
            @Comment({"drive, onedrive, dropbox: your app's client id. The docs show how to get one. Google",
                    "Drive's client secret goes in secrets.yml."})
            String clientId
    ) {}

    /** The template for remotes, handed to the config spec. */
    static final Remote REMOTE_TEMPLATE = new Remote("", true, "xbackup", "", "", "", false, "", "", 0, "", "", "explicit", "");

    /** The shipped values. */
    public static final XBConfig DEFAULTS = new XBConfig(
            new Theme(
                    "<#5AA9FF>»</#5AA9FF> ",
                    TextStyle.parse("<gray>"),
                    TextStyle.parse("<#5AA9FF>"),
                    TextStyle.parse("<#5EE08A>"),
                    TextStyle.parse("<#FF6B6B>")
            ),
            new Messages(
                    ErrorMessages.DEFAULTS,
                    Message.empty(),
                    Message.empty()
            ),
            new Command(true, List.of("backups")),
            "plugins/xBackup/repository",
            new Schedule("1h", true),
            new Sources(true, true, true, List.of()),
            List.of(
                    "**/session.lock",
                    "plugins/.paper-remapped/**",
                    "plugins/*/logs/**",
                    "plugins/*/cache/**",
                    "plugins/bStats/**",
                    "**/*.tmp",
                    "**/*.lck"
            ),
            new Retention(3, 24, 7, 4, 6, "off", "2GB"),
            new Performance("off", "off", 6, "15m"),
            new Verify("7d", 10),
            Map.of(),
            UpdateCheckerSettings.DEFAULTS
    );

    /** Loads and saves this config. */
    public static final ConfigSpec<XBConfig> SPEC = ConfigSpec.builder(XBConfig.class, DEFAULTS)
            .header(
                    "xBackup: incremental backups that cost almost nothing, and a restore you can trust.",
                    "Docs: https://docs.vendor.example/xbackup/configuration/",
                    "",
                    "Apply changes with /xbackup reload. A bad value falls back to its default with a",
                    "warning in the console; xBackup never stops over config. All text is MiniMessage:",
                    "https://docs.vendor.example/start/formatting/"
            )
            .template(Remote.class, REMOTE_TEMPLATE)
            .version(1)
            .build();
}
