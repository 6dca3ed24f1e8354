/*
 * Runs one scenario against a running server and relay. Console lines reach the relay only while a
 * live-console window opened by a relay command is open. Console warnings are forwarded as console
 * interactions, up to 20 lines a minute. With console.live off, no log appender is installed and
 * the capability report marks the feature off. Private fields are read by reflection to reach the
 * capability reporter and call its report method directly.
 */
package eu.mc.sync;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The live console while the watch window is open, and console warnings. */
public class LiveConsoleTest extends StandInTest {

    @Test
    public void consoleReachesTheRelayOnlyWhileTheWindowIsOpenAndWarningsAreForwarded() throws Exception {
        config();
        start();
        server.console("say before the window");
        Thread.sleep(2500); // more than one upload cycle
        assertEquals("no upload before the window", 0, count(relay.printed(), "console: "));

        // The deadline is taken before the 8-second window is requested, so the wait below ends
        // about a second after the window can have closed.
        long closed = System.currentTimeMillis() + 9000;
        relay.command("cmd Admin console 8");
        relayPrints("Live console open for 8 seconds.");
        server.console("say first line");
        relayPrints("console | [");
        relayPrints("[Server] first line");
        // This is the batch count after the first line; the second line, sent after a pause, must
        // raise it.
        int batches = count(relay.printed(), "console: ");
        Thread.sleep(2100);
        server.console("say second line");
        relayPrints("[Server] second line");
        assertTrue("a later batch", count(relay.printed(), "console: ") > batches);
        // Sleeping to the deadline puts every later console line outside the window.
        Thread.sleep(closed - System.currentTimeMillis());
        // This is the upload count at the close; nothing sent afterwards may raise it.
        int uploads = count(relay.printed(), "console: ");
        server.console("say after the window");
        // Console warnings; their lines, too, come after the window.
        server.console("warn disk nearly full");
        relayPrints("\"interactionType\":\"console\",\"message\":\"disk nearly full\"");
        // The plugin logs its own SEVERE line for this text-less message; that line must not be
        // forwarded, as checked below.
        relay.command("raw message {\"id\":1}"); // the plugin logs its own SEVERE line
        serverPrints("message without readable text");
        // The limit is 20 lines in a minute and the disk warning takes the first. That leaves room
        // for flood 1 to 19, so 19 flood messages and one over-limit notice are expected.
        for (int i = 1; i <= 22; i++) {
            server.console("severe flood " + i);
        }
        relayPrints("More than 20 log lines in one minute");
        Thread.sleep(3500); // one more batch and upload cycle
        assertEquals("20 in the minute, the first being the disk line", 19, count(relay.printed(), "\"message\":\"flood "));
        assertEquals(1, count(relay.printed(), "More than 20 log lines"));
        assertEquals(0, count(relay.printed(), "without readable text\""));
        assertEquals("no upload after the window", uploads, count(relay.printed(), "console: "));

        config("console.live: false");
        restart();
        // The named appender must be absent from the root log4j logger after a restart with the
        // option off.
        assertFalse("no tap", ((Logger) LogManager.getRootLogger()).getAppenders().containsKey("mc-sync-live-console"));
        relay.command("cmd Admin console 30");
        relayPrints("The live console is not available");
        // The server_hello the capability reporter sends 90 s after start, sent now.
        Object reporter = field(field(field(server, "plugin"), "mcSyncCommon"), "capabilityReporter");
        Method report = reporter.getClass().getDeclaredMethod("report", long.class);
        report.setAccessible(true);
        // Passing the current time makes the reporter send the hello now instead of 90 seconds
        // after start.
        report.invoke(reporter, System.currentTimeMillis());
        relayPrints("\"f.live_console\":\"no:off\"");
    }

    /**
     * Reads a field declared on the owner's exact runtime class, not an inherited one, bypassing
     * access checks; it throws if there is no such field.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
