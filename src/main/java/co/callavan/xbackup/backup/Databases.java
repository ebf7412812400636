package co.callavan.xbackup.backup;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

// Copies a live database through the database itself, so the copy is a consistent state rather
// than bytes caught mid-write.
public interface Databases {

    /// Copies the database at `source` to `target`.
    void copy(Path source, Path target) throws IOException;

    // Uses `VACUUM INTO` through the SQLite driver, looked up at run time; null when there is none.
    static Databases sqlite() {
        // Looked up by reflection so the plugin works without a SQLite driver. LinkageError covers
        // a driver that is present but cannot load.
        Driver driver;
        try {
            driver = (Driver) Class.forName("org.sqlite.JDBC")
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }

        return (source, target) -> {
            Properties open = new Properties();
            // Connects through the driver instance directly rather than through DriverManager.
            try (Connection connection = driver.connect("jdbc:sqlite:" + source.toAbsolutePath(), open)) {
                // A writer holding the lock for a moment is a wait rather than an error.
                try (Statement waitForLock = connection.createStatement()) {
                    // 15000 ms: a locked database is waited on for up to 15 s before failing.
                    waitForLock.execute("PRAGMA busy_timeout=15000");
                }
                try (PreparedStatement vacuum = connection.prepareStatement("VACUUM INTO ?")) {
                    // Bound as a parameter, so quotes in the path need no escaping.
                    vacuum.setString(1, target.toAbsolutePath().toString());
                    vacuum.execute();
                }
            } catch (SQLException e) {
                throw new IOException("SQLite couldn't copy it (" + e.getMessage() + ")", e);
            }
        };
    }
}
