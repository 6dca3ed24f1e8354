/*
 * Runs small flow programs through FlowInterpreter with actions that record broadcasts and refuse
 * every console command and HTTP call. It checks that set and if blocks, placeholder text and stop
 * behave as expected during a run. It also checks that going past the step limit, passing the
 * deadline, or a refused command ends the run with a FlowLimitExceeded that names the reason.
 */
package eu.mc.sync.logic.services.flow;

import eu.mc.sync.logic.model.rest.HttpResultTO;
import eu.mc.sync.platform.CommandOutcome;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

public class FlowInterpreterTest {

    /** Records chat lines; every console command is refused by the policy. */
    static final class Actions implements FlowActions {
        /**
         * Broadcast texts in order; FlowLimitsTest reuses this class as well.
         */
        final List<String> said = new ArrayList<String>();

        @Override public void broadcast(String text) { said.add(text); }
        /**
         * Throwing FlowLimitExceeded stands for a policy refusal, and the interpreter passes it
         * out of run.
         */
        @Override public CommandOutcome runCommand(String command) { throw new FlowLimitExceeded(FlowRefusal.COMMAND_REFUSED, "not allowed"); }
        @Override public HttpResultTO callHttp(String method, String url, String body) { return HttpResultTO.forbidden("off"); }
    }

    private final Actions actions = new Actions();

    @Test
    public void conditionsSetVariablesAndStop() {
        // count starts at "0", so set makes it 2 and the if's count >= 2 holds. The then branch
        // speaks and stops, so neither the else branch nor the final message runs.
        FlowProgram program = program("[{\"type\":\"set\",\"name\":\"count\",\"add\":2},"
                + "{\"type\":\"if\",\"left\":\"{var.count}\",\"op\":\">=\",\"right\":\"2\","
                + "\"then\":[{\"type\":\"message\",\"text\":\"{var.count} for {player} {x}\"},{\"type\":\"stop\"}],"
                + "\"else\":[{\"type\":\"message\",\"text\":\"never\"}]},"
                + "{\"type\":\"message\",\"text\":\"after stop\"}]");
        FlowVariables variables = new FlowVariables();
        // adoptAll loads the program's declared variables, here count "0", so set starts from a
        // known value.
        variables.adoptAll(Collections.singletonList(program));
        // The context carries the program id, event fields with the player, the variables and an
        // absolute deadline one minute ahead.
        FlowContext context = new FlowContext("p1", Collections.<String, Object>singletonMap("player", "Alex"),
                variables, System.currentTimeMillis() + 60_000L);

        assertFalse("a stop block ends the run", new FlowInterpreter(actions).run(program, context));
        // {var.count} and {player} are filled in, and the unknown {x} becomes empty text.
        assertEquals(Collections.singletonList("2 for Alex "), actions.said);
        // Four steps ran: set, if, message and stop.
        assertEquals(4, context.steps());
        // The set left one change pending for upload.
        assertEquals(1, variables.pending().size());
    }

    @Test
    public void limitsEndTheRun() {
        StringBuilder blocks = new StringBuilder("[{\"type\":\"log\",\"text\":\"line\"}");
        // The first block plus MAX_STEPS more give MAX_STEPS + 1 log blocks, one over the limit.
        for (int i = 0; i < FlowInterpreter.MAX_STEPS; i++) {
            blocks.append(",{\"type\":\"log\",\"text\":\"line\"}");
        }
        assertRefused(FlowRefusal.STEP_LIMIT, blocks.append("]").toString(), 60_000L);
        // A deadline one millisecond in the past refuses even the first block.
        assertRefused(FlowRefusal.TIMEOUT, "[{\"type\":\"log\",\"text\":\"late\"}]", -1L);
        assertRefused(FlowRefusal.COMMAND_REFUSED, "[{\"type\":\"command\",\"command\":\"op Alex\"}]", 60_000L);
    }

    /**
     * Expects run to throw FlowLimitExceeded with the given refusal; a normal return fails the
     * test.
     */
    private void assertRefused(FlowRefusal expected, String blocks, long deadlineIn) {
        FlowContext context = new FlowContext("p1", Collections.<String, Object>emptyMap(), new FlowVariables(),
                System.currentTimeMillis() + deadlineIn);
        try {
            new FlowInterpreter(actions).run(program(blocks), context);
            fail("no refusal: " + expected);
        } catch (FlowLimitExceeded refused) {
            assertEquals(expected, refused.refusal());
        }
    }

    private static FlowProgram program(String blocks) {
        return FlowProgramParserTest.program("{\"event\":\"join\"}", blocks);
    }
}
