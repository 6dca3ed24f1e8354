// Stand-in for the Bukkit API's BukkitScheduler: only what the plugin calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Runs plugin tasks on the server's main thread.
 */
public interface BukkitScheduler {

    /**
     * Runs the task on the main thread at the next tick.
     *
     * @throws IllegalStateException when the plugin is disabled or the server no longer runs tasks.
     */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** Cancels every task of the plugin that has not run yet. */
    void cancelTasks(Plugin plugin);
}
