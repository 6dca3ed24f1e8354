/*
 * Stand-in for a Paper/Spigot server: the main thread and its tick loop. Part of the plain stand-in
 * server that loads the MC-Sync plugin jar; not a Minecraft server.
 */
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The server's main thread ("Server thread"): it ticks 20 times a second. Each tick runs, in
 * this order, the work handed in since the last tick (console lines, in arrival order), the
 * scheduled tasks that are due, and the per-tick work of the world. The tick times it measures
 * are what {@link #tps()} and {@link #averageTickMillis()} report.
 */
final class MainLoop {

    static final long TICK_MILLIS = 50L;

    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(TICK_MILLIS);

    /** The averages getTPS() reports: the last 1, 5 and 15 minutes. */
    private static final long[] TPS_WINDOWS_SECONDS = {60L, 300L, 900L};

    /** How many tick durations the average tick time is taken over. */
    private static final int TICK_TIME_SAMPLES = 100;

    private final Thread thread;

    /** Work for the next tick, in arrival order. */
    private final Queue<Runnable> handedIn = new ConcurrentLinkedQueue<>();

    /** Scheduled tasks by the tick they are due at (then by id); guarded by itself. */
    private final PriorityQueue<StandInTask> scheduled = new PriorityQueue<>(11,
        new Comparator<StandInTask>() {
            @Override
            public int compare(final StandInTask a, final StandInTask b) {
                if (a.dueTick() != b.dueTick()) {
                    return a.dueTick() < b.dueTick() ? -1 : 1;
                }
                return Integer.compare(a.getTaskId(), b.getTaskId());
            }
        });

    /** Where async tasks run once due. */
    private final ExecutorService asyncPool;

    /** The world's part of each tick (play time and the like). */
    private final Runnable worldTick;

    /** When each of the last 15 minutes' ticks started (System.nanoTime), as a ring. */
    private final long[] tickStarts = new long[(int) (TPS_WINDOWS_SECONDS[2] * 1000L / TICK_MILLIS) + 1];

    private final long[] tickDurations = new long[TICK_TIME_SAMPLES];

    /** Ticks started so far, and ticks whose duration is known; guarded by {@link #tickStarts}. */
    private long ticks;

    private long measured;

    private volatile long currentTick;

    private volatile boolean running = true;

    MainLoop(final ExecutorService asyncPool, final Runnable worldTick) {
        this.asyncPool = asyncPool;
        this.worldTick = worldTick;
        this.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "Server thread");
    }

    void start() {
        thread.start();
    }

    boolean isMainThread() {
        return Thread.currentThread() == thread;
    }

    boolean isRunning() {
        return running;
    }

    long currentTick() {
        return currentTick;
    }

    /**
     * Runs the work on the main thread at the next tick and waits for its result; on the main
     * thread itself it runs at once.
     *
     * @throws IllegalStateException when the loop has ended before the work ran.
     */
    <T> T call(final Callable<T> work) throws ExecutionException {
        final FutureTask<T> task = new FutureTask<>(work);
        if (isMainThread()) {
            task.run();
        } else {
            if (!running) {
                throw new IllegalStateException("The server is stopped.");
            }
            handedIn.add(task);
        }
        while (true) {
            try {
                return task.get(1, TimeUnit.SECONDS);
            } catch (final TimeoutException e) {
                // Work handed in after the last tick is never run: the caller is told.
                if (!thread.isAlive() && !task.isDone()) {
                    throw new IllegalStateException("The server stopped before it ran the work.");
                }
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ExecutionException(e);
            }
        }
    }

    /** Hands a scheduled task to the loop; it runs at its due tick. */
    void schedule(final StandInTask task) {
        if (!running) {
            throw new IllegalStateException("The server no longer runs tasks.");
        }
        synchronized (scheduled) {
            scheduled.add(task);
        }
    }

    /** Ends the loop after the tick that is running; the caller waits for the thread to end. */
    void stop() throws InterruptedException {
        running = false;
        if (!isMainThread()) {
            thread.join();
        }
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            final long start = System.nanoTime();
            tick(start);
            final long end = System.nanoTime();
            recordDuration(end - start);
            next += TICK_NANOS;
            // A server that falls behind does not try to catch up by running ticks back to back.
            if (next < end) {
                next = end;
            }
            sleepUntil(next);
        }
        // Scheduled work that never came due is dropped with the loop; handed-in work also.
        synchronized (scheduled) {
            scheduled.clear();
        }
    }

    private void tick(final long start) {
        currentTick++;
        recordStart(start);
        Runnable work;
        while (running && (work = handedIn.poll()) != null) {
            try {
                work.run();
            } catch (final RuntimeException | Error e) {
                // One failing piece of work must not end the server.
                ServerLog.server().error("Exception while running work on the main thread", e);
            }
        }
        for (final StandInTask task : due()) {
            if (task.isCancelled()) {
                continue;
            }
            if (task.isAsync()) {
                asyncPool.execute(task);
            } else {
                task.run();
            }
            if (task.isRepeating() && !task.isCancelled() && running) {
                task.dueAt(currentTick + task.period());
                schedule(task);
            }
        }
        worldTick.run();
    }

    /** Takes the due tasks out of the queue; tasks scheduled while they run wait for the next tick. */
    private List<StandInTask> due() {
        final List<StandInTask> due = new ArrayList<>();
        synchronized (scheduled) {
            while (!scheduled.isEmpty() && scheduled.peek().dueTick() <= currentTick) {
                due.add(scheduled.poll());
            }
        }
        return due;
    }

    private static void sleepUntil(final long nanoTime) {
        long left;
        while ((left = nanoTime - System.nanoTime()) > 0) {
            try {
                TimeUnit.NANOSECONDS.sleep(left);
            } catch (final InterruptedException e) {
                // The loop ends through running, not through an interrupt.
            }
        }
    }

    private void recordStart(final long start) {
        synchronized (tickStarts) {
            tickStarts[(int) (ticks % tickStarts.length)] = start;
            ticks++;
        }
    }

    private void recordDuration(final long nanos) {
        synchronized (tickStarts) {
            tickDurations[(int) (measured % tickDurations.length)] = nanos;
            measured++;
        }
    }

    /**
     * Ticks per second over the last 1, 5 and 15 minutes: the ticks started within the window
     * over the time between the first and the last of them, at most 20. While the server has
     * run for less than a window, the time it ran is the window.
     */
    double[] tps() {
        final double[] averages = new double[TPS_WINDOWS_SECONDS.length];
        synchronized (tickStarts) {
            final long kept = Math.min(ticks, tickStarts.length);
            if (kept < 2) {
                // Not enough ticks to measure a rate yet: the server runs at full speed so far.
                for (int i = 0; i < averages.length; i++) {
                    averages[i] = 20.0;
                }
                return averages;
            }
            final long newest = tickStarts[(int) ((ticks - 1) % tickStarts.length)];
            for (int i = 0; i < averages.length; i++) {
                final long windowStart = newest - TimeUnit.SECONDS.toNanos(TPS_WINDOWS_SECONDS[i]);
                long oldest = newest;
                int counted = 1;
                for (long back = 2; back <= kept; back++) {
                    final long start = tickStarts[(int) ((ticks - back) % tickStarts.length)];
                    if (start < windowStart) {
                        break;
                    }
                    oldest = start;
                    counted++;
                }
                final double seconds = (newest - oldest) / 1e9;
                averages[i] = seconds <= 0 ? 20.0 : Math.min(20.0, (counted - 1) / seconds);
            }
        }
        return averages;
    }

    /** Milliseconds the last (up to) 100 ticks took, on average, without the wait between ticks. */
    double averageTickMillis() {
        synchronized (tickStarts) {
            final int kept = (int) Math.min(measured, tickDurations.length);
            if (kept == 0) {
                return 0.0;
            }
            long total = 0;
            for (int i = 0; i < kept; i++) {
                total += tickDurations[i];
            }
            return total / (double) kept / 1e6;
        }
    }
}
