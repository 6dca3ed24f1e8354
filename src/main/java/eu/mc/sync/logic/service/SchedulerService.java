package eu.mc.sync.logic.service;

import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Schedules periodic, self-rescheduling tasks using a single daemon-threaded
 * {@link ScheduledExecutorService}.
 *
 * <p>A {@link SelfSchedulingTask} returns the desired delay for its <em>next</em>
 * run. After each execution it reports how long to wait before the next cycle.
 */
public class SchedulerService {

    /** How long {@link #shutdown()} waits for an in-flight task to finish (default budget). */
    static final long SHUTDOWN_WAIT_MILLIS = 5_000L;

    private final PlatformAdapter platform;
    /**
     * Null until startMessageFetching; shutdown() before start returns early on that.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Cleared first during shutdown so the self-rescheduling loop stops rather
     * than re-enqueueing while the platform is being torn down.
     */
    private volatile boolean running;

    public SchedulerService(PlatformAdapter platform) {
        this.platform = platform;
    }

    /**
     * A self-rescheduling task. Each call to {@link #runAndSuggestDelaySeconds()}
     * performs one cycle of work and returns the delay (in seconds) to wait before
     * the next cycle begins.
     */
    public interface SelfSchedulingTask {

        /** Used when a run throws, so the loop backs off instead of spinning. */
        int FALLBACK_DELAY_SECONDS = 5;

        /**
         * Performs one execution and suggests the delay for the next one.
         *
         * @return seconds to wait before the next execution
         */
        int runAndSuggestDelaySeconds();
    }

    /**
     * Starts the message-fetching loop on a single daemon thread. The task runs
     * immediately, then reschedules itself after the delay returned by each run.
     *
     * @param task the {@link SelfSchedulingTask} to schedule
     */
    public void startMessageFetching(SelfSchedulingTask task) {
        if (platform.getDevMode()) {
            platform.logInfo("Starting message fetching scheduler...");
        }
        running = true;
        // One thread, so two runs of the task never overlap.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new SchedulerThreadFactory());
        // The next cycle waiting in the queue is not in-flight work: shutdown() must not wait for it.
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        scheduler = executor;

        // A zero delay makes the first run start immediately.
        schedule(task, 0L);
    }

    /** Runs {@code task} after {@code delaySeconds}, then reschedules with the suggested delay. */
    private void schedule(final SelfSchedulingTask task, long delaySeconds) {
        // Stops a reschedule that comes after shutdown has cleared the flag.
        if (!running) {
            return;
        }
        try {
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    // Checked again because shutdown may land while this run waits in the queue.
                    if (!running) {
                        return;
                    }
                    // If the task throws, next keeps this value. The return in the catch still
                    // runs the finally, which reschedules 5 s later.
                    int next = SelfSchedulingTask.FALLBACK_DELAY_SECONDS;
                    try {
                        // The finally clamps the suggestion to at least 1 s, so a 0 or negative
                        // return cannot make the loop spin.
                        next = task.runAndSuggestDelaySeconds();
                    } catch (RuntimeException e) {
                        platform.logSevere("Error in scheduled task: " + e.getMessage());
                        return;
                    } finally {
                        // Keep the loop alive even if a run throws — use a 5-second fallback.
                        schedule(task, Math.max(1, next));
                    }
                }
            }, delaySeconds, TimeUnit.SECONDS);
        } catch (RejectedExecutionException e) {
            // The executor was shut down by a concurrent shutdown() — stop the loop.
            running = false;
        }
    }

    /** Stops the scheduler and waits up to {@code SHUTDOWN_WAIT_MILLIS} ms for in-flight work. */
    public void shutdown() {
        shutdown(Deadline.in(SHUTDOWN_WAIT_MILLIS));
    }

    /** Stops the scheduler and waits for in-flight work no longer than {@code deadline}. */
    public void shutdown(Deadline deadline) {
        // Stop the self-rescheduling loop before tearing the executor down.
        running = false;
        if (scheduler == null) {
            return;
        }
        if (platform.getDevMode()) {
            platform.logInfo("Shutting down scheduler...");
        }
        // Queued next cycles are dropped by the policy set at start; only a run already executing
        // is waited for.
        scheduler.shutdown();
        try {
            // Waits for whatever the deadline has left, capped at SHUTDOWN_WAIT_MILLIS.
            if (!scheduler.awaitTermination(deadline.remainingMillis(SHUTDOWN_WAIT_MILLIS), TimeUnit.MILLISECONDS)) {
                // Interrupts the run still in progress once the wait runs out.
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // Restores the interrupt flag so the caller still sees the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Thread factory creating daemon threads with a predictable name so they do
     * not block JVM shutdown and are easy to spot in a thread dump.
     */
    private static final class SchedulerThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            // Daemon with a fixed name; the pool has one thread, so the name is unique within it.
            Thread thread = new Thread(runnable, "mc-sync-poll");
            thread.setDaemon(true);
            return thread;
        }
    }
}
