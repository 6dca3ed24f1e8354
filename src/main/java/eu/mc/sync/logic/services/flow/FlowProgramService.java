package eu.mc.sync.logic.services.flow;

import eu.mc.sync.logic.services.general.CoalescingTimer;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the assigned flow programs current. Every two minutes the plugin fetches the currently
 * assigned programs and replaces its local set with that answer. An answer without programs leaves
 * the previously loaded set untouched. The first delivered package is announced once through
 * {@code onFirstPackage}.
 *
 * <p><b>Never throws</b>: a broken fetch leaves the previously loaded programs untouched.
 */
public class FlowProgramService {

    /** Seconds between two regular fetches. */
    static final int REFRESH_SECONDS = 120;
    /** Delay of a manual refresh; close requests are bundled. */
    static final int NUDGE_DELAY_SECONDS = 1;

    private final PlatformAdapter platform;
    private final FlowProgramTransport transport;
    private final FlowPrograms programs;
    private final FlowVariables variables;
    private final FlowLease lease;
    private final FlowFailures failures;
    private final Runnable onFirstPackage;

    private volatile boolean delivered;
    private ScheduledExecutorService scheduler;
    private volatile CoalescingTimer timer;
    private volatile boolean running;

    public FlowProgramService(PlatformAdapter platform, FlowProgramTransport transport,
            FlowPrograms programs, FlowVariables variables, FlowLease lease, FlowFailures failures,
            Runnable onFirstPackage) {
        this.platform = platform;
        this.transport = transport;
        this.programs = programs;
        this.variables = variables;
        this.lease = lease;
        this.failures = failures;
        this.onFirstPackage = onFirstPackage;
    }

    /** Fetches the packages immediately, then the regular refresh takes over. */
    public void start() {
        running = true;
        // A single thread means fetches never overlap one another.
        ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override public Thread newThread(Runnable run) {
                Thread thread = new Thread(run, "mc-sync-flow-programs");
                thread.setDaemon(true);
                return thread;
            }
        });
        // Nudges are cancelled and re-queued often — without this, cancelled tasks stay in the
        // queue until their delay runs out.
        pool.setRemoveOnCancelPolicy(true);
        scheduler = pool;
        // Fetches are bundled through this helper (see CoalescingTimer).
        timer = new CoalescingTimer(pool, new Runnable() {
            @Override public void run() {
                refreshOnce();
            }
        });
        // Straight away — so startup already has the rules.
        schedule(0);
    }

    /** Fetches again soon, e.g. once the assignments changed in the panel. */
    public void refreshSoon() {
        schedule(NUDGE_DELAY_SECONDS);
    }

    /** How many fetches are queued up right now. */
    int pendingTurns() {
        ScheduledExecutorService executor = scheduler;
        // Returns zero before start(), when there is no scheduler yet.
        return executor instanceof ScheduledThreadPoolExecutor
                ? ((ScheduledThreadPoolExecutor) executor).getQueue().size() : 0;
    }

    /** Stops the fetches for good. */
    public void shutdown() {
        // running goes false before the executor stops, so a fetch still in flight does not
        // schedule another one in its finally block.
        running = false;
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }

    /**
     * Schedules the next fetch. A rejected schedule means the scheduler was shut down; fetching
     * stops then.
     */
    private void schedule(long delaySeconds) {
        CoalescingTimer timer = this.timer;
        if (!running || timer == null) {
            return;
        }
        try {
            timer.runWithin(delaySeconds, TimeUnit.SECONDS);
        } catch (RejectedExecutionException stopped) {
            // After a rejection running stays false, so later refreshSoon() calls and
            // refreshOnce() runs return early.
            running = false;
        }
    }

    private void announceFirst() {
        if (delivered) {
            return;
        }
        delivered = true;
        onFirstPackage.run();
    }

    /** One fetch + replace. Package-private so that tests can drive it deterministically. */
    void refreshOnce() {
        if (!running) {
            // Nothing to do after shutdown.
            return;
        }
        try {
            FlowProgramAnswer answer = transport.fetchPrograms();
            // A null answer is treated as unreached, so the lease is not renewed.
            apply(answer == null ? FlowProgramAnswer.unreached() : answer);
        } catch (RuntimeException e) {
            platform.logSevere("Could not fetch the flow programs: " + e.getMessage());
        } finally {
            // The next regular fetch is scheduled after every attempt.
            schedule(REFRESH_SECONDS);
        }
    }

    /** Applies one fetch answer (see {@link FlowProgramAnswer#reached()}). */
    void apply(FlowProgramAnswer answer) {
        if (answer.reached()) {
            // The lease is renewed for every reached answer, even one without programs, and the
            // engine only runs while the lease is held.
            lease.renewed(System.currentTimeMillis());
        }
        List<FlowProgram> fetched = answer.programs();
        // Null keeps the loaded programs and their recorded failures. An empty list is not null
        // and replaces the set with nothing.
        if (fetched == null) {
            return;
        }
        // Variables are adopted before the programs are replaced.
        variables.adoptAll(fetched);
        // Replacing after the adoption means a run that sees a new program also finds its adopted
        // variables.
        programs.replace(fetched);
        // A new package clears the recorded failures.
        failures.forgetAll();
        platform.logDebug("Loaded flows: " + programs.size());
        // Any package with a program list counts as the first one, an empty list included.
        announceFirst();
    }
}
