/*
 * Stand-in for a Paper/Spigot server: an online player. Part of the plain stand-in server that
 * loads the MC-Sync plugin jar; not a Minecraft server.
 */
package standin.server;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * A player who joined through a console line. What the player is sent is shown on the server's
 * terminal as {@code [to <name>] <text>}; statistics count while the player is online and are
 * saved when the player leaves.
 */
final class StandInPlayer implements Player {

    /** A player's health when full: ten hearts. */
    static final double FULL_HEALTH = 20.0;

    private final String name;
    private final UUID uuid;
    private final StandInServer server;

    /** Guarded by itself: counted on the main thread, read from any. */
    private final Map<Statistic, Integer> statistics;

    private volatile Location location;
    private volatile double health = FULL_HEALTH;
    private volatile int level;
    private volatile boolean online = true;

    StandInPlayer(final String name, final StandInServer server, final Location spawn,
        final Map<Statistic, Integer> statistics) {
        this.name = name;
        this.uuid = PlayerFiles.uuidOf(name);
        this.server = server;
        this.location = spawn;
        this.statistics = new EnumMap<>(statistics);
    }

    @Override
    public void sendMessage(final String message) {
        server.output().print("[to " + name + "] " + ConsoleOutput.withoutFormatting(message));
    }

    @Override
    public boolean hasPermission(final String permission) {
        return server.permits(this, permission);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public GameMode getGameMode() {
        // Always survival; Bukkit gives the player's current game mode.
        return GameMode.SURVIVAL;
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public int getLevel() {
        return level;
    }

    /** The stand-in has no client to send the command tree to; the next command simply works. */
    @Override
    public void updateCommands() {
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public int getStatistic(final Statistic statistic) {
        // Unlike Bukkit, which throws IllegalArgumentException for a null statistic or one needing
        // a block, item or entity, this gives the stored count or 0.
        synchronized (statistics) {
            final Integer value = statistics.get(statistic);
            return value == null ? 0 : value;
        }
    }

    void incrementStatistic(final Statistic statistic) {
        synchronized (statistics) {
            statistics.put(statistic, getStatistic(statistic) + 1);
        }
    }

    /** A copy of the statistics, for saving them. */
    Map<Statistic, Integer> statistics() {
        synchronized (statistics) {
            return new EnumMap<>(statistics);
        }
    }

    /** The player dies: no health left, one death more. */
    void die() {
        health = 0.0;
        incrementStatistic(Statistic.DEATHS);
    }

    /**
     * Respawning in the stand-in is at once: at the spawn, with full health and, as in vanilla,
     * without the experience levels.
     */
    void respawn(final Location spawn) {
        health = FULL_HEALTH;
        level = 0;
        location = spawn;
    }

    void leave() {
        online = false;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof StandInPlayer && ((StandInPlayer) other).uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + name + "}";
    }
}
