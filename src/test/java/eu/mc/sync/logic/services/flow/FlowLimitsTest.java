/*
 * Checks the safeguards around flow runs. FlowFailures disables a program after repeated failures,
 * and FlowEngine refuses a flood of events beyond its run window. FlowVariableReporter and
 * FlowVariables keep variable changes in step with the relay's epochs. Log lines go to one list,
 * and each run report's error value goes to a synchronized list, because the engine started in the
 * second test may report from another thread.
 */
package eu.mc.sync.logic.services.flow;

import eu.mc.sync.platform.PlatformAdapter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FlowLimitsTest {

    private final List<String> logged = new ArrayList<String>();
    private final List<String> errors = Collections.synchronizedList(new ArrayList<String>());

    private final PlatformAdapter platform = new PlatformAdapter() {
        @Override public String getApiToken() { return "token"; }
        @Override public void logInfo(String message) { logged.add(message); }
        @Override public void logSevere(String message) { logged.add(message); }
        @Override public void broadcast(String message) { }
        @Override public boolean getDevMode() { return false; }
    };

    /**
     * The sink keeps only the error value of each report's meta map.
     */
    private final FlowRunSink sink = new FlowRunSink() {
        @Override public void report(FlowRunReport report) { errors.add(report.meta().get("error")); }
    };

    @Test
    public void fiveFailuresInARowDisableAFlowUntilTheNextPackage() {
        // The single command block is refused by FlowInterpreterTest.Actions, so every run fails
        // with command_refused.
        FlowProgram program = FlowProgramParserTest.program("{\"event\":\"join\"}",
                "[{\"type\":\"command\",\"command\":\"op Alex\"}]");
        FlowFailures failures = new FlowFailures();
        FlowRunner runner = new FlowRunner(platform, new FlowInterpreterTest.Actions(), new FlowVariables(),
                failures, sink);
        // The flow is still enabled before each of the LIMIT failures in a row and disabled only
        // after the last one.
        for (int run = 1; run <= FlowFailures.LIMIT; run++) {
            assertFalse("still enabled before failure " + run, failures.isDisabled("p1"));
            runner.run(program, Collections.<String, Object>emptyMap());
        }
        assertTrue(failures.isDisabled("p1"));
        assertEquals("command_refused", errors.get(0));
        // The failing runs themselves go to the sink, not to the log.
        assertEquals("disabling is logged once", 1, logged.size());
        // forgetAll clears the failure state, and the flow runs again.
        failures.forgetAll();
        assertFalse(failures.isDisabled("p1"));
    }

    @Test
    public void aFloodPastTheRunWindowIsRefusedAndReported() {
        FlowPrograms programs = new FlowPrograms();
        // A message-triggered program with no blocks, so each event costs one run and nothing
        // else.
        programs.replace(Collections.singletonList(FlowProgramParserTest.program("{\"event\":\"message\"}", "[]")));
        FlowLease lease = new FlowLease();
        lease.renewed(System.currentTimeMillis());
        FlowEngine engine = new FlowEngine(platform, programs, new FlowInterpreterTest.Actions(),
                new FlowVariables(), lease, new FlowFailures(), sink);
        engine.start();
        try {
            // 601 events in quick succession go past what the run window admits.
            for (int i = 0; i < 601; i++) {
                engine.onEvent("message", "Alex", "spam");
            }
        } finally {
            // Shutting down in finally stops the engine even if onEvent throws.
            engine.shutdown(1);
        }
        // The flood is reported once as rate_limited, not once for each refused event.
        assertEquals(1, Collections.frequency(errors, "rate_limited"));
    }

    @Test
    public void aStaleEpochTakesTheRelaysSnapshot() {
        FlowVariables variables = new FlowVariables();
        variables.adoptAll(Collections.singletonList(FlowProgramParserTest.program("{\"event\":\"join\"}", "[]")));
        // Scripted answers are given in turn: the first upload fails, the second is told its epoch
        // is stale and gets the relay's snapshot at epoch 2 with count 0, and the third is
        // applied.
        final List<FlowVariableAnswer> answers = new ArrayList<FlowVariableAnswer>(Arrays.asList(
                FlowVariableAnswer.failed(),
                FlowVariableAnswer.stale(FlowVariableParser.parse("{\"epoch\":2,\"vars\":{\"count\":0}}")),
                FlowVariableAnswer.applied()));
        final List<Long> sentEpochs = new ArrayList<Long>();
        // The transport records each snapshot's epoch and removes the next scripted answer. The
        // two-argument send passes a timeout of 0.
        FlowVariableReporter reporter = new FlowVariableReporter(platform, variables, new FlowVariableTransport() {
            @Override public FlowVariableAnswer send(String flowUuid, FlowVariableSnapshot snapshot) { return send(flowUuid, snapshot, 0); }
            @Override public FlowVariableAnswer send(String flowUuid, FlowVariableSnapshot snapshot, int timeout) {
                sentEpochs.add(snapshot.epoch());
                return answers.remove(0);
            }
        });

        variables.set("p1", "count", "5");
        // The failed upload leaves the change pending so the next upload sends it again.
        reporter.upload(variables.pending().get(0), 0);
        assertEquals("a failed upload stays pending", 1, variables.pending().size());
        reporter.upload(variables.pending().get(0), 0);
        // The stale answer replaces the local 5 with the relay's 0 and clears the pending change.
        assertEquals("0", variables.get("p1", "count"));
        assertTrue(variables.pending().isEmpty());

        variables.set("p1", "count", "1");
        reporter.upload(variables.pending().get(0), 0);
        // The first two uploads went out at epoch 1; once the snapshot was adopted, the next went
        // at epoch 2.
        assertEquals(Arrays.asList(1L, 1L, 2L), sentEpochs);
        assertTrue(variables.pending().isEmpty());
    }

    @Test
    public void anUploadSettledAfterANewEpochLeavesTheNewSetAlone() {
        FlowVariables variables = new FlowVariables();
        variables.adoptAll(Collections.singletonList(FlowProgramParserTest.program("{\"event\":\"join\"}", "[]")));
        variables.set("p1", "count", "5");
        // This pending entry is kept as an upload still in flight while a new package arrives.
        FlowVariables.Pending inFlight = variables.pending().get(0);
        // A package with epoch 2 and no variables is adopted while that upload is outstanding.
        variables.adoptAll(FlowProgramParser.parse("{\"version\":1,\"programs\":[{\"uuid\":\"p1\",\"trigger\":"
                + "{\"event\":\"join\"},\"variables\":{\"epoch\":2,\"vars\":{}},\"blocks\":[]}]}").programs());
        // Settling the older revision must neither resend anything nor keep anything pending under
        // the new epoch.
        variables.settled("p1", inFlight.revision());
        assertTrue("the relay's new set is not sent back", variables.pending().isEmpty());
        // A new set after that becomes pending as usual.
        variables.set("p1", "count", "1");
        assertEquals(1, variables.pending().size());
    }
}
