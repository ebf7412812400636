package co.callavan.xbackup.core.command;

/**
 * Runs a command once its permission check has passed.
 */
@FunctionalInterface
public interface Executor {

    /**
     * A thrown CommandFailure is sent to the sender. Any other runtime exception or LinkageError
     * is logged and answered with the generic failure message.
     */
    void execute(Invocation invocation);
}
