package eu.mc.sync.logic.services.flow;

import eu.mc.sync.logic.services.report.ErrorReporter;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.Collections;
import java.util.Map;

/**
 * Runs one flow to the end and reports the result.
 *
 * <p>A step that blows up only ends its own run. Failures are also counted across runs
 * ({@link FlowFailures}); repeated failures disable the flow.
 */
final class FlowRunner {

    private final PlatformAdapter platform;
    private final FlowInterpreter interpreter;
    private final FlowVariables variables;
    private final FlowFailures failures;
    private final FlowRunSink sink;

    FlowRunner(PlatformAdapter platform, FlowActions actions, FlowVariables variables,
            FlowFailures failures, FlowRunSink sink) {
        this.platform = platform;
        this.interpreter = new FlowInterpreter(actions);
        this.variables = variables;
        this.failures = failures;
        this.sink = sink;
    }

    void run(FlowProgram program, Map<String, Object> event) {
        long startedAt = System.currentTimeMillis();
        // The context gets a deadline 60,000 ms after the start. A run started at t has its
        // deadline at t + 60,000.
        FlowContext context = new FlowContext(program.uuid(), event, variables,
                startedAt + 60_000L);
        String error = null;
        // The state stays "failed" when the interpreter throws. "stopped" still counts as a
        // success for the failure count, because error stays null.
        String state = "failed";
        try {
            boolean ran = interpreter.run(program, context);
            state = ran ? "ok" : "stopped";
        } catch (FlowLimitExceeded refused) {
            // A limit refusal counts as a failure towards disabling, unlike a trigger dropped
            // through refused().
            error = refused.refusal().code(); // only the refusal code is reported
        } catch (RuntimeException crashed) {
            error = "flow_failed";
            platform.logDebug("Flow '" + program.name() + "' failed: " + crashed);
            // Crashes also go to the error reporter; the log line above stays for the server's
            // own log.
            ErrorReporter.capture("flow", crashed);
        }
        // Failures are counted before reporting, and report() swallows sink errors, so a lost
        // report never skips the count.
        remember(program, error);
        report(new FlowRunReport(program.uuid(), state, context.steps(),
                System.currentTimeMillis() - startedAt, error, context.logLines()));
    }

    private void remember(FlowProgram program, String error) {
        if (error == null) {
            failures.succeeded(program.uuid());
            return;
        }
        // The disable notice is logged only when failed() returns true for this run.
        if (failures.failed(program.uuid())) {
            platform.logInfo("Flow '" + program.name() + "' disabled after "
                    + FlowFailures.LIMIT + " consecutive failures: " + error
                    + ". Save it in the dashboard to enable it again.");
        }
    }

    /**
     * A trigger the engine dropped on its own limit — no run happens. Only reported; it does not
     * count as a failure.
     */
    void refused(FlowProgram program, FlowRefusal refusal) {
        // Zero steps and zero duration are reported because no run took place. remember() is not
        // called, so the failure count stays unchanged.
        report(new FlowRunReport(program.uuid(), "failed", 0, 0L, refusal.code(),
                Collections.<String>emptyList()));
    }

    private void report(FlowRunReport report) {
        try {
            sink.report(report);
        } catch (RuntimeException e) {
            // A lost report must not rewrite the state of a run that has already ended.
            platform.logDebug("Flow run not reported: " + e);
        }
    }
}
