/*
 * Drives a server and a relay through console commands and checks results by waiting for lines
 * they print. The first test sends plain, rich and repeated Discord messages to two players, one
 * of whom has muted them. The second runs without a token, then with a token the relay refuses and
 * later accepts again, checking that chat held back meanwhile goes out and chat from the tokenless
 * run never does.
 */
package eu.mc.sync;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Discord messages in game, and a missing or rejected token. */
public class DiscordMessagesTest extends StandInTest {

    /** The rejected token is tried again after 30-90 s (ApiErrorState's first probe), polls every 5 s. */
    private static final long PROBE_MILLIS = 100_000L;
    /** A batch held back meanwhile waits out its retry delay (at most 30 s, jittered up to 45 s). */
    private static final long RETRY_MILLIS = 50_000L;

    @Test
    public void discordMessagesReachEveryPlayerWhoDidNotMuteThemOnce() throws Exception {
        // Without config() the plugin starts with no token, as the first half of the second test
        // relies on.
        config();
        start();
        server.console("join Alex");
        server.console("join Steve");
        // Steve mutes Discord messages for himself; the last assertion expects no message of any
        // kind to reach him.
        server.console("as Steve mcsync toggle");
        relay.command("msg hello from discord");
        serverPrints("[to Alex] hello from discord");
        // A rich message with a plain fallback after the pipe: Alex gets the formatted text, and
        // the check below proves the fallback "plain shiny" is never shown.
        relay.command("rich {\"text\":\"shiny text\",\"color\":\"gold\"} | plain shiny");
        serverPrints("[to Alex] shiny text");
        // This rich text carries a run_command click event, and here Alex gets the plain fallback
        // instead; the checks below expect "click me" never to appear.
        relay.command("rich {\"text\":\"click me\",\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/op Alex\"}}"
                + " | plain click");
        serverPrints("[to Alex] plain click");
        // The relay repeats a delivery; the count below expects "plain click" once, so the repeat
        // must not show again.
        relay.command("again");
        relay.command("msg last one");
        // Waiting for a later message puts the counts after the repeat has been handled.
        serverPrints("[to Alex] last one");
        assertEquals(1, count(server.printed(), "[to Alex] plain click"));
        assertEquals(0, count(server.printed(), "[to Alex] click me"));
        assertEquals(0, count(server.printed(), "[to Alex] plain shiny"));
        assertEquals(0, count(server.printed(), "[to Steve] hello") + count(server.printed(), "[to Steve] shiny")
                + count(server.printed(), "[to Steve] plain") + count(server.printed(), "[to Steve] last"));
    }

    @Test
    public void nothingGoesOutWithoutATokenAndARejectedTokenPausesTheSync() throws Exception {
        start();
        server.console("join Alex");
        server.console("chat Alex nobody hears this");
        server.console("mcsync status");
        serverPrints("No API token configured.");
        // Four seconds without any /v1/ request at the relay shows that nothing is sent without a
        // token.
        Thread.sleep(4000);
        assertEquals(0, count(relay.printed(), "/v1/"));
        server.stop();

        config();
        start();
        relayPrints("\"interactionType\":\"server_start\"");
        // The relay refuses the token only after server_start got through, so the refusal first
        // hits the join and chat below.
        relay.command("reject");
        server.console("join Alex");
        server.console("chat Alex said while rejected");
        relayPrints(" -> 401");
        serverPrints("API token rejected (HTTP 401). Nothing is sent");
        server.console("mcsync status");
        serverPrints("API token rejected (HTTP 401) since");
        serverPrints("Sync paused, next attempt in");
        relay.command("accept");
        relay.command("msg back again");
        assertTrue(server.awaitPrinted("[to Alex] back again", PROBE_MILLIS));
        serverPrints("sync resumed");
        // The chat made while rejected was held back and goes out once its retry delay has passed.
        assertTrue(relay.awaitPrinted("said while rejected", RETRY_MILLIS));
        assertEquals(0, count(relay.printed(), "nobody hears this"));
    }
}
