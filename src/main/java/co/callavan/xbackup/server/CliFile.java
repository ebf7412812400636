/*
 * Writes the repository path and every given remote's settings into a properties file in the given
 * folder, for the command-line restore. Passwords are not among the written keys. The file is
 * rebuilt from scratch on each call, so hand edits don't survive.
 */
package co.callavan.xbackup.server;

import co.callavan.xbackup.remote.OwnerOnlyFile;
import co.callavan.xbackup.remote.RemoteConfig;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/** The settings the command-line restore reads: the repository and the remotes, written
 * from config.yml. Passwords aren't written here; they stay in secrets.yml. */
public final class CliFile
{
    public static final String NAME = "restore-settings.properties";

    private CliFile()
    {
    }

    static void write(Path folder, Settings settings,
                      Map<String, RemoteConfig> remotes, Logger logger)
    {
        // Every RemoteConfig getter must return non-null, because Properties rejects null values
        // with a NullPointerException, which the IOException handler below doesn't catch.
        Properties props = new Properties();
        props.setProperty("repository", settings.repository().toString());
        for (Map.Entry<String, RemoteConfig> entry : remotes.entrySet())
        {
            RemoteConfig c = entry.getValue();
            // For a remote named "offsite" this gives keys such as "remote.offsite.type" and
            // "remote.offsite.port".
            String p = "remote." + entry.getKey() + ".";
            props.setProperty(p + "type", c.type());
            props.setProperty(p + "enabled", Boolean.toString(c.enabled()));
            props.setProperty(p + "path", c.path());
            props.setProperty(p + "url", c.url());
            props.setProperty(p + "region", c.region());
            props.setProperty(p + "bucket", c.bucket());
            props.setProperty(p + "path-style", Boolean.toString(c.pathStyle()));
            props.setProperty(p + "username", c.username());
            props.setProperty(p + "host", c.host());
            props.setProperty(p + "port", Integer.toString(c.port()));
            props.setProperty(p + "private-key", c.privateKey());
            props.setProperty(p + "host-key", c.hostKey());
            props.setProperty(p + "security", c.security());
            props.setProperty(p + "client-id", c.clientId());
        }
        try
        {
            // Stored into a string first, with the header comment plus the date line that
            // Properties.store adds, then written in one call through OwnerOnlyFile.
            StringWriter out = new StringWriter();
            props.store(out, "For the command-line restore (java -jar xBackup.jar restore). "
                    + "Written from config.yml; edits here are overwritten. Passwords stay in secrets.yml.");
            OwnerOnlyFile.write(folder.resolve(NAME), out.toString());
        } catch (IOException e)
        {
            // A failed write is only logged; the caller gets no error, and any earlier file stays
            // as it was.
            logger.warning("Couldn't write " + NAME + " for the command-line restore: " + e.getMessage());
        }
    }
}
