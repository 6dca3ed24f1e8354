/*
 * Runs flow programs sent by the relay on the server and checks what they do and report. Helpers
 * build the relay's "flows" command from program JSON and start the server in flows and dev mode,
 * waiting until the package is loaded. The tests cover a chat-triggered program with a message, a
 * command and a variable upload including a conflict with the relay, a flow command binding its
 * arguments together with a server_start program, and disabling after repeated failures plus mode
 * off.
 */
package eu.mc.sync;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** Flow programs run on the server (the minute clock's rule is in logic/services/flow/FlowScheduleTest). */
public class FlowsTest extends StandInTest {

    /** The relay's console line for a package of the given programs; single quotes stand for double ones. */
    static String flows(String... programs) {
        // Replacing every single quote keeps the nested JSON readable in the test source; the text
        // itself must hold no real single quote.
        return ("flows {'version':1,'programs':[" + String.join(",", programs) + "]}").replace('\'', '"');
    }

    /** A program whose uuid is its name. */
    static String program(String uuid, String trigger, String blocks) {
        // Every program starts its variables at epoch 1 with greetings "0", which the upload
        // checks in the first test count from.
        return "{'uuid':'" + uuid + "','trigger':" + trigger
                + ",'variables':{'epoch':1,'vars':{'greetings':'0'}},'blocks':" + blocks + "}";
    }

    /** Starts the server in dev mode (its debug lines show when the package has been taken) and waits for it. */
    static void startWith(StandInTest test, int programs, String... settings) throws Exception {
        // The caller's settings come first, and the two appended ones switch flows on and enable
        // the debug line waited for below.
        String[] all = Arrays.copyOf(settings, settings.length + 2);
        all[settings.length] = "flows.mode: \"on\"";
        all[settings.length + 1] = "dev.mode: true";
        test.config(all);
        test.start();
        test.serverPrints("Loaded flows: " + programs);
    }

    @Test
    public void chatFlowGreetsRunsSayReportsItsRunAndUploadsItsVariables() throws Exception {
        // The trigger matches "well HELLO there", so contains ignores case; the three blocks
        // greet, run a say command and add 1 to greetings.
        relay.command(flows(program("greeter", "{'event':'message','contains':'hello'}", "[{'type':'message','text':'Welcome, {player}!'},"
                + "{'type':'command','command':'say {player} said hello'},{'type':'set','name':'greetings','add':1}]")));
        // Allowing "say" lets the command block run; the last test shows a command outside such a
        // list being refused.
        startWith(this, 1, "commands.mode: \"allow\"", "commands.allow: \"say\"");
        server.console("join Alex");
        server.console("chat Alex well HELLO there");
        serverPrints("[to Alex] Welcome, Alex!");
        serverPrints("[to Alex] [Server] Alex said hello");
        relayPrints("\"interactionType\":\"flow_run\",\"message\":\"ok\",\"meta\":{\"flow\":\"greeter\",\"state\":\"ok\",\"steps\":\"3\"");
        // greetings goes from "0" to "1" and is uploaded under epoch 1, which the relay accepts.
        relayPrints("variables of greeter: {\"epoch\":1,\"vars\":{\"greetings\":\"1\"}} -> 200");

        // The relay sets greetings to 10 under a new epoch, so the next upload (1 + 1 = 2 at epoch
        // 1) gets 409, the plugin takes the relay's set at epoch 2, and the following chat uploads
        // 10 + 1 = 11.
        relay.command("reset greeter greetings=10");
        server.console("chat Alex hello again");
        relayPrints("{\"epoch\":1,\"vars\":{\"greetings\":\"2\"}} -> 409");
        serverPrints("took its set (epoch 2)");
        server.console("chat Alex hello once more");
        relayPrints("{\"epoch\":2,\"vars\":{\"greetings\":\"11\"}} -> 200");
    }

    @Test
    public void flowCommandBindsItsArgumentsAndServerStartWaitsForThePackage() throws Exception {
        // target is required and reason optional, which the trigger below binds by name.
        relay.command("flowcmds [{\"name\":\"thanks\",\"args\":[{\"name\":\"target\",\"required\":true},{\"name\":\"reason\"}]}]");
        relay.command(flows(program("thanks", "{'event':'flow_command','command':'thanks','args':['target','reason']}",
                        "[{'type':'message','text':'{player} thanks {arg.target}: {arg.reason}'}]"),
                program("starter", "{'event':'server_start'}", "[{'type':'log','text':'up'}]")));
        startWith(this, 2);
        serverPrints("Flow commands from Discord: /thanks.");
        Thread.sleep(200); // logged when handed to the main thread, which registers them a tick later
        server.console("join Alex");
        // Everything after the target goes to the last argument as written, double space included,
        // as the expected line shows.
        server.console("as Alex thanks Steve for  the help");
        serverPrints("[to Alex] Alex thanks Steve: for  the help");
        // The server_start program still runs and reports, though it can only run once the package
        // has arrived.
        relayPrints("\"flow\":\"starter\",\"state\":\"ok\",\"steps\":\"1\"");
        relayPrints("\"log\":\"up\"");
    }

    @Test
    public void fiveFailuresDisableAFlowAndModeOffRunsNothing() throws Exception {
        // No command settings are given here, so "op Alex" is refused on every run with
        // command_refused.
        relay.command(flows(program("opper", "{'event':'message','contains':'boom'}", "[{'type':'command','command':'op Alex'}]")));
        startWith(this, 1);
        server.console("join Alex");
        for (int run = 1; run <= 5; run++) {
            server.console("chat Alex boom");
        }
        serverPrints("Flow 'opper' disabled after 5 consecutive failures: command_refused");
        // A sixth chat after the disable adds no error; the count below stays at five.
        server.console("chat Alex boom");
        // After restarting with flows off, "boom" triggers nothing, and only the first start
        // fetched programs.
        config("flows.mode: \"off\"");
        restart();
        server.console("join Alex");
        server.console("chat Alex boom");
        server.stop();
        server = null;
        assertEquals(5, count(relay.printed(), "\"error\":\"command_refused\""));
        assertEquals("off fetches no programs", 1, count(relay.printed(), "GET /v1/flow-programs"));
    }
}
