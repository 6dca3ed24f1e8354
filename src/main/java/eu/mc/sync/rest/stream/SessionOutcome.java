package eu.mc.sync.rest.stream;

/**
 * How the relay answered the request that opens an event stream.
 *
 * <p>The outcome decides what the stream loop does next: read (CONNECTED), wait and try again
 * (REJECTED), wait for the token to be accepted again (UNAUTHORIZED) or leave the messages to polling
 * (UNSUPPORTED).
 */
public enum SessionOutcome {

    /** 2xx: the stream is open and must be read. */
    CONNECTED,

    /** The relay offers the stream but refused it this time (busy, rate limited, failing): retry later. */
    REJECTED,

    /** 401: the token was refused; retrying before it is accepted again only repeats the refusal. */
    UNAUTHORIZED,

    /** The relay does not offer the stream at all, so polling carries the messages. */
    UNSUPPORTED;

    /**
     * Classifies an HTTP status of the stream request. 404, 405, 410 and 501 all say the endpoint is
     * not there (an older relay, or one with streaming switched off); every other failure is a refusal
     * that may clear up.
     */
    public static SessionOutcome of(int status) {
        // Any 2xx opens the stream, not only 200.
        if (status >= 200 && status < 300) {
            return CONNECTED;
        }
        // 401 is picked out before the catch-all; 403 is not, so it falls through to REJECTED.
        if (status == 401) {
            return UNAUTHORIZED;
        }
        if (status == 404 || status == 405 || status == 410 || status == 501) {
            return UNSUPPORTED;
        }
        // Everything else, including 403, 429, 3xx and the other 5xx, counts as a refusal and is
        // retried later.
        return REJECTED;
    }
}
