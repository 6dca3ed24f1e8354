/*
 * Checks that player and server events reach the relay with player context and survive the relay
 * being away. The first test sends several event types and inspects the relay's printed lines for
 * each. The second makes the relay unreachable, then stops it across a server restart, reads the
 * batch id the plugin wrote into its on-disk journal, and expects the same batch to arrive exactly
 * once under that id.
 */
package eu.mc.sync;

import org.junit.Test;
import standin.relay.RelayStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Game events reach the relay; while it is away they wait on disk and go out once. */
public class GameEventsTest extends StandInTest {

    /**
     * Captures the id of a batch record in the journal text.
     */
    private static final Pattern BATCH_ID = Pattern.compile("\"op\":\"batch\",\"id\":\"([^\"]+)\"");

    @Test
    public void playerEventsReachTheRelayWithThePlayerContext() throws Exception {
        config();
        start();
        server.console("join Alex");
        server.console("chat Alex hello there");
        server.console("die Alex Alex fell from a high place");
        // A recipe advancement; the last check expects nothing with "recipes" to reach the relay.
        server.console("advance Alex minecraft:recipes/misc/stick");
        server.console("advance Alex minecraft:story/mine_stone");
        server.console("as Alex mcsync link ABC123");
        server.console("quit Alex");
        // leave is the last event sent, so waiting for it puts the checks after all earlier events
        // have arrived.
        relayPrints("\"interactionType\":\"leave\"");
        String context = "\"displayName\":\"Alex\",\"world\":\"world\",\"dimension\":\"normal\"";
        for (String type : new String[] {"join", "message", "death", "advancement", "leave"}) {
            assertEquals(type, 1, count(relay.printed(), "\"interactionType\":\"" + type + "\""));
            assertTrue(type, interaction(type).contains(context) && interaction(type).contains("\"gamemode\":"));
        }
        assertTrue(interaction("message").contains("\"message\":\"hello there\""));
        // The relay's line holds the advancement as "story.mine_stone", not the id as typed.
        assertTrue(interaction("advancement").contains("story.mine_stone"));
        assertTrue(interaction("link_request").contains("\"message\":\"ABC123\",\"meta\":{\"uuid\":"));
        assertEquals(0, count(relay.printed(), "recipes"));
    }

    @Test
    public void eventsWaitOnDiskWhileTheRelayIsAwayAndGoOutOnce() throws Exception {
        config();
        start();
        relayPrints("\"interactionType\":\"server_start\"");
        // Events that cannot be sent wait in this journal, which the test reads for batch ids.
        File journal = new File(serverDir, "plugins/MC-Sync/queue/journal.jsonl");

        server.console("join Alex");
        relayPrints("\"interactionType\":\"join\"");
        Thread.sleep(1000); // the plugin has the relay's answer before the relay goes away

        // Away for a while, back without a restart.
        relay.command("down 8");
        server.console("chat Alex sent while down");
        // The batch id is taken from the journal before the failure is reported, so the delivery
        // below can be matched to it.
        String id = batchIdIn(journal, "sent while down");
        serverPrints("sending interactions to Discord failed");
        server.console("mcsync status");
        serverPrints("API unreachable since");
        serverPrints("Queue: 1 waiting (on disk");
        relayPrints("reachable again");
        // The same batch id arrives once the relay is back, without a server restart.
        relayPrints("batch " + id + ": 1 interaction(s)");
        serverPrints("sending interactions to Discord works again");
        assertEquals(1, count(relay.printed(), "sent while down"));

        // Away across a server restart: the batch goes out after it under its first id.
        relay.stop();
        server.console("chat Alex sent before the restart");
        id = batchIdIn(journal, "sent before the restart");
        server.stop();
        // After the server stops, the unsent chat is still in the journal on disk.
        assertTrue(read(journal).contains("sent before the restart"));
        relay = RelayStandIn.start(TOKEN);
        start();
        // The new server start sends the old batch under its first id, followed by the server_stop
        // from the previous shutdown.
        relayPrints("batch " + id + ": 1 interaction(s)");
        relayPrints("\"interactionType\":\"server_stop\"");
        relayPrints("sent before the restart");
        assertEquals(1, count(relay.printed(), "sent before the restart"));
        // No "already stored" line means the relay never got the batch twice.
        assertEquals(0, count(relay.printed(), "already stored"));
    }

    /** The relay's printed line for the first interaction of that type. */
    private String interaction(String type) {
        // Returns an empty string when no line matches, so the callers' contains checks fail
        // rather than throw.
        for (String line : relay.printed()) {
            if (line.contains("\"interactionType\":\"" + type + "\"")) {
                return line;
            }
        }
        return "";
    }

    /** The id of the batch the plugin put the event with that text in, once its journal says so. */
    private static String batchIdIn(File journal, String text) throws Exception {
        // Polls the journal every 200 ms until WAIT_MILLIS has passed, taking the first batch id
        // at or after the first occurrence of the text.
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        String found = null;
        while (found == null && System.currentTimeMillis() < end) {
            String lines = read(journal);
            // Before the text appears indexOf gives -1 and the whole journal is searched, but the
            // contains check on the next line discards such a match.
            Matcher matcher = BATCH_ID.matcher(lines.substring(Math.max(0, lines.indexOf(text))));
            found = lines.contains(text) && matcher.find() ? matcher.group(1) : null;
            Thread.sleep(200);
        }
        assertTrue("a batch waits in " + journal, found != null);
        return found;
    }

    private static String read(File file) throws Exception {
        // The journal is read as UTF-8 in one go on every poll.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
