package eu.mc.sync.logic.services.flow;

import java.util.Arrays;

/**
 * At most so many runs may start within any minute, over all programs. A flood beyond that (a
 * chat spam, a console loop) is refused instead of queued, so flows never hold up the server.
 */
final class FlowRunWindow {

    static final long WINDOW_MILLIS = 60_000L;

    /** The start times of the last {@code starts.length} admitted runs, oldest at {@link #next}. */
    private final long[] starts;
    private int next;

    FlowRunWindow(int runsPerMinute) {
        starts = new long[runsPerMinute];
        // Long.MIN_VALUE marks a slot that no run has used yet.
        Arrays.fill(starts, Long.MIN_VALUE);
    }

    /** Admits a run starting now when fewer than the limit started in the last minute. */
    synchronized boolean allow(long now) {
        // This is the start time from starts.length admissions ago. With a limit of 3 and starts
        // at 0 s, 10 s and 20 s, a run at 30 s is refused and one at 60 s is admitted. Refused
        // runs are not recorded.
        long oldest = starts[next];
        if (oldest != Long.MIN_VALUE && now - oldest < WINDOW_MILLIS) {
            return false;
        }
        starts[next] = now;
        next = (next + 1) % starts.length;
        return true;
    }
}
