package eu.mc.sync.rest.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.mc.sync.logic.model.rest.HttpRequestTO;
import eu.mc.sync.logic.model.rest.HttpResultTO;
import eu.mc.sync.logic.services.http.HttpTransport;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fetches pending HTTP requests from the bot and reports their results back:
 * {@code GET /http} to fetch, {@code POST /http/{id}} to report.
 *
 * <p>It never throws, an outage just means there is nothing to do until the API is
 * reachable again.</p>
 */
public class RemoteHttpRequestService implements HttpTransport {

    /** Pause before a second try at reporting. */
    static final long REPORT_RETRY_DELAY_MS = 500;

    private static final Type REQUEST_LIST = new TypeToken<List<HttpRequestTO>>() {}.getType();

    private final PlatformAdapter platform;

    private final Gson gson;

    private final HttpConnectionService connections;

    private final HttpResponseReader responseReader;

    private final ApiOutage outage;

    public RemoteHttpRequestService(PlatformAdapter platform, Gson gson,
                                    HttpConnectionService connections, HttpResponseReader responseReader) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
        this.outage = new ApiOutage(platform, "fetching pending HTTP requests");
    }

    /**
     * Fetches the pending HTTP requests, an empty list on any failure.
     */
    @Override
    public List<HttpRequestTO> fetchPending() {
        if (ApiErrorState.hasAuthenticationFailed()) {
            // No request is made while authentication has failed.
            return Collections.emptyList();
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URI("https://api.relay.example/v1/http").toURL();
            connection = connections.createGetConnection(url);

            platform.logDebug("Fetching pending HTTP requests from " + url);

            int responseCode = connection.getResponseCode();
            ApiCapabilities.observe(connection);

            // Checked before the success range. A 404 clears the outage but is not recorded as an
            // API success.
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                // Treated as nothing pending.
                outage.recovered();
                return Collections.emptyList();
            }
            if (responseCode < 200 || responseCode >= 300) {
                return handleFetchError(connection, responseCode);
            }

            outage.recovered();
            ApiErrorState.recordSuccess(platform);
            return parseRequests(connection);
        } catch (Exception e) {
            outage.failed(e);
            return Collections.emptyList();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reports the result of one request.
     *
     * <p>{@code false} when it is not certain that the result arrived.</p>
     */
    @Override
    public boolean report(String requestId, HttpResultTO result) {
        // A null id or result, or a failed authentication, returns false without any request.
        if (requestId == null || result == null || ApiErrorState.hasAuthenticationFailed()) {
            return false;
        }
        if (send(requestId, result)) {
            return true;
        }
        // One retry after a short pause.
        if (!sleep(REPORT_RETRY_DELAY_MS)) {
            return false;
        }
        // At most two attempts. Only the final failure is logged as severe.
        boolean delivered = send(requestId, result);
        if (!delivered) {
            platform.logSevere("Could not report the result of HTTP request " + requestId + ".");
        }
        return delivered;
    }

    /** Performs {@code POST /http/{id}}, {@code true} when nothing is left to report. */
    private boolean send(String requestId, HttpResultTO result) {
        HttpURLConnection connection = null;
        try {
            URL url = new URI("https://api.relay.example/v1/http/" + UrlIds.encode(requestId)).toURL();
            connection = connections.createPostConnection(url);

            byte[] body = gson.toJson(result).getBytes(StandardCharsets.UTF_8);
            // Must be set before getOutputStream. The exact length avoids chunked encoding.
            connection.setFixedLengthStreamingMode(body.length);

            OutputStream stream = connection.getOutputStream();
            try {
                stream.write(body);
            } finally {
                stream.close();
            }

            int responseCode = connection.getResponseCode();
            ApiCapabilities.observe(connection);

            if (responseCode >= 200 && responseCode < 300) {
                ApiErrorState.recordSuccess(platform);
                return true;
            }
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                // The bot no longer holds the request, nothing is left to report.
                platform.logDebug("HTTP request " + requestId + " is no longer pending on the bot.");
                // A 404 counts as reported, so the caller stops retrying.
                return true;
            }
            platform.logDebug("HTTP request result rejected: HTTP " + responseCode + " "
                    + responseReader.drainError(connection));
            return false;
        } catch (Exception e) {
            // The request might already have reached the service and only the answer got lost.
            platform.logDebug("Could not send HTTP request result: " + ApiOutage.describe(e));
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private List<HttpRequestTO> handleFetchError(HttpURLConnection connection, int responseCode) {
        String body = responseReader.drainError(connection);

        // A 401 marks the shared state, so later fetches and reports skip their requests.
        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            ApiErrorState.markAuthenticationFailed(platform);
        } else {
            outage.failed("HTTP " + responseCode, "API returned HTTP " + responseCode
                    + (body == null || body.trim().isEmpty() ? "" : " (" + body.trim() + ")"));
        }

        return Collections.emptyList();
    }

    private List<HttpRequestTO> parseRequests(HttpURLConnection connection) throws Exception {
        String body = responseReader.read(connection);
        List<HttpRequestTO> requests = gson.fromJson(body, REQUEST_LIST);
        // Gson yields null for an empty body.
        return requests == null ? new ArrayList<HttpRequestTO>() : requests;
    }

    private boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared, so callers can still see it.
            Thread.currentThread().interrupt();
            return false;
        }
    }

}
