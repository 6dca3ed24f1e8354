// Stand-in for the Bukkit API's BukkitTask: a task handed to the scheduler.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * A task handed to the {@link BukkitScheduler}.
 */
public interface BukkitTask {

    int getTaskId();

    Plugin getOwner();

    boolean isCancelled();

    /** Keeps the task from running (again). */
    void cancel();
}
