package eu.mc.sync.rest.service;

import com.google.gson.Gson;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/**
 * Ships queued Discord interactions to the external service and classifies how each
 * attempt turned out as a {@link SendOutcome}.
 */
public class InteractionBatchService {

    /** Requests smaller than this (uncompressed) go out without gzip. */
    static final int COMPRESS_THRESHOLD_BYTES = 1024;

    private final PlatformAdapter platform;

    private final Gson gson;

    private final HttpConnectionService connections;

    private final HttpResponseReader responseReader;

    private final ApiOutage outage;

    /**
     * Since when the API has refused submissions with HTTP 403, 0 once one got through.
     */
    private volatile long refusedSince;

    public InteractionBatchService(PlatformAdapter platform, Gson gson,
                                   HttpConnectionService connections, HttpResponseReader responseReader) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
        this.outage = new ApiOutage(platform, "sending interactions to Discord");
    }

    /** Sends a regular batch. */
    public SendOutcome sendInteractionBatch(List<InteractionTO> interactions, String batchId) {
        return sendInteractionBatch(interactions, batchId, 0);
    }

    /**
     * Sends a batch, using {@code timeoutMillis} for both timeouts when it is positive.
     */
    public SendOutcome sendInteractionBatch(List<InteractionTO> interactions, String batchId, int timeoutMillis) {
        // An empty or null batch counts as delivered without any request, so the caller drops it.
        if (interactions == null || interactions.isEmpty()) {
            return SendOutcome.DELIVERED;
        }
        // This check comes before the token check. A rejected token keeps batches for later, but a
        // missing token discards them.
        if (ApiErrorState.hasAuthenticationFailed()) {
            // Keep the batches until the token works again.
            return SendOutcome.RETRY_LATER;
        }
        // A missing, blank or placeholder token discards the batch instead of queueing it.
        if (!isApiTokenValid()) {
            return SendOutcome.DISCARD;
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URI("https://api.relay.example/v1/messages").toURL();
            connection = connections.createPostConnection(url);

            // A zero or negative value keeps the timeouts createPostConnection set.
            if (timeoutMillis > 0) {
                connection.setConnectTimeout(timeoutMillis);
                connection.setReadTimeout(timeoutMillis);
            }

            connection.setRequestProperty("X-MCSync-Batch-Id", batchId);

            boolean compressed = sendInteractionData(connection, interactions);
            return handleResponse(connection, interactions.size(), compressed);
        } catch (Exception e) {
            outage.failed(e);
            return SendOutcome.RETRY_LATER;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isApiTokenValid() {
        String apiToken = platform.getApiToken();
        if (apiToken == null || apiToken.trim().isEmpty() || HttpConnectionService.PLACEHOLDER_TOKEN.equals(apiToken)) {
            // Report the missing token instead of sending the batch.
            outage.failed("no-token", "no API token configured. Set api.token in the config");
            return false;
        }
        return true;
    }

    /**
     * Serializes {@code interactions}, writes them as JSON (gzipped when large enough and
     * supported) and reports whether gzip was used.
     */
    private boolean sendInteractionData(HttpURLConnection connection, List<InteractionTO> interactions) throws Exception {
        String jsonPayload = gson.toJson(interactions);
        byte[] body = jsonPayload.getBytes(StandardCharsets.UTF_8);

        // Only large bodies are gzipped; compressed bodies are streamed in chunks since
        // their length is not known up front.
        boolean compress = body.length >= COMPRESS_THRESHOLD_BYTES && ApiCapabilities.allowsCompressedRequests();

        if (compress) {
            connection.setRequestProperty("Content-Encoding", "gzip");
            // The streaming mode must be set before getOutputStream, or HttpURLConnection throws
            // IllegalStateException. A chunk length of 0 picks the default size.
            connection.setChunkedStreamingMode(0);
        } else {
            connection.setFixedLengthStreamingMode(body.length);
        }

        if (platform.getDevMode()) {
            platform.logInfo("Sending batch POST request to: https://api.relay.example/v1/messages");
            platform.logInfo("Batch size: " + interactions.size() + " interactions"
                    + (compress ? " (gzip)" : ""));
            platform.logInfo("JSON payload: " + jsonPayload);
        }

        OutputStream out = connection.getOutputStream();
        try {
            if (compress) {
                GZIPOutputStream gzip = new GZIPOutputStream(out);
                gzip.write(body);
                // finish() writes the gzip trailer without closing anything. The finally block
                // then closes the underlying stream.
                gzip.finish();
            } else {
                out.write(body, 0, body.length);
            }
        } finally {
            out.close();
        }

        return compress;
    }

    /**
     * Reads the response and maps it to a {@link SendOutcome}.
     *
     * @param batchSize  number of interactions in the batch, used for logging only
     * @param compressed whether the request body was gzipped, so a rejection can be
     *                   traced back to the compression
     */
    private SendOutcome handleResponse(HttpURLConnection connection, int batchSize, boolean compressed) throws Exception {
        int responseCode = connection.getResponseCode();
        // Capabilities are updated before the status is checked, so error answers also count.
        ApiCapabilities.observe(connection);

        if (responseCode >= 200 && responseCode < 300) {
            outage.recovered();
            ApiErrorState.recordSuccess(platform);
            // A delivery ends any run of 403 refusals.
            refusedSince = 0;
            // The body is read, though its content is not used.
            responseReader.read(connection);
            if (platform.getDevMode()) {
                platform.logInfo("Sent " + batchSize + " interactions to Discord");
            }
            return SendOutcome.DELIVERED;
        }

        String body = responseReader.drainError(connection);

        // This runs before the 401 and 403 checks. A 400 or 415 for an uncompressed body falls
        // through and discards the batch.
        if (compressed && (responseCode == HttpURLConnection.HTTP_BAD_REQUEST
                || responseCode == HttpURLConnection.HTTP_UNSUPPORTED_TYPE)) {
            // The API rejected the gzip body: stop compressing and keep the batch for an
            // uncompressed retry.
            ApiCapabilities.disableCompressedRequests();
            platform.logSevere("MC-Sync: compressed request rejected (HTTP " + responseCode
                    + "), sending uncompressed from now on.");
            return SendOutcome.RETRY_LATER;
        }

        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // The batch is valid, the token is not. Keep it for later.
            ApiErrorState.markAuthenticationFailed(platform);
            return SendOutcome.RETRY_LATER;
        }

        // This must come before the plain 403 case, or proxy pages would discard the batch.
        if (responseCode == HttpURLConnection.HTTP_FORBIDDEN && looksLikeProxyPage(connection, body)) {
            // The proxy in front of the API answered instead of the API, so nothing is wrong
            // with these interactions.
            outage.failed("HTTP 403 (proxy)", "API blocked by a proxy in front of it (HTTP 403 with an HTML page, "
                            + "e.g. a Cloudflare challenge), retrying later");
            return SendOutcome.RETRY_LATER;
        }

        if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
            // Retrying the same request cannot help.
            if (refusedSince == 0) {
                refusedSince = System.currentTimeMillis();
            }
            outage.failed("HTTP 403", "API returned HTTP 403 (forbidden)");
            return SendOutcome.DISCARD;
        }

        // HttpURLConnection has no constant for 429.
        if (responseCode == 429) {
            outage.failed("HTTP 429", "rate limited by the API (HTTP 429), retrying later");
            return SendOutcome.RETRY_LATER;
        }

        // Any code of 500 or above keeps the batch.
        if (responseCode >= 500) {
            outage.failed("HTTP " + responseCode, "API returned HTTP " + responseCode + ", retrying later");
            return SendOutcome.RETRY_LATER;
        }

        // Answered, but with something this client cannot do anything about
        outage.failed("HTTP " + responseCode, "API rejected the batch with HTTP " + responseCode
                        + (body == null || body.trim().isEmpty() ? "" : " (" + body.trim() + ")"));
        return SendOutcome.DISCARD;
    }

    /**
     * Since when the API has refused batches with HTTP 403, 0 while deliveries still work.
     */
    public long refusedSince() {
        return refusedSince;
    }

    /**
     * A reverse proxy answers with an HTML page instead of the API, its content type or body
     * gives that away. Any other body on a 403 is the API speaking for itself.
     */
    static boolean looksLikeProxyPage(HttpURLConnection connection, String body) {
        // A prefix check, so "text/html; charset=utf-8" matches, in any letter case.
        String type = connection.getContentType();
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("text/html")) {
            return true;
        }
        if (body == null) {
            return false;
        }
        String start = body.trim().toLowerCase(Locale.ROOT);
        return start.startsWith("<!doctype html") || start.startsWith("<html");
    }

}
