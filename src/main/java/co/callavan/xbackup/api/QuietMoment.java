package co.callavan.xbackup.api;

/** Lets a plugin pause its writes while a backup reads its folder. */
public interface QuietMoment {

    /// Returns when the plugin is quiet, or throws when it cannot be.
    void pause() throws Exception;

    void resume();
}
