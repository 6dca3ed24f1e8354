// Stand-in for the Bukkit API's OfflinePlayer interface: a player known to the server, online or not.
package org.bukkit;

import java.util.UUID;

/**
 * A player the server knows, whether online or not.
 */
public interface OfflinePlayer {

    /** The last known name; null when the server never learned it. */
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    /** The player's recorded value of an untyped statistic (a count, or ticks for play time). */
    int getStatistic(Statistic statistic);
}
