/*
 * Stand-in for a Paper/Spigot server: the scheduler (Bukkit's BukkitScheduler). Part of the plain
 * stand-in server that loads the MC-Sync plugin jar; not a Minecraft server.
 */
package standin.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs plugin tasks on the main loop, in ticks of 50 ms; async tasks go to the server's pool
 * once due.
 */
final class StandInScheduler implements BukkitScheduler {

    private final MainLoop loop;

    private final AtomicInteger ids = new AtomicInteger();

    /** Tasks that may still run, so a plugin's tasks can be cancelled when it is disabled. */
    private final Set<StandInTask> pending = Collections.newSetFromMap(
        new ConcurrentHashMap<StandInTask, Boolean>());

    StandInScheduler(final MainLoop loop) {
        this.loop = loop;
    }

    @Override
    public BukkitTask runTask(final Plugin plugin, final Runnable task) {
        return schedule(plugin, task, 0L, StandInTask.ONCE, false);
    }

    /** Runs the task on the main thread after the delay (in ticks; 0 = the next tick). */
    public BukkitTask runTaskLater(final Plugin plugin, final Runnable task, final long delay) {
        return schedule(plugin, task, delay, StandInTask.ONCE, false);
    }

    /** Runs the task on the main thread after the delay, then every period ticks. */
    public BukkitTask runTaskTimer(final Plugin plugin, final Runnable task, final long delay,
        final long period) {
        return schedule(plugin, task, delay, Math.max(1L, period), false);
    }

    /** Runs the task on the server's pool, from the next tick. */
    public BukkitTask runTaskAsynchronously(final Plugin plugin, final Runnable task) {
        return schedule(plugin, task, 0L, StandInTask.ONCE, true);
    }

    @Override
    public void cancelTasks(final Plugin plugin) {
        for (final StandInTask task : new ArrayList<>(pending)) {
            if (task.getOwner() == plugin) {
                task.cancel();
            }
        }
    }

    private BukkitTask schedule(final Plugin plugin, final Runnable work, final long delay,
        final long period, final boolean async) {
        if (plugin == null || work == null) {
            throw new IllegalArgumentException("A task needs a plugin and something to run.");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin " + plugin.getName()
                + " attempted to register a task while disabled");
        }
        final StandInTask[] self = new StandInTask[1];
        final StandInTask task = new StandInTask(ids.incrementAndGet(), plugin, work,
            loop.currentTick() + Math.max(1L, delay), period, async, new Runnable() {
                @Override
                public void run() {
                    pending.remove(self[0]);
                }
            });
        self[0] = task;
        pending.add(task);
        try {
            loop.schedule(task);
        } catch (final IllegalStateException e) {
            pending.remove(task);
            throw e;
        }
        return task;
    }
}
