package eu.mc.sync.rest.service;

import java.net.HttpURLConnection;

/**
 * What the relay API has said it understands, learnt from the headers of its answers.
 *
 * <p>Every answer carries the current offer ({@code X-MCSync-Accepts-Gzip: 1},
 * {@code X-MCSync-Long-Poll: 1}), so an API that stops offering something is followed at once.
 * A feature the API offered but then failed at ({@link #disableCompressedRequests()},
 * {@link #disableLongPoll()}) stays off until the plugin is started again: the same answers
 * would otherwise switch it back on, and every other request would fail the same way.</p>
 *
 * <p>State is static because every service of one plugin talks to the same API.</p>
 */
public final class ApiCapabilities {

    static final String ACCEPTS_GZIP = "X-MCSync-Accepts-Gzip";
    static final String LONG_POLL = "X-MCSync-Long-Poll";

    /** Read timeout of the event stream while no heartbeat interval is known yet. */
    static final int STREAM_READ_TIMEOUT_UNKNOWN_MS = 5 * 60 * 1000;

    /** A stream is given up after this many heartbeats stayed away. */
    static final int MISSED_HEARTBEATS = 3;

    /** Lower bound of the stream read timeout, so a very short heartbeat does not drop a slow link. */
    static final int STREAM_READ_TIMEOUT_MIN_MS = 20 * 1000;

    /**
     * The offers follow every answer, while the refused flags are only ever set to true, so a
     * refusal outlasts any later offer.
     */
    private static volatile boolean gzipOffered;
    private static volatile boolean gzipRefused;
    private static volatile boolean longPollOffered;
    private static volatile boolean longPollIgnored;
    /** Heartbeat interval the stream announced in its hello, 0 while unknown. */
    private static volatile int heartbeatSeconds;

    private ApiCapabilities() {
    }

    /** Takes the offer from the headers of an answer of the API. */
    public static void observe(HttpURLConnection connection) {
        // Both offers are overwritten on every answer; a missing header withdraws the offer.
        gzipOffered = isSet(connection.getHeaderField(ACCEPTS_GZIP));
        longPollOffered = isSet(connection.getHeaderField(LONG_POLL));
    }

    /** Whether request bodies may be sent gzip-compressed. */
    public static boolean allowsCompressedRequests() {
        return gzipOffered && !gzipRefused;
    }

    /** The API rejected a compressed body: send plain bodies from now on. */
    public static void disableCompressedRequests() {
        gzipRefused = true;
    }

    /** Whether message fetches may ask the API to hold the request. */
    public static boolean allowsLongPoll() {
        return longPollOffered && !longPollIgnored;
    }

    /** The API answered a long poll at once with nothing: poll at the regular interval from now on. */
    public static void disableLongPoll() {
        longPollIgnored = true;
    }

    /** Records the heartbeat interval the event stream announced; 0 or less forgets it. */
    public static void observeHeartbeat(int seconds) {
        // A negative interval is stored as 0, which means unknown.
        heartbeatSeconds = Math.max(0, seconds);
    }

    /**
     * Read timeout for the next event stream connection: long enough for {@link #MISSED_HEARTBEATS}
     * heartbeats, so only a stream that has really gone silent is dropped and reconnected. A read
     * blocked forever on a dead socket would leave the plugin neither streaming nor polling.
     */
    static int streamReadTimeoutMillis() {
        // Read once, so the check and the calculation use the same value even if observeHeartbeat
        // runs meanwhile.
        int heartbeat = heartbeatSeconds;
        if (heartbeat <= 0) {
            return STREAM_READ_TIMEOUT_UNKNOWN_MS;
        }
        // Multiplied as long so a very large interval cannot overflow int. 15s gives 45000 ms, 5s
        // gives 15000, which is raised to 20000, and 200s gives 600000, which is capped at 300000.
        long millis = heartbeat * 1000L * MISSED_HEARTBEATS;
        // After clamping the value is at most 300000, so the cast cannot overflow.
        return (int) Math.max(STREAM_READ_TIMEOUT_MIN_MS, Math.min(STREAM_READ_TIMEOUT_UNKNOWN_MS, millis));
    }

    private static boolean isSet(String header) {
        if (header == null) {
            return false;
        }
        String value = header.trim();
        // Only "1" or "true" in any case counts, with surrounding blanks ignored; any other value
        // is no offer.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
