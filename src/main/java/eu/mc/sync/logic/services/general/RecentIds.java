package eu.mc.sync.logic.services.general;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Bounded set of ids that have already been accepted, used to drop a redelivered
 * message or command instead of running it twice.
 * <p>
 * The set is bounded so it cannot grow without limit; the oldest ids are
 * evicted first once the capacity is exceeded.
 * </p>
 */
public final class RecentIds {

    public static final int CAPACITY = 128;

    private final int capacity;
    /** Insertion order, so the oldest id can be evicted first. */
    private final Deque<String> order = new ArrayDeque<String>();
    private final Set<String> seen = new HashSet<String>();

    public RecentIds() {
        this(CAPACITY);
    }

    public RecentIds(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Record the id and report whether it had not been seen before.
     *
     * @return {@code true} iff this is the first time {@code id} was offered
     */
    public synchronized boolean isNew(String id) {
        if (id == null) {
            // Without an id there is nothing to deduplicate on; let it through.
            return true;
        }
        // A repeated id keeps its original position, so eviction follows first acceptance, not the
        // latest sighting.
        if (!seen.add(id)) {
            return false;
        }
        order.addLast(id);
        // With capacity 128, accepting the 129th id evicts the first. A capacity of zero or less
        // evicts every id at once, so every id counts as new.
        while (order.size() > capacity) {
            seen.remove(order.removeFirst());
        }
        return true;
    }

    /** Forget an id so it counts as new again. */
    public synchronized void forget(String id) {
        if (id != null && seen.remove(id)) {
            // Linear in the capacity; only reached when the id was actually held.
            order.remove(id);
        }
    }

    synchronized int size() {
        return seen.size();
    }
}
