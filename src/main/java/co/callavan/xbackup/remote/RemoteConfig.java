package co.callavan.xbackup.remote;

import co.callavan.xbackup.config.XBConfig;

/**
 * One remote's settings, as config.yml (or restore-settings.properties) gives them, with the
 * password and client secret from secrets.yml.
 */
public record RemoteConfig(String type, boolean enabled, String path, String url, String region,
                           String bucket, boolean pathStyle, String username, String password,
                           String host, int port, String privateKey, String hostKey,
                           String security, String clientId, String clientSecret) {

    /** A remote from config.yml with its secrets. */
    public static RemoteConfig of(XBConfig.Remote remote, String password, String clientSecret) {
        return new RemoteConfig(remote.type(), remote.enabled(), remote.path(), remote.url(),
                remote.region(), remote.bucket(), remote.pathStyle(), remote.username(), password,
                remote.host(), remote.port(), remote.privateKey(), remote.hostKey(),
                remote.security(), remote.clientId(), clientSecret);
    }
}
