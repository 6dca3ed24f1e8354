package eu.mc.sync.rest.service;

import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.util.UserAgent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens the connections every call to the relay API goes through, so each one carries the
 * token, the user agent and timeouts that fit what it waits for.
 *
 * <p>The connections are only prepared, not connected: callers add their own headers and
 * body first.</p>
 */
public class HttpConnectionService {

    /** The API is either there within this time or treated as unreachable. */
    static final int CONNECT_TIMEOUT_MS = 10 * 1000;

    /** Ordinary calls are answered at once; a slower answer counts as an outage. */
    static final int READ_TIMEOUT_MS = 20 * 1000;

    /** A long poll may take up to its wait plus this margin for the answer to travel. */
    static final int LONG_POLL_MARGIN_MS = 15 * 1000;

    /** The token placeholder config.yml ships with; it is no token. */
    static final String PLACEHOLDER_TOKEN = "YOUR_API_TOKEN";

    private final PlatformAdapter platform;

    public HttpConnectionService(PlatformAdapter platform) {
        this.platform = platform;
    }

    /** A GET with the ordinary timeouts. */
    public HttpURLConnection createGetConnection(URL url) throws IOException {
        HttpURLConnection connection = open(url, "GET");
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    /** A POST of a JSON body; the caller sets the streaming mode and writes the body. */
    public HttpURLConnection createPostConnection(URL url) throws IOException {
        HttpURLConnection connection = open(url, "POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        return connection;
    }

    /**
     * A GET that asks the API to hold the answer up to {@code waitSeconds} until something arrives
     * ({@code X-MCSync-Wait}); its read timeout outlasts the wait, so a held request is not taken for
     * a dead one.
     */
    public HttpURLConnection createLongPollConnection(URL url, int waitSeconds) throws IOException {
        HttpURLConnection connection = createGetConnection(url);
        int wait = Math.max(0, waitSeconds);
        connection.setRequestProperty("X-MCSync-Wait", String.valueOf(wait));
        connection.setReadTimeout(wait * 1000 + LONG_POLL_MARGIN_MS);
        return connection;
    }

    /**
     * A GET of the event stream ({@code text/event-stream}), resuming after {@code lastEventId} when
     * one is known.
     *
     * <p>The body is read line by line as it arrives, so it is asked for uncompressed. The read
     * timeout follows the heartbeat the stream announced ({@link ApiCapabilities}): the stream is
     * silent between events, and only a stream that missed several heartbeats is given up.</p>
     */
    public HttpURLConnection createStreamConnection(URL url, String lastEventId) throws IOException {
        HttpURLConnection connection = open(url, "GET");
        connection.setRequestProperty("Accept", "text/event-stream");
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Cache-Control", "no-cache");
        if (lastEventId != null && !lastEventId.trim().isEmpty()) {
            connection.setRequestProperty("Last-Event-ID", lastEventId.trim());
        }
        connection.setReadTimeout(ApiCapabilities.streamReadTimeoutMillis());
        return connection;
    }

    /**
     * Opens a connection with what every request carries.
     *
     * @throws IOException when no token is configured: a request without one could only be refused,
     *                     and nothing is to leave the server before the operator set it up
     */
    private HttpURLConnection open(URL url, String method) throws IOException {
        String token = token();
        if (token == null) {
            throw new IOException("no API token configured. Set api.token in the config");
        }
        URLConnection opened = url.openConnection();
        if (!(opened instanceof HttpURLConnection)) {
            throw new IOException("not an HTTP URL: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) opened;
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        // A redirect would carry the bearer token to wherever it points; the API never redirects.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("User-Agent", UserAgent.value());
        connection.setRequestProperty("Accept-Encoding", "gzip");
        return connection;
    }

    /** The configured token, or null when there is none (unset, blank or the shipped placeholder). */
    private String token() {
        String configured = platform.getApiToken();
        if (configured == null) {
            return null;
        }
        String token = configured.trim();
        if (token.isEmpty() || PLACEHOLDER_TOKEN.equals(token)) {
            return null;
        }
        // A line break would end the header early and let the rest pose as further headers.
        if (token.indexOf('\r') >= 0 || token.indexOf('\n') >= 0) {
            return null;
        }
        return token;
    }
}
