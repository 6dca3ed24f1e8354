// Stand-in for the Bukkit API's Statistic enum: only the statistics the plugin reports.
package org.bukkit;

/**
 * Statistics the server records per player.
 */
public enum Statistic {
    /** Time played, in ticks (20 per second). */
    PLAY_ONE_MINUTE,
    DEATHS,
    PLAYER_KILLS,
    MOB_KILLS
}
