/*
 * Tests ApiOutage, which turns a run of failed and successful API calls into a few log lines. It
 * logs one severe line when a kind of failure starts, another when the kind changes, and one info
 * line on recovery. The test also checks the bounds PollInterval puts on a poll hint.
 */
package eu.mc.sync.rest.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.mc.sync.platform.PlatformAdapter;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ApiOutageTest {

    /** Collects what would reach the server log outside dev mode. */
    private static final class Log implements PlatformAdapter {
        /**
         * Each line is prefixed with its level, so the assertions can tell severe lines from info
         * lines.
         */
        final List<String> lines = new ArrayList<String>();

        @Override
        public String getApiToken() {
            return "token";
        }

        @Override
        public void logInfo(String message) {
            lines.add("INFO " + message);
        }

        @Override
        public void logSevere(String message) {
            lines.add("SEVERE " + message);
        }

        @Override
        public void broadcast(String message) {
        }

        @Override
        public boolean getDevMode() {
            return false;
        }
    }

    @Test
    public void anOutageIsLoggedOncePerKindAndItsEndOnce() {
        Log log = new Log();
        ApiOutage outage = new ApiOutage(log, "fetching messages from Discord");

        // A recovery with no outage under way logs nothing.
        outage.recovered();
        outage.failed(new ConnectException("Connection refused"));
        // Repeating the same kind of failure adds no line.
        outage.failed(new ConnectException("Connection refused"));
        // A new kind, here an HTTP status, logs a second severe line that names the current
        // failure.
        outage.failed("HTTP 503", "API returned HTTP 503");
        outage.failed("HTTP 503", "API returned HTTP 503");
        outage.recovered();
        // Only the first recovery logs; the second finds no outage.
        outage.recovered();

        assertEquals(3, log.lines.size());
        assertTrue(log.lines.get(0), log.lines.get(0).startsWith(
                "SEVERE MC-Sync: fetching messages from Discord failed: API unreachable (Connection refused)"));
        assertTrue(log.lines.get(1), log.lines.get(1).contains("now: API returned HTTP 503"));
        assertTrue(log.lines.get(2), log.lines.get(2).startsWith("INFO MC-Sync: fetching messages from Discord works again after "));
    }

    @Test
    public void pollHintsAreBounded() {
        // A hint that is not a number falls back to the default poll seconds. 0 is raised to 1,
        // and a day's worth of seconds is capped at 60.
        assertEquals(MessageService.DEFAULT_POLL_SECONDS, PollInterval.parse("soon"));
        assertEquals(1, PollInterval.parse("0"));
        assertEquals(60, PollInterval.parse("86400"));
    }
}
