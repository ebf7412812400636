package co.callavan.xbackup.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;

/// Somewhere backups can be stored.
public interface StorageBackend {

    /** Where this keeps them, for showing to the administrator. */
    String describe();

    /// Stores `file` under `name`.
    void put(String name, Path file) throws IOException;

    /// Reads what is stored under `name`.
    InputStream get(String name) throws IOException;

    /** What is stored starting with this prefix, name and size. */
    List<StoredFile> list(String prefix) throws IOException;

    /// Removes `name`.
    void delete(String name) throws IOException;

    record StoredFile(String name, long size) {}
}
