package co.callavan.xbackup.remote;

import co.callavan.xbackup.api.StorageBackend;
import co.callavan.xbackup.remote.lib.FtpBackend;
import co.callavan.xbackup.remote.lib.SftpBackend;
import co.callavan.xbackup.store.Backend;
import co.callavan.xbackup.store.LocalBackend;
import co.callavan.xbackup.store.Throttle;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.logging.Logger;

/** Opens a remote: the backend its type names. */
public final class Remotes {

    /** The built-in types; a plugin can't register one of these names. */
    public static final Set<String> TYPES = Set.of("local", "s3", "webdav", "sftp", "ftp", "drive", "onedrive", "dropbox");

    private Remotes() {
    }

    /**
     * What opening a remote needs beside its settings: xBackup's folder (relative key files,
     * tokens, known hosts), the upload limit, the log, and the backends plugins registered, by type
     * (null for none).
     */
    public record Context(Path home, Throttle upload, Logger logger, Function<String, Registered> registered) {
    }

    /** A backend a plugin registered through the API, usable while {@code enabled} says so. */
    public record Registered(BooleanSupplier enabled, StorageBackend backend) {
    }

    /** The backend for remote {@code name}. Settings it can't work with throw IllegalArgumentException. */
    public static Backend open(String name, RemoteConfig config, Context context) throws IOException {
        String type = required(config.type(), "type", name).strip().toLowerCase(Locale.ROOT);
        String path = cleanPrefix(config.path());
        return switch (type) {
            case "local" -> new LocalBackend(local(required(config.path(), "path", name), context.home()));
            case "s3" -> new S3Backend(name, config, path, context.upload());
            case "webdav" -> new WebDavBackend(name, config, context.upload());
            case "sftp" -> new SftpBackend(name, config, path, context);
            case "ftp" -> new FtpBackend(name, config, path, context);
            case "drive", "onedrive", "dropbox" -> CloudDrives.open(name, type, config, path, context);
            default -> {
                Registered registered = context.registered().apply(type);
                if (registered == null) {
                    throw new IllegalArgumentException("remote " + name + " has type " + type + ", which is none of "
                            + "local, s3, webdav, sftp, ftp, drive, onedrive or dropbox, and no plugin has registered it.");
                }
                if (!registered.enabled().getAsBoolean()) {
                    throw new IllegalArgumentException("the plugin that registered type " + type + " for remote "
                            + name + " is disabled.");
                }
                yield new Plugged(registered.backend());
            }
        };
    }

    /** {@code value}, as it is, when it isn't blank; else IllegalArgumentException naming the setting. */
    public static String required(String value, String what, String name) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("set " + what + " for remote " + name + ".");
        }
        return value;
    }

    /**
     * A folder setting as a key prefix: {@code /}-separated, without a leading or trailing slash,
     * empty and {@code .} parts dropped. Example: {@code " /backups//srv1/ "} gives
     * {@code "backups/srv1"}. A {@code ..} part is refused.
     */
    public static String cleanPrefix(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : (path == null ? "" : path.strip()).replace('\\', '/').split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                throw new IllegalArgumentException("path may not contain \"..\": " + path);
            }
            parts.add(part);
        }
        return String.join("/", parts);
    }

    /**
     * Puts bytes through a backend's path-based upload, staged in a temporary file that is deleted
     * whether or not the upload succeeds.
     */
    static void putStaged(Backend backend, String name, byte[] bytes) throws IOException {
        Path staged = Files.createTempFile("xbackup", ".part");
        try {
            Files.write(staged, bytes);
            backend.put(name, staged);
        } finally {
            Files.deleteIfExists(staged);
        }
    }

    /** A local remote's folder: relative paths are taken from the server folder, as the repository's are. */
    private static Path local(String path, Path home) {
        Path folder = Path.of(path.strip());
        Path plugins = home.toAbsolutePath().getParent();
        Path server = plugins == null || plugins.getParent() == null ? home : plugins.getParent();
        return server.resolve(folder).toAbsolutePath().normalize();
    }

    /** A plugin's {@link StorageBackend} as a repository backend. */
    private record Plugged(StorageBackend backend) implements Backend {

        @Override
        public String describe() {
            return backend.describe();
        }

        @Override
        public void put(String name, Path source) throws IOException {
            backend.put(Backend.checkName(name), source);
        }

        @Override
        public void put(String name, byte[] bytes) throws IOException {
            putStaged(this, name, bytes);
        }

        @Override
        public InputStream get(String name) throws IOException {
            return backend.get(Backend.checkName(name));
        }

        @Override
        public byte[] read(String name, long offset, int length) throws IOException {
            // The API offers whole files only, so a span is read by skipping to it.
            try (InputStream in = get(name)) {
                in.skipNBytes(offset);
                byte[] bytes = in.readNBytes(length);
                if (bytes.length < length) {
                    throw new EOFException(name + " is shorter than " + (offset + length) + " bytes");
                }
                return bytes;
            }
        }

        @Override
        public List<FileInfo> list(String prefix) throws IOException {
            List<FileInfo> files = new ArrayList<>();
            for (StorageBackend.StoredFile file : backend.list(prefix)) {
                files.add(new FileInfo(file.name(), file.size()));
            }
            return files;
        }

        @Override
        public void delete(String name) throws IOException {
            backend.delete(Backend.checkName(name));
        }
    }
}
