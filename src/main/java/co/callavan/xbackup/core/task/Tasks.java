package co.callavan.xbackup.core.task;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** Schedules work on Paper and on Folia: the main (global) thread, an entity's thread, or off both. */
public final class Tasks {

    private final Plugin plugin;
    private final boolean folia;

    public Tasks(Plugin plugin) {
        this.plugin = plugin;
        this.folia = isFolia();
    }

    /** True on Folia. */
    public static boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException absent) {
            return false;
        }
    }

    /** Runs on the main thread (on Folia, the global region) on the next tick. */
    public void nextTick(Runnable task) {
        if (folia) {
            Bukkit.getGlobalRegionScheduler().execute(plugin, task);
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /** Runs on the thread that owns the entity (on Paper, the main thread). */
    public void entity(Entity entity, Runnable task) {
        if (folia) {
            entity.getScheduler().run(plugin, ignored -> task.run(), null);
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /** Runs off the main thread, now. */
    public void async(Runnable task) {
        Bukkit.getAsyncScheduler().runNow(plugin, ignored -> task.run());
    }

    /** Runs off the main thread after {@code delay}, then every {@code period}. */
    public ScheduledTask asyncRepeating(Runnable task, Duration delay, Duration period) {
        return Bukkit.getAsyncScheduler().runAtFixedRate(plugin, ignored -> task.run(),
                delay.toMillis(), period.toMillis(), TimeUnit.MILLISECONDS);
    }
}
