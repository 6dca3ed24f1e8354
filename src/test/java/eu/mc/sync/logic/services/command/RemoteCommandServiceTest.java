/*
 * Runs commands through RemoteCommandService with a transport that only records reports, and with
 * a policy that reads TestPlatform's mode and allowlist. The mode is changed between runs. Each
 * run reports a status and output under the command's id, and platform.ran shows which commands
 * actually reached the console.
 */
package eu.mc.sync.logic.services.command;

import eu.mc.sync.logic.model.rest.CommandResultTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;

import org.junit.Test;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RemoteCommandServiceTest {

    private final TestPlatform platform = new TestPlatform();
    private final Map<String, CommandResultTO> reported = new LinkedHashMap<String, CommandResultTO>();
    /**
     * The commands here are handed to execute directly, so nothing is fetched.
     */
    private final RemoteCommandService service = new RemoteCommandService(platform, new CommandTransport() {
        @Override
        public List<ServerCommandTO> fetchPending() {
            return null;
        }

        @Override
        public boolean report(String commandId, CommandResultTO result) {
            reported.put(commandId, result);
            return true;
        }
    }, null, new ConfiguredCommandPolicy(platform));

    @Test
    public void commandModesDecideWhatRuns() {
        // With no mode set, the platform default behaves as whitelist: whitelist add runs and op
        // is refused.
        assertEquals("ok", run("1", "whitelist add Alex").getStatus());
        CommandResultTO op = run("2", "op Alex");
        assertEquals("forbidden", op.getStatus());
        assertTrue(op.getOutput(), op.getOutput().contains("'op' is not allowed (commands.mode: whitelist)"));
        platform.allowed = "say *";
        // Under whitelist mode the allowed list is ignored.
        assertEquals("the allowlist needs mode allow", "forbidden", run("3", "say hi").getStatus());

        platform.mode = "allow";
        assertEquals("ok", run("4", "say hi").getStatus());
        // Under allow mode only entries of the allowed list run, and kick is not on it.
        assertEquals("forbidden", run("5", "kick Alex").getStatus());

        platform.mode = "all";
        assertEquals("ok", run("6", "op Alex").getStatus());

        platform.mode = "off";
        // Under off, console commands are refused with output that mentions disabled.
        assertTrue(run("7", "whitelist list").getOutput().contains("disabled"));
        CommandResultTO query = run("8", "players");
        // players is answered from onlinePlayers without reaching the console.
        assertEquals("internal queries are answered under off", "ok", query.getStatus());
        assertEquals("1 player online: Alex", query.getOutput());

        platform.mode = "everything";
        assertEquals("an unknown mode acts as whitelist", "forbidden", run("9", "op Alex").getStatus());
        assertEquals("ok", run("10", "whitelist list").getStatus());

        reported.clear();
        service.execute(new ServerCommandTO("1", "whitelist add Alex", "someone"));
        // Sending id 1 again neither runs the command nor reports it.
        assertTrue("a command id runs once", reported.isEmpty());
        // Exactly the four allowed commands reached the console, in order; refused ones and the
        // internal query never did.
        assertEquals(Arrays.asList("whitelist add Alex", "say hi", "op Alex", "whitelist list"), platform.ran);
    }

    /**
     * Returns the result reported under that id, or null if none was reported.
     */
    private CommandResultTO run(String id, String command) {
        service.execute(new ServerCommandTO(id, command, "someone"));
        return reported.get(id);
    }
}
