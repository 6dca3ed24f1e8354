/*
 * Maps HTTP status codes to a SessionOutcome. 200 connects, 401 waits for a token, and 404 and 501
 * mean the stream is unsupported. Other failures, such as 403, 429 and 503, are rejected.
 */
package eu.mc.sync.rest.stream;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SessionOutcomeTest {

    @Test
    public void statusDecidesBetweenReadingRetryingWaitingForTheTokenAndPolling() {
        assertEquals(SessionOutcome.CONNECTED, SessionOutcome.of(200));
        assertEquals(SessionOutcome.UNAUTHORIZED, SessionOutcome.of(401));
        assertEquals(SessionOutcome.UNSUPPORTED, SessionOutcome.of(404));
        assertEquals(SessionOutcome.UNSUPPORTED, SessionOutcome.of(501));
        assertEquals(SessionOutcome.REJECTED, SessionOutcome.of(429));
        assertEquals(SessionOutcome.REJECTED, SessionOutcome.of(503));
        assertEquals(SessionOutcome.REJECTED, SessionOutcome.of(403));
    }
}
