package eu.mc.sync.rest.service;

import java.net.HttpURLConnection;

/**
 * Reads the API's hint when to poll for messages next ({@code X-MCSync-Poll-After}, whole seconds).
 *
 * <p>The hint is clamped: a zero or negative value would turn the poll loop into a busy loop,
 * and a very long one would leave Discord messages waiting for minutes.</p>
 */
public final class PollInterval {

    static final String HEADER = "X-MCSync-Poll-After";

    /** Shortest interval accepted from the API. */
    static final int MIN_SECONDS = 1;

    /** Longest interval accepted from the API; the same cap as the pause after failures. */
    static final int MAX_SECONDS = 60;

    private PollInterval() {
    }

    /**
     * @return the hinted interval within {@link #MIN_SECONDS}..{@link #MAX_SECONDS}, or
     * {@link MessageService#DEFAULT_POLL_SECONDS} when the header is absent or unreadable
     */
    public static int fromResponse(HttpURLConnection connection) {
        return parse(connection.getHeaderField(HEADER));
    }

    static int parse(String header) {
        if (header == null || header.trim().isEmpty()) {
            return MessageService.DEFAULT_POLL_SECONDS;
        }
        long seconds;
        try {
            seconds = Long.parseLong(header.trim());
        } catch (NumberFormatException garbage) {
            return MessageService.DEFAULT_POLL_SECONDS;
        }
        return (int) Math.max(MIN_SECONDS, Math.min(MAX_SECONDS, seconds));
    }
}
