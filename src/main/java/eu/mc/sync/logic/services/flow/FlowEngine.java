package eu.mc.sync.logic.services.flow;

import eu.mc.sync.platform.PlatformAdapter;

import java.util.Collections;
import java.util.Map;

/**
 * Turns runtime events into flow runs.
 *
 * <p>Events arrive through {@link #onEvent(String, String, String)}, slash commands through {@link
 * #onCommand(String, String, String)}, and timed flows are checked once a minute by {@link #tick()}.
 */
public final class FlowEngine {

    private final PlatformAdapter platform;
    private final FlowPrograms programs;
    private final FlowRunner runner;
    private final FlowPool pool = new FlowPool();
    private final FlowRunWindow window = new FlowRunWindow(600);
    private final FlowFailures failures;
    private final FlowLease lease;
    private final FlowSchedule schedule = new FlowSchedule();
    private volatile boolean running;

    public FlowEngine(PlatformAdapter platform, FlowPrograms programs, FlowActions actions,
            FlowVariables variables, FlowLease lease, FlowFailures failures, FlowRunSink sink) {
        this.platform = platform;
        this.programs = programs;
        this.lease = lease;
        this.failures = failures;
        this.runner = new FlowRunner(platform, actions, variables, failures, sink);
    }

    /** Starts the worker threads and the minute-based clock. */
    public void start() {
        running = true;
        pool.start(new Runnable() {
            @Override public void run() {
                tick();
            }
        });
    }

    /** Stops the engine and gives running flows up to {@code graceSeconds} to finish. */
    public void shutdown(int graceSeconds) {
        running = false;
        pool.shutdown(graceSeconds);
    }

    /**
     * Like shutdown(int), but against the caller's remaining time budget instead of a fixed grace
     * period: stop the scheduler, wait at most {@code graceMillis}. Runs that were not finished in
     * time are aborted.
     */
    public void shutdownWithin(long graceMillis) {
        running = false;
        pool.shutdownWithin(graceMillis);
    }

    private boolean runsHere() {
        // Nothing runs unless the lease is held at this moment. FlowProgramService renews it for
        // every answer whose reached() is true.
        return running && lease.isHeld(System.currentTimeMillis());
    }

    /** An event from the plugin itself; runs every program listening for the event key. */
    public void onEvent(String eventKey, String player, String message) {
        // anyFor() is checked first, so the event fields are only built when some program listens.
        if (!runsHere() || !programs.anyFor(eventKey)) {
            return;
        }
        Map<String, Object> event = FlowEventFields.of(platform, player, message);
        // Each matching program gets its own run, and all of them are handed the same event map
        // instance.
        for (FlowProgram program : programs.listeningFor(eventKey)) {
            if (FlowTriggers.matches(program, event)) {
                submit(program, event);
            }
        }
    }

    /** A slash command on the server. */
    public void onCommand(String player, String command, String arguments) {
        if (!runsHere() || !programs.anyFor(FlowTriggers.COMMAND)) {
            return;
        }
        Map<String, Object> event = FlowEventFields.ofCommand(platform, player, command, arguments);
        for (FlowProgram program : programs.listeningFor(FlowTriggers.COMMAND)) {
            // A matching command trigger binds the arguments to its declared names; null means the
            // program does not apply.
            Map<String, Object> named = FlowTriggers.matches(program, event)
                    ? FlowCommandArgs.named(program, event) : null;
            if (named != null) {
                submit(program, named);
            }
        }
    }

    /** One run per due timed program. Package-private so that tests can drive it deterministically. */
    void tick() {
        if (!runsHere()) {
            return;
        }
        // Timed runs have no event, so they get an empty map rather than null.
        for (FlowProgram program : schedule.due(programs.timed(), System.currentTimeMillis())) {
            submit(program, Collections.<String, Object>emptyMap());
        }
    }

    private void submit(final FlowProgram program, final Map<String, Object> fields) {
        // A disabled program is skipped silently, with no report, unlike the rate limit below.
        if (failures.isDisabled(program.uuid())) {
            return;
        }
        // The window is asked once per submitted run, before the pool. A refused run is reported,
        // while a full queue below only shows in the debug log.
        if (!window.allow(System.currentTimeMillis())) {
            // Reported as refused so the operator can see why the flow did not run.
            runner.refused(program, FlowRefusal.RATE_LIMIT);
            return;
        }
        boolean accepted = pool.submit(new Runnable() {
            @Override public void run() {
                runner.run(program, fields);
            }
        });
        if (!accepted) {
            platform.logDebug("Flow '" + program.name() + "' skipped: queue is full.");
        }
    }
}
