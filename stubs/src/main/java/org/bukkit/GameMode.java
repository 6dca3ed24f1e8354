// Stand-in for the Bukkit API's GameMode enum.
package org.bukkit;

/**
 * How a player plays.
 */
public enum GameMode {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
