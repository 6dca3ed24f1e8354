package eu.mc.sync.rest.stream;

/**
 * The reconnect cursor and the poison-event guard for the SSE stream.
 *
 * <p>After a drop the stream resumes from the last delivered event id. This class owns the "last
 * delivered event" half of that: it remembers the id of the event most recently handed over
 * successfully, which reconnects need.
 *
 * <p>It also guards against the worst failure of that scheme: a *poison* event -- one a stream
 * consumer reliably throws on. Without the guard such an event would be retried forever: every
 * reconnect replays it, it throws, the stream tears down, nothing after it is ever reached. So a
 * failed hand-over is not simply propagated. This class keeps state across retries to know whether
 * this is the same event failing again, and after a few consecutive failures abandons that one event
 * -- reporting it skipped -- so the rest of the stream can flow past it. Failures of *different*
 * events are not counted against each other: each broken event gets its own budget and is skipped,
 * the stream is simply never blocked.
 *
 * <p>Thread-safety: the cursor state is guarded by this instance's monitor; the cursor id and the
 * skipped-event counter are {@code volatile} for unsynchronized readers.
 */
public final class StreamCursor {

    /** Hand-over attempts for one event before it is declared poison and skipped. */
    public static final int MAX_HAND_OVER_ATTEMPTS = 3;

    /**
     * Null until an event is remembered or skipped. Otherwise the decimal text of that event's
     * seq, e.g. seq 42 gives "42".
     */
    private volatile String lastEventId;

    /** Seq of the event being retried, or null when no hand-over has failed. */
    private Long failingSeq;
    /**
     * Always reset to 0 together with failingSeq, so failures > 0 means failingSeq names the event
     * in the current streak.
     */
    private int failures;

    /** Poison events dropped this run. */
    private volatile long skipped;

    /** Id of the last event that was handed over successfully -- the reconnect cursor. */
    public String lastEventId() {
        return lastEventId;
    }

    /**
     * Remember the id of a successfully handed-over event and clear a failure streak it has passed,
     * so the next event to fail starts a fresh count. The id is derived from the seq.
     */
    public synchronized void remember(Long seq) {
        if (seq != null) {
            lastEventId = String.valueOf(seq);
            // Only a success at or past the failing seq ends the streak. An older event
            // succeeding, say seq 7 while seq 9 is failing, leaves the count intact.
            if (failingSeq != null && seq >= failingSeq) {
                failingSeq = null;
                failures = 0;
            }
        }
    }

    /**
     * Record a failed hand-over of that event. Failures of the same event accumulate until the
     * event has failed {@link #MAX_HAND_OVER_ATTEMPTS} times in a row; hand-over failures of different
     * events reset each other.
     *
     * @return true once the event must be skipped -- after which it has been counted as skipped and the
     *         cursor advances past it, so a reconnect no longer replays it
     */
    public synchronized boolean handOverFailed(Long seq) {
        // A null seq matches a null failingSeq, so seq-less events also build a streak. The
        // failures > 0 test keeps a fresh null seq from being read as a continuation.
        if (failures > 0 && (seq == null ? failingSeq == null : seq.equals(failingSeq))) {
            failures++;
        } else { // a different event started failing: a fresh streak
            failingSeq = seq;
            failures = 1;
        }
        // With 3 attempts, the first and second failures return false and the third returns true.
        if (failures < MAX_HAND_OVER_ATTEMPTS) {
            return false;
        }
        failingSeq = null;
        failures = 0;
        skipped++;
        // A seq-less poison event is still counted and dropped, but the cursor stays where it was.
        if (seq != null) {
            lastEventId = String.valueOf(seq); // the reconnect cursor passes the poison event
        }
        return true;
    }

    /** How many events were skipped as poison this run. */
    public long skippedEvents() {
        return skipped;
    }

}
