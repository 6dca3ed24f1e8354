/*
 * Tests commands sent from Discord through the relay. Each command is checked under each
 * commands.mode, switched by rewriting the config and reloading from the console. The first test
 * checks that a command listed as pending on the first poll and replayed on the stream runs only
 * once. The second builds 114 allowed commands, waits for the two-page catalogue upload, and then
 * runs every internal query under off. Results are found by polling the relay's printed lines.
 */
package eu.mc.sync;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Commands from Discord under commands.mode, the internal queries and the catalogue upload. */
public class RemoteCommandsTest extends StandInTest {

    @Test
    public void commandsRunOnceUnderTheModeInForceAfterReload() throws Exception {
        // Queued before the server starts, so the first poll finds it pending.
        relay.command("cmd Admin whitelist add Steve");
        String queued = relay.printed().get(relay.printed().size() - 1);
        // The item is the JSON from the first brace of the relay's last printed line.
        String item = queued.substring(queued.indexOf('{'));
        // Splitting on quotes gives the first string value at index 3: {"id":"abc",…} splits into
        // "{", "id", ":", "abc".
        String id = item.split("\"")[3];
        config();
        start();
        // Listed as pending on the first poll, run; then the same id arrives on the stream as well.
        relayPrints("GET /v1/commands -> 1 pending");
        assertTrue(result("whitelist add Steve").contains("\"status\":\"ok\""));
        relayPrints("stream opened");
        // The same item replayed on the stream must not produce a second result, as counted below.
        relay.command("raw command " + item);
        relay.command("cmd Admin whitelist add Alex");
        assertTrue(result("whitelist add Alex").contains("\"status\":\"ok\""));
        relayPrints("  | Added Alex to the whitelist");
        assertEquals(1, count(relay.printed(), "commands result " + id));
        assertEquals(1, count(server.printed(), "Command from Discord by Admin: whitelist add Steve"));
        assertTrue(whitelist().contains("\"Alex\"") && whitelist().contains("\"Steve\""));

        // op is not permitted under whitelist mode, so it is refused and never logged as run.
        relay.command("cmd Admin op Alex");
        assertTrue(result("op Alex").contains("\"status\":\"forbidden\""));
        relayPrints("  | Command 'op' is not allowed (commands.mode: whitelist).");
        assertEquals(0, count(server.printed(), "Command from Discord by Admin: op Alex"));

        modeAfterReload("commands.mode: \"off\"");
        relay.command("cmd Admin whitelist remove Alex");
        assertTrue(result("whitelist remove Alex").contains("\"status\":\"forbidden\""));
        // Under off, the remove is refused and Alex stays on the whitelist.
        assertTrue(whitelist().contains("\"Alex\""));

        modeAfterReload("commands.mode: \"allow\"", "commands.allow: \"say *\"");
        relay.command("cmd Admin say hello from discord");
        assertTrue(result("say hello from discord").contains("\"status\":\"ok\""));
        serverPrints("[Server] hello from discord");
        // tellraw does not match the only allow pattern "say *".
        relay.command("cmd Admin tellraw @a {\"text\":\"tell\"}");
        assertTrue(result("tellraw @a {\"text\":\"tell\"}").contains("\"status\":\"forbidden\""));

        modeAfterReload("commands.mode: \"all\"");
        relay.command("cmd Admin tellraw @a {\"text\":\"told\"}");
        assertTrue(result("tellraw @a {\"text\":\"told\"}").contains("\"status\":\"ok\""));
    }

    @Test
    public void queriesAreAnsweredUnderOffAndTheCatalogueIsUploadedPageByPage() throws Exception {
        StringBuilder commands = new StringBuilder("[");
        StringBuilder allowed = new StringBuilder("commands.allow: [\"say *\"");
        // Builds fc1 to fc110 as flow commands and lists each one in commands.allow after "say *".
        for (int number = 1; number <= 110; number++) {
            commands.append(number > 1 ? "," : "").append("{\"name\":\"fc").append(number).append("\",\"args\":[]}");
            allowed.append(", fc").append(number);
        }
        relay.command("flowcmds " + commands.append(']'));
        config("commands.mode: \"allow\"", allowed.append(']').toString());
        // Writes a short file starting with the PNG signature bytes, so the servericon query has
        // an icon to encode.
        Files.write(new File(serverDir, "server-icon.png").toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1});
        start();
        server.console("join Alex");
        server.console("whitelist add Steve");

        // whitelist add/remove/list + say + 110 flow commands: two pages; tellraw and mcsync are withheld.
        assertTrue(relay.awaitPrinted("catalogue page {\"page\":2,\"pages\":2,\"total\":114,", 45_000L));
        relayPrints("catalogue page {\"page\":1,\"pages\":2,\"total\":114,");
        relayPrints("  catalogue | say <message>");
        // Commands not permitted must not appear in either catalogue page.
        assertEquals(0, count(relay.printed(), "  catalogue | tellraw") + count(relay.printed(), "  catalogue | mcsync"));
        relay.command("cmd Admin catalogue whitelist");
        relay.command("cmd Admin continuations whitelist add A");
        relayPrints("  | whitelist add <player>");
        relayPrints("  | whitelist add Alex");

        modeAfterReload("commands.mode: \"off\"");
        // Every internal query must answer "ok" even under off.
        String[] queries = {"players", "whitelisted", "playerstats", "serverstatus", "servericon", "catalogue",
            "continuations whitelist a", "console 60"};
        for (String query : queries) {
            relay.command("cmd Admin " + query);
            assertTrue(query, result(query).contains("\"status\":\"ok\""));
        }
        for (String answer : new String[] {"1 player online: Alex", "1 whitelisted player: Steve",
            "Top players by play time:", "MOTD: ", "data:image/png;base64,", "Live console open for 60 seconds."}) {
            relayPrints("  | " + answer);
        }
    }

    /**
     * Takes effect only after the console's reload; there is no wait for the reload to finish.
     */
    private void modeAfterReload(String... settings) throws Exception {
        config(settings);
        server.console("mcsync reload");
    }

    private String whitelist() throws Exception {
        return new String(Files.readAllBytes(new File(serverDir, "whitelist.json").toPath()), StandardCharsets.UTF_8);
    }

    /** The relay's line reporting the result of that command line. */
    private String result(String command) throws InterruptedException {
        // Polls every 100 ms for up to WAIT_MILLIS. Quotes in the command are escaped to match the
        // JSON, so tellraw @a {"text":"tell"} is searched as tellraw @a {\"text\":\"tell\"}.
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (System.currentTimeMillis() < end) {
            for (String line : relay.printed()) {
                if (line.startsWith("commands result") && line.contains("\"command\":\"" + command.replace("\"", "\\\"") + "\"")) {
                    // The first matching line must not report the command as not pending.
                    assertFalse(line, line.contains("not pending"));
                    return line;
                }
            }
            Thread.sleep(100L);
        }
        // fail throws, so the null return is never reached.
        fail("no result for " + command);
        return null;
    }
}
