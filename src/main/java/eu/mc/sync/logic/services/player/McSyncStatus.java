/*
 * Assembles the /mcsync status lines from the build info, the token state, ApiErrorState, the
 * delivery counters, the stream flag and the configured modes. The four lines overloads form a
 * chain: the four-argument one passes a null delivery to the five-argument one, which builds the
 * core block, and the six-argument one passes a null delivery to the seven-argument one, which
 * appends the newer-version notice. queueLine, size, reason and clock format the individual
 * pieces.
 */
package eu.mc.sync.logic.services.player;

import eu.mc.sync.logic.BuildInfo;
import eu.mc.sync.logic.services.command.CommandPolicy;
import eu.mc.sync.rest.service.ApiErrorState;
import eu.mc.sync.update.UpdateMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Builds the shared /mcsync status output.
 */
public final class McSyncStatus {

    private McSyncStatus() {
    }

    /**
     * Counters of the delivery queue, shown in the status.
     */
    public static final class Delivery {

        /**
         * Entries waiting right now, as opposed to the five drop counters that follow, which
         * dropped() adds up.
         */
        final int queued;
        final long tooOld;
        final long queueFull;
        final long refused;
        final long shutdown;
        final long streamSkipped;
        /**
         * Epoch milliseconds passed to clock when greater than zero; zero or less means lines
         * prints no unreachable notice. refusedSince follows the same rule for the HTTP 403
         * notice.
         */
        final long unreachableSince;
        final long refusedSince;
        // Negative when the queue has no journal file.
        final long journalBytes;

        public Delivery(int queued, long tooOld, long queueFull, long refused, long shutdown,
                        long streamSkipped, long unreachableSince, long refusedSince, long journalBytes) {
            this.queued = queued;
            this.tooOld = tooOld;
            this.queueFull = queueFull;
            this.refused = refused;
            this.shutdown = shutdown;
            this.streamSkipped = streamSkipped;
            this.unreachableSince = unreachableSince;
            this.refusedSince = refusedSince;
            this.journalBytes = journalBytes;
        }

        /**
         * Sum of the five drop reasons; for example, tooOld 2 and refused 1 with the rest zero
         * gives 3.
         */
        long dropped() {
            return tooOld + queueFull + refused + shutdown + streamSkipped;
        }
    }

    public static List<String> lines(boolean streamConnected,
                                     boolean tokenConfigured,
                                     String commandMode,
                                     String updateMode) {
        return lines(streamConnected, tokenConfigured, commandMode, updateMode, null);
    }

    public static List<String> lines(boolean streamConnected,
                                     boolean tokenConfigured,
                                     String commandMode,
                                     String updateMode,
                                     Delivery delivery) {
        List<String> lines = new ArrayList<>();
        // Which build the server runs.
        lines.add("§9[MC-Sync] §7" + BuildInfo.get());

        // Without a token the method returns after the setup hint, so the API, stream, queue and
        // mode lines are left out; the seven-argument overload can still append the version
        // notice.
        if (!tokenConfigured) {
            lines.add("§cNo API token configured.");
            lines.add("§7Run §f/chat-sync add §7in Discord, put the token in config.yml");
            lines.add("§7and restart the server.");
            return lines;
        }

        // A rejected token pauses the sync; show since when and when the next attempt is.
        long rejectedSince = ApiErrorState.rejectedSince();
        // The wait is rounded up to whole minutes and never shown below 1: 61,000 ms gives (61,000
        // + 59,999) / 60,000 = 2 min, and 0 or a negative value gives 1.
        if (ApiErrorState.isRejected()) {
            lines.add("§cAPI token rejected (HTTP 401)"
                    + (rejectedSince > 0 ? " since " + clock(rejectedSince) : "")
                    + ". §7Sync paused, next attempt in "
                    + Math.max(1L, (ApiErrorState.millisUntilProbe() + 59_999L) / 60_000L) + " min.");
        } else if (delivery != null) {
            // This block runs only when the token is not rejected, so a 401 hides any 403 or
            // unreachable state.
            if (delivery.refusedSince > 0) {
                lines.add("§cAPI refused (HTTP 403) since " + clock(delivery.refusedSince)
                        + ". §7What it refuses is dropped.");
            }
            if (delivery.unreachableSince > 0) {
                lines.add("§eAPI unreachable since " + clock(delivery.unreachableSince)
                        + ". §7Retrying.");
            }
            // Added only when neither line above was, so a problem line and the ok line never
            // appear together.
            if (delivery.refusedSince <= 0 && delivery.unreachableSince <= 0) {
                lines.add("§7API: §aok");
            }
        }

        lines.add(streamConnected
                ? "§aConnected. §7Stream is open."
                : "§eStream not connected. §7Using polling.");

        if (delivery != null) {
            lines.add(queueLine(delivery));
        }

        // Both mode lines show what CommandPolicy and UpdateMode make of the raw config strings,
        // rather than echoing the strings.
        lines.add("§7Commands from Discord: §f" + new CommandPolicy(commandMode, null).getMode());
        lines.add("§7Updates: §f" + UpdateMode.parse(updateMode).configValue());
        return lines;
    }

    /**
     * For queued 3, journalBytes -1, tooOld 2 and refused 1, this gives "§7Queue: §f3 §7waiting
     * (memory only), §f3 §7dropped since start (too old 2, refused by API 1)".
     */
    static String queueLine(Delivery delivery) {
        StringBuilder line = new StringBuilder("§7Queue: §f").append(delivery.queued).append(" §7waiting");
        // A negative size means the queue has no journal file.
        if (delivery.journalBytes < 0) {
            line.append(" (memory only)");
        } else {
            // A journal of zero bytes prints just "(on disk)" with no size.
            line.append(" (on disk").append(delivery.journalBytes > 0
                    ? ", " + size(delivery.journalBytes) : "").append(')');
        }
        line.append(", §f").append(delivery.dropped()).append(" §7dropped since start");

        // Break the dropped count down by reason.
        StringBuilder reasons = new StringBuilder();
        reason(reasons, delivery.tooOld, "too old");
        reason(reasons, delivery.queueFull, "queue full");
        reason(reasons, delivery.refused, "refused by API");
        reason(reasons, delivery.shutdown, "shutdown");
        reason(reasons, delivery.streamSkipped, "stream event failed");
        // The reason list is left out entirely when every counter is zero or negative.
        if (reasons.length() > 0) {
            line.append(" (").append(reasons).append(')');
        }
        return line.toString();
    }

    /**
     * Uses 1024-based steps: 1023 gives 1023 B, 1536 gives 1 KB because the division truncates,
     * and 1,572,864 gives 1.5 MB. Locale.ROOT keeps the decimal point a dot.
     */
    static String size(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return bytes / 1024 + " KB";
        }
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Counts of zero or less are skipped, and a comma goes in front of every reason after the
     * first.
     */
    private static void reason(StringBuilder reasons, long count, String name) {
        if (count <= 0) {
            return;
        }
        if (reasons.length() > 0) {
            reasons.append(", ");
        }
        reasons.append(name).append(' ').append(count);
    }

    /**
     * Formats in the JVM's default time zone. The yyyy-MM-dd part is shown only when it differs
     * from today's; otherwise the result is just HH:mm.
     */
    static String clock(long epochMillis) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        String time = new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(epochMillis));
        String date = day.format(new Date(epochMillis));
        return date.equals(day.format(new Date())) ? time : date + " " + time;
    }

    public static List<String> lines(boolean streamConnected,
                                     boolean tokenConfigured,
                                     String commandMode,
                                     String updateMode,
                                     String newerVersion,
                                     String downloadPage) {
        return lines(streamConnected, tokenConfigured, commandMode, updateMode, newerVersion, downloadPage, null);
    }

    public static List<String> lines(boolean streamConnected,
                                     boolean tokenConfigured,
                                     String commandMode,
                                     String updateMode,
                                     String newerVersion,
                                     String downloadPage,
                                     Delivery delivery) {
        // The core block comes first, so the version notice, when present, is the last line.
        List<String> lines = lines(streamConnected, tokenConfigured, commandMode, updateMode, delivery);
        // Shown on every status call while a newer version is known.
        if (newerVersion != null) {
            lines.add("§eVersion " + newerVersion + " is available: §f" + downloadPage);
        }
        return lines;
    }
}
