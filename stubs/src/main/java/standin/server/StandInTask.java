/*
 * Stand-in for a Paper/Spigot server: a task handed to the scheduler. Part of the plain stand-in
 * server that loads the MC-Sync plugin jar; not a Minecraft server.
 */
package standin.server;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * One scheduled task: what runs, for which plugin, at which tick, and how often.
 */
final class StandInTask implements BukkitTask, Runnable {

    /** The period of a task that runs once. */
    static final long ONCE = -1L;

    private final int id;
    private final Plugin owner;
    private final Runnable work;
    private final long period;
    private final boolean async;
    private final Runnable whenDone;

    private volatile long dueTick;
    private volatile boolean cancelled;

    /**
     * @param whenDone told when the task will not run again (ran once, or cancelled).
     */
    StandInTask(final int id, final Plugin owner, final Runnable work, final long dueTick,
        final long period, final boolean async, final Runnable whenDone) {
        this.id = id;
        this.owner = owner;
        this.work = work;
        this.dueTick = dueTick;
        this.period = period;
        this.async = async;
        this.whenDone = whenDone;
    }

    @Override
    public void run() {
        if (cancelled) {
            return;
        }
        try {
            work.run();
        } catch (final Throwable t) {
            // As on a real server: logged, and the server (and a repeating task) goes on.
            ServerLog.server().warn("Plugin " + owner.getDescription().getFullName()
                + " generated an exception while executing task " + id, t);
        } finally {
            if (!isRepeating()) {
                whenDone.run();
            }
        }
    }

    long dueTick() {
        return dueTick;
    }

    void dueAt(final long tick) {
        this.dueTick = tick;
    }

    long period() {
        return period;
    }

    boolean isRepeating() {
        return period != ONCE;
    }

    boolean isAsync() {
        return async;
    }

    @Override
    public int getTaskId() {
        return id;
    }

    @Override
    public Plugin getOwner() {
        return owner;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void cancel() {
        cancelled = true;
        whenDone.run();
    }
}
