package eu.mc.sync.logic.services.general;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task once, at the earliest moment any caller has asked for it.
 * <p>
 * {@link #runWithin(long, TimeUnit)} fires at the earliest requested deadline:
 * a request that is not sooner than the pending run is ignored, a sooner one
 * replaces it.
 * </p>
 * <p>
 * Each scheduling carries an identity token rather than relying on
 * {@link ScheduledFuture#cancel(boolean)}, which is best-effort and an already
 * dequeued task can still be running — without the token a superseded task could
 * run alongside its replacement.
 * </p>
 */
public final class CoalescingTimer {

    private final ScheduledExecutorService executor;
    private final Runnable task;

    private ScheduledFuture<?> next;
    private Object current;
    private long nextAtNanos;

    public CoalescingTimer(ScheduledExecutorService executor, Runnable task) {
        this.executor = executor;
        this.task = task;
    }

    /** {@code true} iff the task was scheduled by this call rather than already pending. */
    public synchronized boolean runWithin(long delay, TimeUnit unit) {
        // Deadlines are kept on the monotonic clock and compared by subtraction, which stays
        // correct if nanoTime wraps.
        long at = System.nanoTime() + unit.toNanos(delay);
        if (next != null && !next.isDone()) {
            // nextAtNanos - at is non-positive exactly when the pending run is not later.
            if (nextAtNanos - at <= 0) {
                return false;
            }
            // Does not interrupt; if the old run was already dequeued, the token swap below makes
            // it return early.
            next.cancel(false);
        }

        // A fresh token per scheduling makes every earlier scheduled runnable a no-op once it
        // fires.
        final Object token = new Object();
        current = token;
        next = executor.schedule(new Runnable() {
            @Override public void run() {
                synchronized (CoalescingTimer.this) {
                    // A superseded or cancelled run exits here without running the task.
                    if (current != token) {
                        return;
                    }
                    // Cleared before the task runs, so a runWithin made by or during the task
                    // schedules a new run instead of being dropped.
                    current = null;
                    next = null;
                }
                // Runs outside the lock, so callers of runWithin and cancel are not blocked while
                // the task works.
                task.run();
            }
        }, delay, unit);
        nextAtNanos = at;
        return true;
    }

    public synchronized void cancel() {
        // Clearing the token stops a run that is already dequeued but not yet inside the lock.
        current = null;
        if (next != null) {
            next.cancel(false);
            next = null;
        }
    }
}
