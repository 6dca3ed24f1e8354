/*
 * Stand-in for a Paper/Spigot server: a player the server knows who is not online (Bukkit's
 * OfflinePlayer). Part of the plain stand-in server that loads the MC-Sync plugin jar; not a
 * Minecraft server.
 */
package standin.server;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;

/**
 * A player from the server's files (usercache.json, whitelist.json); the statistics are read
 * from the player's stats file.
 */
final class KnownPlayer implements OfflinePlayer {

    private final UUID uuid;
    private final String name;
    private final PlayerFiles files;

    KnownPlayer(final UUID uuid, final String name, final PlayerFiles files) {
        this.uuid = uuid;
        this.name = name;
        this.files = files;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    /**
     * Always false in this stub, even for a player who is online; Bukkit's OfflinePlayer reports
     * whether the player is online now.
     */
    @Override
    public boolean isOnline() {
        return false;
    }

    @Override
    public int getStatistic(final Statistic statistic) {
        return files.readStatistics(uuid).get(statistic);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof KnownPlayer && ((KnownPlayer) other).uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
