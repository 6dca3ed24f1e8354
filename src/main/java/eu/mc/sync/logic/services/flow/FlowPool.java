package eu.mc.sync.logic.services.flow;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The threads flows run on — two of them, fixed.
 *
 * <p>The backlog is capped: beyond it, further runs are refused instead of queued without bound.
 */
final class FlowPool {

    /** Number of worker threads. */
    private static final int WORKERS = 2;
    /** Beyond that a flood is dropped instead of growing without bound. */
    private static final int BACKLOG = 200;
    /**
     * The first timed check comes 60 seconds after start(), not at once.
     */
    private static final int TICK_SECONDS = 60;

    /** Counts submitted-but-not-done tasks so the backlog stays bounded (see submit()). */
    private final AtomicInteger waiting = new AtomicInteger();

    private ScheduledExecutorService threads;

    /** Starts the workers and the minute-based clock on one of them. */
    void start(Runnable tick) {
        // The tick and the flow runs share these two threads, so two long runs can delay the
        // minute check.
        threads = Executors.newScheduledThreadPool(WORKERS, new ThreadFactory() {
            @Override public Thread newThread(Runnable run) {
                Thread thread = new Thread(run, "mc-sync-flows");
                thread.setDaemon(true); // a flow must never keep the server from stopping
                return thread;
            }
        });
        threads.scheduleWithFixedDelay(tick, TICK_SECONDS, TICK_SECONDS, TimeUnit.SECONDS);
    }

    /** Dismisses the workers; give flows a short time to end cleanly. */
    void shutdown(int graceSeconds) {
        shutdownWithin(TimeUnit.SECONDS.toMillis(graceSeconds));
    }

    /**
     * Like shutdown(int), but against a time budget in milliseconds instead of full seconds: stop
     * taking runs, wait at most {@code graceMillis} (zero or negative = do not wait at all). What
     * has not finished in time is aborted.
     */
    void shutdownWithin(long graceMillis) {
        if (threads == null) {
            return;
        }
        threads.shutdown();
        try {
            // A graceMillis of zero or less returns at once, and unfinished runs are then
            // interrupted through shutdownNow().
            if (!threads.awaitTermination(graceMillis, TimeUnit.MILLISECONDS)) {
                threads.shutdownNow();
            }
        } catch (InterruptedException e) {
            threads.shutdownNow();
            // Restores the interrupt flag for the caller after the runs were aborted.
            Thread.currentThread().interrupt();
        }
    }

    /** Queues a run. False if the pool is full or not running yet — the caller notes a skip. */
    boolean submit(Runnable work) {
        // threads is null before start(). After shutdown it is kept, and execute() then rejects,
        // as handled below.
        if (threads == null) {
            return false;
        }
        // The executor's internal queue is unbounded, so the backlog is kept by our own counter
        // before anything enters it: counted first, so two submits cannot both take the last place.
        if (waiting.incrementAndGet() > BACKLOG) {
            // Undoing our own increment leaves the count as it was before this refused call.
            waiting.decrementAndGet();
            return false;
        }
        try {
            threads.execute(new Runnable() {
                @Override public void run() {
                    try {
                        work.run();
                    } finally {
                        // The place is released in finally, so a run that throws still frees it.
                        // waiting counts running and queued runs together, so with both workers
                        // busy 198 more can queue.
                        waiting.decrementAndGet();
                    }
                }
            });
            return true;
        } catch (RejectedExecutionException stopped) {
            waiting.decrementAndGet(); // shutdown raced the check — no run happens
            return false;
        }
    }
}
