// Stand-in for the Bukkit API's Player interface: only the members the plugin calls (updateCommands
// by reflection).
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/**
 * A player who is online.
 */
public interface Player extends Entity, CommandSender, OfflinePlayer {

    @Override
    String getName();

    GameMode getGameMode();

    double getHealth();

    /** The experience level. */
    int getLevel();

    /** Sends the player's client the commands it may use now, after the command map changed. */
    void updateCommands();
}
