package eu.mc.sync.platform;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs work on the game's main thread and waits a bounded time for its outcome. Work that has not
 * started when the wait ends is cancelled, so the game thread never runs it afterwards.
 */
public final class MainThread {

    /** How long a caller waits for the game thread before giving up. */
    public static final int DEFAULT_TIMEOUT_SECONDS = 10;

    /**
     * Only static helpers; no instances.
     */
    private MainThread() {
    }

    /**
     * The main-loop part a scheduler needs: hand it a task to run on the main thread.
     */
    public interface Scheduler {

        /**
         * Schedules the task to run on the main thread.
         */
        void run(Runnable task);

    }

    /**
     * Work that produces an outcome, run on the main thread.
     */
    public interface Work {

        /**
         * Runs the work and reports what happened.
         *
         * @return the outcome of the work.
         */
        CommandOutcome call();

    }

    /**
     * Runs the work on the main thread and waits up to {@code timeoutSeconds} for its outcome.
     * <p>
     * If the work has not started when the wait ends, it is cancelled and will not run. If it has
     * started but not finished, its outcome is reported as unknown; it is never run a second time.
     *
     * @param scheduler      how a task gets onto the main thread.
     * @param work           the main-thread part.
     * @param timeoutSeconds how long the caller waits for the work to finish.
     * @return the outcome, or a failed outcome when the work was rejected, cancelled or did not finish in time.
     */
    public static CommandOutcome call(final Scheduler scheduler, final Work work, final int timeoutSeconds) {
        // Set on the game thread before the latch is counted down, so a caller that saw the count
        // reach zero also sees the value.
        final AtomicReference<CommandOutcome> result = new AtomicReference<>();
        // Counted down once, only by a task that actually ran, whether the work returned or threw.
        final CountDownLatch done = new CountDownLatch(1);
        // Whoever wins the switch out of PENDING decides the task's fate: either the game thread runs
        // the work, or the caller abandons it unstarted.
        final AtomicInteger state = new AtomicInteger(PENDING);
        try {
            scheduler.run(new Runnable() {

                @Override
                public void run() {
                    // Pairs with the PENDING-to-ABANDONED switch in gaveUp: at most one of the two
                    // succeeds, so work never starts after the caller has reported it as not run.
                    if (!state.compareAndSet(PENDING, RUNNING)) {
                        // The caller gave up before the task started.
                        return;
                    }
                    try {
                        result.set(work.call());
                    } catch (Throwable t) {
                        // Throwable, not just Exception, so even an Error becomes a failed outcome
                        // instead of escaping into the main loop.
                        result.set(CommandOutcome.failed(describe(t)));
                    } finally {
                        // In finally so a throwing work still releases the waiting caller.
                        done.countDown();
                    }
                }
            });
        } catch (RuntimeException e) {
            // The scheduler rejected the task; nothing will run it.
            return CommandOutcome.failed(describe(e));
        }
        try {
            // False means the deadline passed; the task may be pending, running or just finished,
            // which gaveUp sorts out.
            if (!done.await(timeoutSeconds, TimeUnit.SECONDS)) {
                return gaveUp(state, done, result,
                        "The server did not run the command within " + timeoutSeconds
                                + " seconds. It was cancelled and will not run.", timeoutSeconds);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared, so the caller's own code still sees
            // it.
            Thread.currentThread().interrupt();
            return gaveUp(state, done, result,
                    "Interrupted while waiting for the server. The command was cancelled and will not run.",
                    timeoutSeconds);
        }
        final CommandOutcome outcome = result.get();
        // Null here means the work itself returned null.
        return outcome == null ? CommandOutcome.failed("No result from the server.") : outcome;
    }

    /**
     * The moment a caller gives up on its wait. A task still pending is abandoned, so the game thread
     * can never run it afterwards. A task that already finished yields its real outcome; one still
     * running is reported as unknown.
     */
    private static CommandOutcome gaveUp(final AtomicInteger state, final CountDownLatch done,
                                         final AtomicReference<CommandOutcome> result, final String notRun,
                                         final int timeoutSeconds) {
        // Succeeds only while no game-thread run has begun; after this the task returns without
        // calling the work.
        if (state.compareAndSet(PENDING, ABANDONED)) {
            return CommandOutcome.failed(notRun);
        }
        // The switch failed, so the task had started; the latch shows whether it also finished.
        if (done.getCount() == 0L && result.get() != null) {
            return result.get(); // it finished between the deadline and this inspection -- return the real outcome
        }
        return CommandOutcome.failed("The command started but had not finished after " + timeoutSeconds
                + " seconds; its outcome is unknown. It was not run a second time.");
    }

    private static final int PENDING = 0;

    private static final int RUNNING = 1;

    private static final int ABANDONED = 2;

    private static String describe(final Throwable t) {
        final String message = t.getMessage();
        // A null or empty message falls back to the class name, e.g. "IllegalStateException".
        return message == null || message.isEmpty() ? t.getClass().getSimpleName() : message;
    }

}
