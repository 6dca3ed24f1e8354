package eu.mc.sync.logic.services.batch;

import java.util.concurrent.TimeUnit;

/**
 * The three queue limits: how many events may wait in the queue, how long
 * they may wait, and how much disk the journal may use.
 * <p>
 * Values that are missing or not positive fall back to the defaults; larger
 * values are capped at hard ceilings.
 */
public final class QueueSettings {

    public static final int DEFAULT_MAX_EVENTS = 10_000;
    public static final int DEFAULT_MAX_AGE_MINUTES = 60;
    public static final int DEFAULT_MAX_SIZE_MB = 10;

    /** Hard ceilings for each limit. */
    static final int MAX_EVENTS_LIMIT = 100_000;
    static final int MAX_AGE_MINUTES_LIMIT = 24 * 60;
    static final int MAX_SIZE_MB_LIMIT = 1024;

    /**
     * The argument order is age, events, size, the same as the constructor.
     */
    private static final QueueSettings DEFAULTS = new QueueSettings(DEFAULT_MAX_AGE_MINUTES, DEFAULT_MAX_EVENTS,
            DEFAULT_MAX_SIZE_MB);

    private final int maxAgeMinutes;
    private final int maxEvents;
    private final int maxSizeMb;

    private QueueSettings(int maxAgeMinutes, int maxEvents, int maxSizeMb) {
        this.maxAgeMinutes = maxAgeMinutes;
        this.maxEvents = maxEvents;
        this.maxSizeMb = maxSizeMb;
    }

    public static QueueSettings defaults() {
        return DEFAULTS;
    }

    /** Values {@code <= 0} use the defaults, larger ones are capped at the ceilings. */
    public static QueueSettings of(long maxAgeMinutes, long maxEvents, long maxSizeMb) {
        return new QueueSettings(
                bounded(maxAgeMinutes, DEFAULT_MAX_AGE_MINUTES, MAX_AGE_MINUTES_LIMIT),
                bounded(maxEvents, DEFAULT_MAX_EVENTS, MAX_EVENTS_LIMIT),
                bounded(maxSizeMb, DEFAULT_MAX_SIZE_MB, MAX_SIZE_MB_LIMIT));
    }

    /** Tolerant parsing: missing or unparseable values use the defaults. */
    public static QueueSettings parse(String maxAgeMinutes, String maxEvents, String maxSizeMb) {
        return of(number(maxAgeMinutes), number(maxEvents), number(maxSizeMb));
    }

    private static int bounded(long value, int fallback, int limit) {
        // Zero and negative values fall back to the default.
        if (value <= 0) {
            return fallback;
        }
        // The cast cannot overflow: the result never exceeds limit. Example: 5_000_000 events
        // become 100_000.
        return (int) Math.min(value, limit);
    }

    private static long number(String text) {
        if (text == null) {
            // A missing value becomes 0, which bounded() turns into the default.
            return 0;
        }
        try {
            // Surrounding spaces are accepted; "", "1.5" or "ten" give 0, and so the default.
            return Long.parseLong(text.trim());
        } catch (NumberFormatException ignore) {
            return 0;
        }
    }

    public int maxAgeMinutes() { return maxAgeMinutes; }

    /**
     * Example: 60 minutes give 3_600_000 ms.
     */
    public long maxAgeMillis() { return TimeUnit.MINUTES.toMillis(maxAgeMinutes); }

    public int maxEvents() { return maxEvents; }

    public int maxSizeMb() { return maxSizeMb; }

    /** {@link #maxSizeMb()} in bytes. */
    public long maxSizeBytes() { return maxSizeMb * 1024L * 1024L; }

    @Override
    public String toString() {
        return maxAgeMinutes + " min, " + maxEvents + " events, " + maxSizeMb + " MB";
    }

}
