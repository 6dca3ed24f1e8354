package eu.mc.sync.logic.services.batch;

import eu.mc.sync.logic.model.rest.InteractionTO;

import java.util.Collections;
import java.util.List;

/**
 * The batch currently in retry limbo: it stays here until the API accepts it,
 * it turns out to be older than the maximum age, or it is judged undeliverable.
 * New events keep queuing up in the meantime, and this batch goes out before
 * them.
 *
 * Its batch id is minted when the batch first leaves the queue -- never when
 * it is sent. Every retry carries the same id. Journal recovery resends the
 * identical id and never splits the batch again.
 */
final class PendingBatch {

    private final List<InteractionTO> interactions;
    private final String batchId;
    private final long oldestQueuedAt;
    // Journal seq range of the events in the batch. Recovered batches keep
    // their recorded range.
    private final long firstSeq;
    private final long lastSeq;
    /**
     * Changed only from send(), and printed in the drop message.
     */
    private int attempts;
    /**
     * Stays 0 until the first failure, so a new or recovered batch is due at once.
     */
    private long retryNotBefore;

    PendingBatch(List<InteractionTO> interactions, String batchId, long oldestQueuedAt,
            long firstSeq, long lastSeq) {
        // A read-only view; the list is not copied. Both callers pass a freshly built list they no
        // longer change.
        this.interactions = Collections.unmodifiableList(interactions);
        this.batchId = batchId;
        this.oldestQueuedAt = oldestQueuedAt;
        this.firstSeq = firstSeq;
        this.lastSeq = lastSeq;
    }

    List<InteractionTO> interactions() {
        return interactions;
    }

    String batchId() {
        return batchId;
    }

    long firstSeq() {
        return firstSeq;
    }

    long lastSeq() {
        return lastSeq;
    }

    int attempts() {
        return attempts;
    }

    int size() {
        return interactions.size();
    }

    void recordAttempt() {
        attempts++;
    }

    void retryAfter(long delayMillis, long nowMillis) {
        retryNotBefore = nowMillis + delayMillis;
    }

    boolean isDue(long nowMillis) {
        // Inclusive, so the retry fires on the first tick at or after the delay.
        return nowMillis >= retryNotBefore;
    }

    boolean isTooOld(long nowMillis, long maxAgeMillis) {
        // By the oldest event: queued at 1000 with a maximum of 60000, the batch is still sent at
        // 61000 and too old at 61001.
        return nowMillis - oldestQueuedAt > maxAgeMillis;
    }
}
