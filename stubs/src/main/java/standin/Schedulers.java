// Stand-in for the Paper server: the main thread and the schedulers that run tasks on it or off it.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * One main thread ("Server thread") runs main-thread tasks in the order given; a pool of daemon threads runs
 * the async ones. On this server the global region, every region and every entity belong to the main thread.
 */
final class Schedulers implements BukkitScheduler, AsyncScheduler, GlobalRegionScheduler, RegionScheduler,
        EntityScheduler {

    private volatile Thread mainThread;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Server thread");
        mainThread = thread;
        return thread;
    });
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Paper Async Scheduler Thread - " + count.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        }
    });

    boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Runs the call on the main thread and waits for it. */
    <T> T onMain(Callable<T> call) throws Exception {
        if (isMainThread()) return call.call();
        Future<T> result = main.submit(call);
        try {
            return result.get();
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    void shutdown() {
        main.shutdown();
        async.shutdownNow();
    }

    private static Runnable guarded(Plugin plugin, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable failure) {
                Logger.getLogger("").log(Level.WARNING, "Task of " + plugin.getName() + " generated an exception", failure);
            }
        };
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // Unlike Bukkit, there is no tick here: the task runs as soon as the main thread is free,
        // rather than on the next tick, and a disabled plugin may schedule it without the
        // exception Bukkit throws.
        main.execute(guarded(plugin, task));
        return new BukkitTask() {};
    }

    @Override
    public void execute(Plugin plugin, Runnable task) {
        main.execute(guarded(plugin, task));
    }

    @Override
    public void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable task) {
        main.execute(guarded(plugin, task));
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        // The retired callback is never called, since no player here is ever removed, whereas
        // Paper calls it in place of the task once the entity is gone.
        Task scheduled = new Task(task);
        scheduled.future = main.submit(guarded(plugin, scheduled));
        return scheduled;
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        Task scheduled = new Task(task);
        scheduled.future = async.submit(guarded(plugin, scheduled));
        return scheduled;
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        Task scheduled = new Task(task);
        scheduled.future = async.schedule(guarded(plugin, scheduled), delay, unit);
        return scheduled;
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period,
            TimeUnit unit) {
        Task scheduled = new Task(task);
        // A repeating task runs on a thread of its own each time, so a long run doesn't hold the others up.
        scheduled.future = async.scheduleAtFixedRate(() -> async.execute(guarded(plugin, scheduled)),
                initialDelay, period, unit);
        return scheduled;
    }

    private static final class Task implements ScheduledTask, Runnable {
        private final Consumer<ScheduledTask> body;
        private volatile Future<?> future;
        private volatile boolean cancelled;

        Task(Consumer<ScheduledTask> body) {
            this.body = body;
        }

        @Override
        public void run() {
            if (!cancelled) body.accept(this);
        }

        @Override
        public void cancel() {
            cancelled = true;
            Future<?> running = future;
            if (running != null) running.cancel(false);
        }
    }
}
