package eu.mc.sync.logic.services.flow;

import eu.mc.sync.logic.services.command.CommandPolicy;
import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.logic.services.http.RemoteHttpService;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.function.Supplier;

/**
 * The flow feature as the rest of the plugin sees it: a switch and a few calls. It wires the
 * engine, the program service and the variable reporter together.
 */
public final class FlowFeature {

    /** How long the engine may wait for running flows on shutdown. */
    private static final int SHUTDOWN_GRACE_SECONDS = 5;
    /**
     * How much of the shutdown budget the engine keeps back for everything that only starts AFTER
     * it: flushing the variables and the final variable report.
     */
    static final long VARIABLE_FLUSH_RESERVE_MILLIS = 2_000L;

    private final FlowMode mode;
    private final FlowPrograms programs = new FlowPrograms();
    private final FlowVariables variables = new FlowVariables();
    private final FlowLease lease = new FlowLease();
    private final FlowFailures failures = new FlowFailures();
    private final FlowEngine engine;
    private final FlowProgramService packages;
    private final FlowVariableReporter variableReports;
    /** The server_start event waits until the first program package has arrived. */
    private volatile boolean ready;
    private volatile boolean startPending;

    public FlowFeature(PlatformAdapter platform, FlowProgramTransport transport,
            RemoteHttpService requests, Supplier<CommandPolicy> commandPolicy,
            FlowVariableTransport variableTransport, FlowRunSink sink) {
        this.mode = new FlowMode(platform.getFlowMode());
        this.engine = new FlowEngine(platform, programs,
                new ServerFlowActions(platform, requests, commandPolicy), variables, lease, failures,
                sink);
        this.variableReports = new FlowVariableReporter(platform, variables, variableTransport);
        this.packages = new FlowProgramService(platform, transport, programs, variables, lease,
                failures, new Runnable() {
                    @Override public void run() {
                        firstPackage();
                    }
                });
    }

    public boolean isOn() {
        return mode.isOn();
    }

    /** Starts the engine, the first fetch and the variable reports — only when the mode is on. */
    public void start() {
        if (!isOn()) {
            return;
        }
        engine.start();
        packages.start();
        variableReports.start();
    }

    /** Stops the engine and waits for running flows, within a fixed overall budget. */
    public void shutdown() {
        // The overall budget is seven seconds. With a fresh deadline the engine waits at most
        // 5,000 − 2,000 = 3,000 ms, and the rest goes to the package service and the variable
        // flush.
        shutdown(Deadline.in(7_000L));
    }

    /**
     * Stops everything inside the caller's budget: the engine gets at most
     * {@link #SHUTDOWN_GRACE_SECONDS} minus the reserve for the variable flush (see
     * {@link #VARIABLE_FLUSH_RESERVE_MILLIS}), then the package service stops, then the variable
     * flush and the final report use whatever the caller has left.
     */
    public void shutdown(Deadline deadline) {
        // Math.max keeps the wait at zero when the budget is nearly used up. A zero wait makes
        // FlowPool abort unfinished runs at once.
        engine.shutdownWithin(
                Math.max(0L, deadline.remainingMillis(SHUTDOWN_GRACE_SECONDS * 1000L)
                        - VARIABLE_FLUSH_RESERVE_MILLIS));
        // The order is engine first, then package fetches, then the variable flush with whatever
        // budget the caller still has.
        packages.shutdown();
        // The flush follows the engine stop, so it comes after the runs that ended within the
        // grace time.
        variableReports.flush(deadline);
        variableReports.shutdown();
    }

    /** Fetches the program packages again soon. */
    public void refreshSoon() {
        if (isOn()) {
            packages.refreshSoon();
        }
    }

    /**
     * Hands an event to the engine. server_start is held back until the first package has arrived
     * and is then delivered from {@link #firstPackage()}.
     */
    public void onEvent(String eventKey, String player, String message) {
        if ("server_start".equals(eventKey)) {
            synchronized (this) { // with firstPackage(): either held here or seen there as ready
                if (!ready) {
                    // The event is held, not dropped, and firstPackage() delivers it exactly once.
                    startPending = true;
                    return;
                }
            }
        }
        // Only server_start is held back. Other events reach the engine even before the first
        // package.
        engine.onEvent(eventKey, player, message);
    }

    public void onCommand(String player, String command, String arguments) {
        engine.onCommand(player, command, arguments);
    }

    /**
     * This is synchronized with the block in onEvent(). A server_start is therefore either held
     * and delivered here, or sees ready and goes straight to the engine, never both and never
     * neither.
     */
    private synchronized void firstPackage() {
        ready = true;
        if (startPending) {
            startPending = false;
            // Player and message are null here, whatever the held call carried.
            engine.onEvent("server_start", null, null);
        }
    }
}
