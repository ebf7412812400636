package co.callavan.xbackup.server;

import co.callavan.xbackup.backup.Backup;
import co.callavan.xbackup.core.task.Tasks;
import co.callavan.xbackup.core.text.Durations;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * What keeps a backup consistent while the server is running: turn autosave off, save every world
 * to disk, hand the files over, turn autosave back on.
 *
 * <p>The pause is capped by {@code performance.max-pause}: a watchdog turns autosave back on and
 * abandons the backup when a pause outlasts it. {@link #pause()} returns how long the save took,
 * in milliseconds.</p>
 */
public final class WorldPause implements Backup.Pause {

	private final Plugin plugin;
	private final Tasks tasks;
	private final boolean folia;
	private final Logger logger;
	private final Duration maxPause;
	private final Runnable onWatchdog;
	/**
	 * The gate holds each world's autosave flag through the pause; open, turnOff, wanted and close
	 * below are its only uses here.
	 */
	private final AutosaveGate<World> gate = new AutosaveGate<>(new AutosaveGate.Switch<>() {
		@Override public boolean isOn(final World world) {return world.isAutoSave();}
		@Override public void set(final World world, final boolean on) {world.setAutoSave(on);}
	});
	/** The running watchdog, cancelled when the pause ends. */
	private volatile ScheduledTask watchdog;
	/** On Folia, the longest any one region took to save, in milliseconds. */
	private final AtomicLong longestRegionSave = new AtomicLong();

	public WorldPause(final Plugin plugin, final boolean folia, final Logger logger, final Duration maxPause, final Runnable onWatchdog) {
		this.plugin = plugin;
		this.tasks = new Tasks(plugin);
		this.folia = folia;
		this.logger = logger;
		this.maxPause = maxPause;
		this.onWatchdog = onWatchdog;
	}

	@Override
	public long pause() throws Exception {
		// The gate is opened before the watchdog is scheduled, so a watchdog that fires early
		// still finds the pause wanted.
		this.gate.open();
		// The async scheduler keeps the watchdog off the main thread, so it can fire while a long
		// save holds that thread.
		this.watchdog = Bukkit.getAsyncScheduler().runDelayed(this.plugin, ignored -> {
			// A pause that has already resumed no longer wants autosave off, so the watchdog does
			// nothing then.
			if (this.gate.wanted()) {
				this.logger.warning("A backup kept autosave off for longer than performance.max-pause ("
					+ Durations.format(this.maxPause) + "), so autosave is back on and that backup was abandoned. Nothing was lost.");
				// The backup is abandoned before autosave comes back on.
				this.onWatchdog.run();
				resume();
			}
		}, this.maxPause.toMillis(), TimeUnit.MILLISECONDS);
		return this.folia ? pauseFolia() : pausePaper();
	}

	/**
	 * On Paper: turn autosave off, then save the players and every world on the main thread, timed
	 * there. Returns 0 when the pause was already over.
	 */
	private long pausePaper() throws Exception {
		return MainThread.call(this.tasks, 120L, () -> {
			final long started = System.nanoTime();
			// Timing starts inside the main-thread task, so waiting to reach that thread is not
			// counted as pause time.
			final List<World> changed = this.gate.turnOff(Bukkit.getWorlds());
			// A null list means the pause ended before this task ran, for instance because the
			// watchdog fired while it waited. Nothing is saved.
			if (changed == null) return 0L;
			Bukkit.savePlayers();
			// Only the worlds returned by turnOff are saved.
			for (final World world : changed) world.save(true);
			return (System.nanoTime() - started) / 1_000_000;
		});
	}

	/**
	 * On Folia: turn autosave off, save the players, then save each world once per region on that
	 * region's own thread, waiting up to five minutes for all of them. Returns the longest single
	 * region save, in milliseconds.
	 */
	private long pauseFolia() throws Exception {
		final List<World> changed = this.gate.turnOff(Bukkit.getWorlds());
		// No save ran, so the caller gets a cancellation rather than a pause time of 0.
		if (changed == null) throw new CancellationException("the pause ended before it began");
		MainThread.call(this.tasks, 60L, () -> {
			Bukkit.savePlayers();
			return null;
		});
		// Reset, so the longest save from an earlier pause does not carry over.
		this.longestRegionSave.set(0);
		final List<CompletableFuture<Void>> saved = new ArrayList<>();
		for (final World world : changed) saved.addAll(flushRegions(world));
		// A region save that failed surfaces here as an ExecutionException. If the saves run past
		// five minutes, get throws a TimeoutException instead.
		CompletableFuture.allOf(saved.toArray(CompletableFuture[]::new))
			.get(5, TimeUnit.MINUTES);
		return this.longestRegionSave.get();
	}

	/**
	 * Schedules a save of one world on the thread of each region that holds a loaded chunk. A task
	 * whose region was already saved by another task owning it does nothing.
	 */
	private List<CompletableFuture<Void>> flushRegions(final World world) {
		// One chunk per region, because the region scheduler is addressed by chunk coordinates.
		final Map<Long, int[]> regionChunks = new HashMap<>();
		for (final Chunk chunk : world.getLoadedChunks()) {
			// A region is an 8x8 block of chunks, and one chunk is enough to name it.
			regionChunks.putIfAbsent((long) (chunk.getX() >> 3) << 32 | (chunk.getZ() >> 3) & 0xFFFF_FFFFL,
				new int[] {chunk.getX(), chunk.getZ()});
		}
		// Region tasks run on different threads at the same time, so the set must be concurrent.
		final Set<Long> done = ConcurrentHashMap.newKeySet();
		final List<CompletableFuture<Void>> saves = new ArrayList<>();
		for (final var region : regionChunks.entrySet()) {
			final CompletableFuture<Void> section = new CompletableFuture<>();
			saves.add(section);
			final int[] chunk = region.getValue();
			Bukkit.getRegionScheduler().execute(this.plugin, world, chunk[0], chunk[1], () -> {
				try {
					if (done.contains(region.getKey())) return;
					/* Mark every region this thread owns, so their own tasks skip the save. */
					for (final var other : regionChunks.entrySet()) {
						if (Bukkit.isOwnedByCurrentRegion(world, other.getValue()[0], other.getValue()[1])) {
							done.add(other.getKey());
						}
					}
					final long begun = System.nanoTime();
					world.save(true);
					// Threads race to record their times, so the maximum is kept atomically.
					this.longestRegionSave.accumulateAndGet((System.nanoTime() - begun) / 1_000_000, Math::max);
				} catch (final Throwable failure) {
					/* Hand the failure to the caller, so a broken write ends the backup. */
					section.completeExceptionally(failure);
				} finally {
					/* Exceptionally or not, this section is always settled, so the caller never
					 * waits for a save that ended. */
					section.complete(null);
				}
			});
		}
		return saves;
	}

	@Override
	public void resume() {
		// The volatile field is read once, so the null check and the cancel see the same task.
		final ScheduledTask dog = this.watchdog;
		if (dog != null) dog.cancel();
		this.gate.close();
	}

	/** Same as {@link #resume()}. */
	public void resumeNow() {this.resume();}

	/** Whether autosave is being held off by a pause. */
	public boolean isPaused() {return this.gate.wanted();}
}
