package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.command.StatsFiles;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;

/**
 * The players with the most play time, each with deaths and kills, as the server's statistics
 * API records them.
 *
 * <p>The text has the shape the file-based summary of other platforms gives, so Discord shows
 * one shape whatever the server runs on.
 */
final class PlayerStatistics {

    private PlayerStatistics() {
    }

    /**
     * Every player the server knows, online or not, ranked by play time (then by name).
     */
    static String topPlayers(final Server server) {
        // An empty list when the server knows no players; the summary is then built from none.
        final List<StatsFiles.Record> records = new ArrayList<>();
        // Guarded because the array or its entries may be null on some servers. Each player costs
        // four statistic lookups.
        final OfflinePlayer[] known = server.getOfflinePlayers();
        if (known != null) {
            for (final OfflinePlayer player : known) {
                if (player != null) {
                    // A player whose name the server never learned is shown by UUID.
                    records.add(new StatsFiles.Record(
                        player.getName() != null ? player.getName() : String.valueOf(player.getUniqueId()),
                        statistic(player, Statistic.PLAY_ONE_MINUTE), statistic(player, Statistic.DEATHS),
                        statistic(player, Statistic.MOB_KILLS), statistic(player, Statistic.PLAYER_KILLS)));
                }
            }
        }
        // Ranking and wording are left to the shared summary, so every platform produces the same
        // text.
        return StatsFiles.summary(records);
    }

    /**
     * A statistic the server cannot give for this player (some servers read offline players'
     * statistics from files that may be missing) counts as 0 rather than spoil the summary.
     */
    private static long statistic(final OfflinePlayer player, final Statistic statistic) {
        // Only RuntimeException is caught; an Error still propagates.
        try {
            return player.getStatistic(statistic);
        } catch (final RuntimeException e) {
            return 0L;
        }
    }
}
