package co.callavan.xbackup.server;

import co.callavan.xbackup.core.task.Tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;

/** Runs a call on the main thread and waits for its result. */
final class MainThread {

    private MainThread() {}

    /**
     * Runs {@code call} on the main thread (directly when already on it) and waits at most {@code seconds} for
     * it; its exception is rethrown, and a call that takes too long ends in a TimeoutException.
     */
    static <T> T call(Tasks tasks, long seconds, Callable<T> call) throws Exception {
        if (Bukkit.isPrimaryThread()) {
            return call.call();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        tasks.nextTick(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        });
        try {
            return result.get(seconds, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception cause) throw cause;
            throw e;
        }
    }
}
