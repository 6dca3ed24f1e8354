package eu.mc.sync.bukkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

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

    /** Players listed at most, so the answer fits a Discord message. */
    static final int TOP = 10;

    static final String HEADING = "Top players by play time:";
    static final String NONE = "No player statistics recorded yet.";

    private static final int TICKS_PER_SECOND = 20;

    private PlayerStatistics() {
    }

    /**
     * Every player the server knows, online or not, ranked by play time (then by name).
     */
    static String topPlayers(final Server server) {
        final List<Record> records = new ArrayList<>();
        final OfflinePlayer[] known = server.getOfflinePlayers();
        if (known != null) {
            for (final OfflinePlayer player : known) {
                if (player != null) {
                    records.add(new Record(player));
                }
            }
        }
        if (records.isEmpty()) {
            return NONE;
        }
        Collections.sort(records, new Comparator<Record>() {
            @Override
            public int compare(final Record left, final Record right) {
                final int byTime = Long.compare(right.playTicks, left.playTicks);
                return byTime != 0 ? byTime : left.name.compareToIgnoreCase(right.name);
            }
        });
        final StringBuilder summary = new StringBuilder(HEADING);
        for (int i = 0; i < Math.min(TOP, records.size()); i++) {
            final Record record = records.get(i);
            summary.append('\n').append(i + 1).append(". ").append(record.name)
                .append(": played ").append(playTime(record.playTicks))
                .append(", ").append(record.deaths).append(" deaths")
                .append(", ").append(record.mobKills).append(" mob kills")
                .append(", ").append(record.playerKills).append(" player kills");
        }
        return summary.toString();
    }

    /** Play time from ticks: {@code 2h 05m}, or {@code 45m} under an hour. */
    static String playTime(final long ticks) {
        final long minutes = ticks / TICKS_PER_SECOND / 60;
        return minutes >= 60
            ? String.format(Locale.ROOT, "%dh %02dm", minutes / 60, minutes % 60)
            : minutes + "m";
    }

    /** One player's figures. */
    private static final class Record {
        private final String name;
        private final long playTicks;
        private final long deaths;
        private final long mobKills;
        private final long playerKills;

        private Record(final OfflinePlayer player) {
            // A player whose name the server never learned is shown by UUID.
            this.name = player.getName() != null ? player.getName() : String.valueOf(player.getUniqueId());
            this.playTicks = statistic(player, Statistic.PLAY_ONE_MINUTE);
            this.deaths = statistic(player, Statistic.DEATHS);
            this.mobKills = statistic(player, Statistic.MOB_KILLS);
            this.playerKills = statistic(player, Statistic.PLAYER_KILLS);
        }

        /**
         * A statistic the server cannot give for this player (some servers read offline players'
         * statistics from files that may be missing) counts as 0 rather than spoil the summary.
         */
        private static long statistic(final OfflinePlayer player, final Statistic statistic) {
            try {
                return player.getStatistic(statistic);
            } catch (final RuntimeException e) {
                return 0L;
            }
        }
    }
}
