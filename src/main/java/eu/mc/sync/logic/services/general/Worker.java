package eu.mc.sync.logic.services.general;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One background thread that runs the work handed to it strictly in the order it was handed in,
 * so remote commands (or HTTP requests) never overtake each other and never run two at a time.
 *
 * <p>The thread is a daemon - it never keeps the server alive on its own - and once
 * {@link #shutdown} has been asked for, new work is refused rather than silently queued behind a
 * thread that is going away. A task that throws does not stop the tasks after it; its failure
 * reaches the thread's uncaught-exception handler, as it would on any of MC-Sync's threads.
 */
public final class Worker {

    private final ThreadPoolExecutor executor;

    public Worker(final String threadName) {
        // One thread at most gives the strict order. The queue is unbounded, so execute is refused
        // only after shutdown, never for lack of room.
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, threadName);
                        thread.setDaemon(true);
                        return thread;
                    }
                });
    }

    /**
     * Queues the task behind everything submitted before it.
     *
     * @return false when the worker is shutting down and the task will not run
     */
    public boolean submit(Runnable task) {
        try {
            // execute, not submit: a Future would swallow a task's failure unseen.
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException shuttingDown) {
            return false;
        }
    }

    /**
     * Refuses new work and waits up to {@code seconds} for the queued work to finish; what is still
     * running then is interrupted and what has not started is dropped.
     *
     * @return true when everything finished in time
     */
    public boolean shutdown(int seconds) {
        // A negative wait counts as zero. shutdown(0) does not wait at all, and still interrupts
        // what is running.
        return shutdownWithin(TimeUnit.SECONDS.toMillis(Math.max(0, seconds)));
    }

    /** As {@link #shutdown(int)}, with the wait given in milliseconds. */
    public boolean shutdownWithin(long millis) {
        executor.shutdown();
        try {
            if (executor.awaitTermination(Math.max(0L, millis), TimeUnit.MILLISECONDS)) {
                return true;
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller, and the code falls through to
            // shutdownNow as if time had run out.
            Thread.currentThread().interrupt();
        }
        // Out of time: a command stuck on the network must not hold up the server's shutdown.
        executor.shutdownNow();
        return false;
    }
}
