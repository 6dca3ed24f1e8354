package eu.mc.sync.logic.services.general;

import java.util.Random;

/**
 * Spaces out delays for retried, failing operations.
 * <p>
 * Each consecutive failure doubles the base delay, starting at the minimum and
 * capped at the maximum, and the result is jittered so that many callers
 * recovering at once do not retry in lockstep.
 * </p>
 */
public final class BackoffPolicy {

    private final long initialMillis;
    private final long maxMillis;
    private final Random random;
    private int failures;

    public BackoffPolicy(long initialMillis, long maxMillis) {
        this(initialMillis, maxMillis, new Random());
    }

    /** Takes the random source used for jitter explicitly. */
    BackoffPolicy(long initialMillis, long maxMillis, Random random) {
        this.initialMillis = initialMillis;
        this.maxMillis = maxMillis;
        this.random = random;
    }

    /** The next delay to wait before retrying, which also records the failure that caused it. */
    public long nextDelayMillis() {
        long exponential = initialMillis;
        // Each earlier failure doubles the delay once, stopping early at the cap; with 100 and
        // 1000 the bases run 100, 200, 400, 800, 1000, 1000. The min also stops the doubling from
        // overflowing.
        for (int i = 0; i < failures && exponential < maxMillis; i++) {
            exponential = Math.min(exponential * 2, maxMillis);
        }
        // Counted only after the base is computed, so the first call after construction or reset
        // uses initialMillis undoubled.
        failures++;
        // Jitter between 0.5x and 1.5x so concurrent retries spread out slightly.
        double jitter = 0.5 + random.nextDouble();
        // Jitter is applied after the cap, so a capped 1000 ms base can return anything from 500
        // to 1500 ms.
        return (long) (exponential * jitter);
    }

    /** Call after any success to drop back to the minimum delay. */
    public void reset() {
        failures = 0;
    }

    public int failureCount() {
        return failures;
    }
}
