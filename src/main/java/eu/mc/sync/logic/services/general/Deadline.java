package eu.mc.sync.logic.services.general;

import java.util.concurrent.TimeUnit;

/**
 * A budget of time shared by several bounded steps of one operation.
 * <p>
 * Each step waits at most {@link #remainingMillis(long)}, so however many steps
 * run, the whole operation still honours the single timeout it was given instead
 * of each step getting its own fresh allowance. Backed by the monotonic clock, so
 * it is immune to wall-clock adjustments.
 * </p>
 */
public final class Deadline {

    private final long endNanos;

    private Deadline(long endNanos) {
        this.endNanos = endNanos;
    }

    /** A deadline {@code millis} from now. A non-positive budget is already over. */
    public static Deadline in(long millis) {
        // Negative budgets clamp to zero, so in(-5) is already over and remainingMillis() reports
        // 0.
        return new Deadline(System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0, millis)));
    }

    /** A deadline that does not bind, for callers with no time to honour. */
    public static Deadline unlimited() {
        // Half the range leaves headroom; all comparisons use subtraction, so the sum wrapping is
        // harmless and remaining time stays positive.
        return new Deadline(System.nanoTime() + Long.MAX_VALUE / 2);
    }

    /** Milliseconds left; never negative once the deadline has passed. */
    public long remainingMillis() {
        // toMillis truncates: with 0.9 ms left this reports 0 while isOver() is still false.
        return Math.max(0, TimeUnit.NANOSECONDS.toMillis(endNanos - System.nanoTime()));
    }

    /** Milliseconds left, capped at {@code capMillis} — the per-step allowance. */
    public long remainingMillis(long capMillis) {
        return Math.min(capMillis, remainingMillis());
    }

    public boolean isOver() {
        // Subtraction, not endNanos <= now, so the check survives nanoTime wraparound.
        return endNanos - System.nanoTime() <= 0;
    }
}
