// Stand-in for the Bukkit API's Server interface: only the members the plugin calls (directly, or
// by reflection such as getTPS/getAverageTickTime), implemented by the stand-in server.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The running server as a plugin sees it.
 *
 * <p>The command map is not part of this interface: plugins reach it through a public
 * {@code getCommandMap()} on the implementing class, by reflection.
 */
public interface Server {

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    /** The API version, e.g. {@code 1.20.4-R0.1-SNAPSHOT}: Minecraft version, dash, API revision. */
    String getBukkitVersion();

    Collection<? extends Player> getOnlinePlayers();

    /** Every player that has ever played on this server, online or not. */
    OfflinePlayer[] getOfflinePlayers();

    Set<OfflinePlayer> getWhitelistedPlayers();

    String getMotd();

    int getMaxPlayers();

    /** The directory that holds the worlds: the server directory. */
    File getWorldContainer();

    /** The online player with exactly this name (case ignored), or null. */
    Player getPlayerExact(String name);

    List<World> getWorlds();

    ConsoleCommandSender getConsoleSender();

    /**
     * Runs a command line (without the leading slash) as the sender, on the calling thread.
     *
     * @return false when no such command exists.
     */
    boolean dispatchCommand(CommandSender sender, String commandLine);

    /** The command a plugin declared in its plugin.yml, or null. */
    PluginCommand getPluginCommand(String name);

    /** Whether the calling thread is the server's main thread. */
    boolean isPrimaryThread();

    /** Ticks per second, averaged over the last 1, 5 and 15 minutes. */
    double[] getTPS();

    /** Milliseconds the recent ticks took on average. */
    double getAverageTickTime();
}
