package eu.mc.sync.logic.services.flow;

import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Uploads changed variables to the relay, a few seconds after the change, and once more while the
 * server stops. Each upload carries the program's whole set with its epoch; the answer decides
 * what happens locally (see {@link #upload(FlowVariables.Pending, int)}).
 *
 * <p><b>Never throws</b> into the scheduler: a failed round is simply the next round's work.
 */
final class FlowVariableReporter {

    /** Seconds between two looks for changed variables. */
    static final int UPLOAD_SECONDS = 5;

    private final PlatformAdapter platform;
    private final FlowVariables variables;
    private final FlowVariableTransport transport;
    /** One round at a time, so the final flush never sends a set the background round is sending. */
    private final ReentrantLock round = new ReentrantLock();
    private ScheduledExecutorService scheduler;

    FlowVariableReporter(PlatformAdapter platform, FlowVariables variables,
            FlowVariableTransport transport) {
        this.platform = platform;
        this.variables = variables;
        this.transport = transport;
    }

    void start() {
        // A daemon thread, so it never keeps the JVM from exiting.
        scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override public Thread newThread(Runnable run) {
                Thread thread = new Thread(run, "mc-sync-flow-variables");
                thread.setDaemon(true);
                return thread;
            }
        });
        // With a fixed delay, the next round starts five seconds after the previous one ends, so a
        // slow upload never overlaps it. The first round runs five seconds after start.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override public void run() {
                // Held for the whole round; flush waits on this lock.
                round.lock();
                try {
                    uploadPending(Deadline.unlimited());
                } catch (RuntimeException e) {
                    platform.logDebug("Could not upload flow variables: " + e);
                } finally {
                    round.unlock();
                }
            }
        }, UPLOAD_SECONDS, UPLOAD_SECONDS, TimeUnit.SECONDS);
    }

    /** Uploads what is still pending, within the caller's deadline; what does not fit is lost. */
    void flush(Deadline deadline) {
        try {
            // Waits at most what is left of the deadline for a background round to finish, then
            // gives up.
            if (!round.tryLock(deadline.remainingMillis(), TimeUnit.MILLISECONDS)) {
                return;
            }
        } catch (InterruptedException e) {
            // Restores the flag so the stopping thread still sees the interrupt.
            Thread.currentThread().interrupt();
            return;
        }
        try {
            uploadPending(deadline);
        } catch (RuntimeException e) {
            platform.logDebug("Could not upload flow variables: " + e);
        } finally {
            round.unlock();
        }
    }

    void shutdown() {
        if (scheduler != null) {
            // Interrupts a round that is still running. Whatever is unsent stays pending for
            // flush.
            scheduler.shutdownNow();
        }
    }

    /**
     * One round over every pending set. Each upload may take what is left of the deadline; a
     * deadline beyond any timeout (the background rounds) leaves the connection's own timeouts.
     */
    private void uploadPending(Deadline deadline) {
        for (FlowVariables.Pending pending : variables.pending()) {
            // Checked before each set, so the rest are skipped once time is up.
            if (deadline.isOver()) {
                return;
            }
            long remaining = deadline.remainingMillis();
            // An unlimited deadline maps to 0, which means the connection's usual timeouts.
            // Otherwise the timeout is at least 1, so a deadline about to run out never becomes 0.
            // For example, 1500 ms left gives 1500.
            upload(pending, remaining >= Integer.MAX_VALUE ? 0 : (int) Math.max(1L, remaining));
        }
    }

    /** Sends one set and applies the relay's answer. Package-private for tests. */
    void upload(FlowVariables.Pending pending, int timeoutMillis) {
        FlowVariableAnswer answer = transport.send(pending.program(), pending.snapshot(), timeoutMillis);
        switch (answer.kind()) {
            case APPLIED:
                // Settles the revision that was sent, so a change made during the upload stays
                // pending.
                variables.settled(pending.program(), pending.revision());
                break;
            case STALE:
                FlowVariableSnapshot current = answer.snapshot();
                if (current == null) {
                    // Known to be stale but without the relay's set: drop the local change, the
                    // next package brings the new epoch.
                    variables.settled(pending.program(), pending.revision());
                } else {
                    // Changes made locally since this upload left are lost.
                    variables.takeSnapshot(pending.program(), current);
                    platform.logDebug("Flow variables of " + pending.program()
                            + " were reset on the relay; took its set (epoch " + current.epoch() + ").");
                }
                break;
            case UNSUPPORTED:
                // The relay does not know the program (or the endpoint): repeating cannot help.
                variables.settled(pending.program(), pending.revision());
                break;
            default:
                // FAILED: stays pending for the next round.
                break;
        }
    }
}
