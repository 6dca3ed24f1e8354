/*
 * Checks flow commands from the relay end to end: registered as server commands, run with argument
 * checks and tab completion, redefined, removed, and ignored when the feature is off. Each change
 * is sent by the relay over an open stream and observed through printed lines and the server's
 * command map. Registration happens on a later main-thread tick, so the test polls the command map
 * instead of checking it at once.
 */
package eu.mc.sync;

import org.bukkit.command.Command;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Flow commands registered on the server, run, changed, removed. */
public class FlowCommandsTest extends StandInTest {

    /**
     * The REQUIRED placeholder is replaced with false or true, which turns the usage from
     * "[public]" into "<public>".
     */
    private static final String THANKS = "{\"name\":\"thanks\",\"help\":\"Thank a player\",\"args\":["
            + "{\"name\":\"target\",\"type\":\"player\",\"required\":true},"
            + "{\"name\":\"public\",\"type\":\"bool\",\"required\":REQUIRED}]}";

    @Test
    public void flowCommandsAreRegisteredRunChangedAndRemoved() throws Exception {
        config();
        start();
        server.console("join Alex");
        server.console("join Bea");
        relayPrints("stream opened"); // the nudge below must reach an open stream
        relay.command("flowcmds [" + THANKS.replace("REQUIRED", "false") + ",{\"name\":\"ping\",\"args\":[]}]");
        serverPrints("Flow commands from Discord: /thanks, /ping.");
        awaitCommand("ping", true); // registered on the main thread's next tick
        server.console("as Alex thanks");
        // With no arguments the required target is missing, so only the usage comes back.
        serverPrints("[to Alex] [MC-Sync] Usage: /thanks <target> [public]");
        server.console("as Alex thanks Bea true");
        serverPrints("[to Alex] [MC-Sync] Command sent.");
        relayPrints("\"interactionType\":\"flow_command\",\"message\":\"Bea true\",\"meta\":{\"uuid\":");
        relayPrints("\"command\":\"thanks\",\"args\":\"Bea true\"}");
        // The trailing space asks for completions of the first argument, a player type, answered
        // with the online players; "Bea f" then completes the bool to false.
        server.console("tab Alex thanks ");
        serverPrints("[tab Alex] Alex, Bea");
        server.console("tab Alex thanks Bea f");
        serverPrints("[tab Alex] false");

        // The Command object is kept before its removal so it can be run directly below, which
        // answers that the command no longer exists.
        Command ping = server.getCommandMap().getCommand("ping");
        relay.command("flowcmds [" + THANKS.replace("REQUIRED", "true") + "]");
        serverPrints("Flow commands from Discord: /thanks.");
        awaitCommand("ping", false);
        server.console("as Alex ping");
        serverPrints("[to Alex] Unknown command");
        ping.execute(server.getPlayerExact("Alex"), "ping", new String[0]);
        serverPrints("[to Alex] [MC-Sync] This command no longer exists.");
        server.console("as Alex thanks Bea");
        serverPrints("[to Alex] [MC-Sync] Usage: /thanks <target> <public>");

        server.stop();
        assertNull("removed on disable", server.getCommandMap().getCommand("thanks"));
        config("flowCommands.enabled: false");
        // The current fetch count lets the loop below wait for the new start's fetch, up to 200
        // times 100 ms.
        int fetches = count(relay.printed(), "GET /v1/flow-commands/detail -> 1");
        start();
        server.console("join Alex");
        for (int i = 0; i < 200 && count(relay.printed(), "GET /v1/flow-commands/detail -> 1") == fetches; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500); // the main thread would have registered them by now
        server.console("as Alex thanks Bea true");
        serverPrints("Unknown command");
        // The one flow_command interaction is the earlier "thanks Bea true"; the run with the
        // feature off adds none.
        assertEquals(1, count(relay.printed(), "\"interactionType\":\"flow_command\""));
    }

    /**
     * Polls the command map up to 100 times 50 ms and returns silently on timeout, leaving the
     * failure to the assertions that follow.
     */
    private void awaitCommand(String name, boolean registered) throws InterruptedException {
        for (int i = 0; i < 100 && (server.getCommandMap().getCommand(name) != null) != registered; i++) {
            Thread.sleep(50);
        }
    }
}
