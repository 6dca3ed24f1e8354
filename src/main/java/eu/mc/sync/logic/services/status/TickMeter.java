package eu.mc.sync.logic.services.status;

/**
 * Counts completed server ticks without calling into the server or scanning
 * its world state. Platform hooks bracket each tick with nano time; this
 * turns those brackets into TPS (ticks per second) and MSPT (server
 * milliseconds per tick) over a rolling window of recent ticks.
 *
 * <p>TPS is the number of recorded ticks divided by the time from the start
 * of the oldest recorded tick until now.
 */
public final class TickMeter {

    /** Exactly one minute of history at 20 TPS, paid as two fixed long arrays. */
    static final int WINDOW = 1200;

    /** Fewest recorded ticks before a rate is reported. */
    static final int MIN_TICKS = 100;
    private static final double NANOS_PER_SECOND = 1_000_000_000.0;
    private static final double NANOS_PER_MILLI = 1_000_000.0;

    /**
     * Ring buffers: next is the slot written next, and count stops at WINDOW so the oldest tick
     * gets overwritten.
     */
    private final long[] starts = new long[WINDOW];
    private final long[] durations = new long[WINDOW];
    private int next;
    private int count;
    private long currentStart = -1L;

    public synchronized void tickStarted(long nowNanos) {
        // A second start without an end replaces the pending one; only one tick is open.
        currentStart = nowNanos;
    }

    public synchronized void tickEnded(long nowNanos) {
        if (currentStart < 0) {
            return; // No matching tickStarted was observed.
        }
        starts[next] = currentStart;
        // A negative duration (end before start) is clamped to 0 so it cannot lower the MSPT
        // average.
        durations[next] = Math.max(0L, nowNanos - currentStart);
        next = (next + 1) % WINDOW;
        if (count < WINDOW) {
            count++;
        }
        currentStart = -1L;
    }

    /** Discards observations that belong to a server lifetime already stopped. */
    public synchronized void reset() {
        // Array contents stay in place. count 0 makes every old slot unreachable.
        next = 0;
        count = 0;
        currentStart = -1L;
    }

    public synchronized PerformanceSample applyTo(PerformanceSample sample, long nowNanos) {
        // 100 ticks is about 5 seconds at 20 TPS.
        if (count < MIN_TICKS) {
            return sample.tpsMissing(count == 0
                    ? PerformanceSample.TPS_NO_TICKS : PerformanceSample.TPS_WARMING_UP);
        }
        // For example, next 300 with count 300 gives 0, and a full buffer with next 5 gives 5.
        int oldest = (next - count + WINDOW) % WINDOW;
        // The window runs until now, so a stalled server lowers TPS. 1200 ticks over 60 s gives
        // 20.0, over 120 s gives 10.0.
        long elapsed = nowNanos - starts[oldest];
        if (elapsed <= 0) {
            return sample.tpsMissing(PerformanceSample.TPS_FAILED);
        }
        long totalNanos = 0L;
        for (int i = 0; i < count; i++) {
            // For example, 1200 durations totalling 30,000,000,000 ns average 25 ms MSPT.
            totalNanos += durations[(oldest + i) % WINDOW];
        }
        return sample.tps(count * NANOS_PER_SECOND / elapsed)
                .mspt(totalNanos / (double) count / NANOS_PER_MILLI);
    }
}
