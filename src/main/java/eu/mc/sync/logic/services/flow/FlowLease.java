package eu.mc.sync.logic.services.flow;

/**
 * Flows run only while the relay has been reached lately. The programs are the relay's
 * assignment; a server that has lost the relay for long cannot know whether they still are, so it
 * stops running them until the relay answers again (any answer, 304 included, renews the lease).
 */
public final class FlowLease {

    /** How long one answer keeps the lease: several missed fetches (one every two minutes). */
    static final long LEASE_MILLIS = 15L * 60L * 1000L;

    /** When the relay last answered; {@code Long.MIN_VALUE} before the first answer. */
    private volatile long renewedAt = Long.MIN_VALUE;

    /**
     * now must come from the same clock that callers pass to isHeld.
     */
    void renewed(long now) {
        renewedAt = now;
    }

    boolean isHeld(long now) {
        long last = renewedAt;
        // The sentinel is tested first: now - Long.MIN_VALUE overflows to a negative number and
        // would count as held.
        return last != Long.MIN_VALUE && now - last < LEASE_MILLIS;
    }
}
