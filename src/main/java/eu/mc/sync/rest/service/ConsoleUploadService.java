package eu.mc.sync.rest.service;

import com.google.gson.Gson;

import eu.mc.sync.logic.model.rest.ConsoleBatchTO;
import eu.mc.sync.logic.services.console.ConsoleBuffer;
import eu.mc.sync.logic.services.console.LiveConsoleService;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * {@link LiveConsoleService.Upload} that POSTs a {@link eu.mc.sync.logic.services.console.ConsoleBuffer.Batch}
 * to the bot API. All HTTP plumbing goes through the injected services and the
 * platform-neutral {@link PlatformAdapter} for logging; nothing here is
 * platform-specific.
 *
 * <h3>Compression</h3>
 * A batch is gzip-compressed only if it reaches {@link #COMPRESS_THRESHOLD_BYTES}
 * and {@link ApiCapabilities} still allows compressed requests. Otherwise plain
 * JSON is sent.
 */
public class ConsoleUploadService implements LiveConsoleService.Upload {

    /** Gzip only above this size; tiny batches are smaller as plain JSON. */
    static final int COMPRESS_THRESHOLD_BYTES = 1024;

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;

    public ConsoleUploadService(PlatformAdapter platform, Gson gson, HttpConnectionService connections, HttpResponseReader responseReader) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
    }

    @Override
    public boolean send(ConsoleBuffer.Batch batch) {
        // This runs before the auth check on purpose. An empty batch never calls
        // hasAuthenticationFailed, so it cannot use up the single probe slot.
        if (batch == null || batch.isEmpty()) {
            // Nothing to send counts as delivered.
            return true;
        }
        // While the token is rejected, nothing is sent apart from the
        // occasional revalidation probe.
        if (ApiErrorState.hasAuthenticationFailed()) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URI("https://api.relay.example/v1/console").toURL();
            connection = connections.createPostConnection(url);

            boolean compressed = write(connection, ConsoleBatchTO.of(batch.lines(), batch.dropped()));
            // The compressed flag lets a 400 or 415 be read as a refusal of gzip only when gzip
            // was actually sent.
            return handleResponse(connection, compressed);
        } catch (Exception e) {
            // Connection errors (bot temporarily down, DNS, timeout) are a
            // normal situation: no stack trace and no throw, so the async task
            // keeps running.
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Serialises and writes the body, gzip-compressed when allowed. Compression
     * happens on the fly from the JSON bytes, so no separate compressed copy of
     * the batch is held in memory.
     *
     * @return {@code true} when the gzip branch was used.
     */
    private boolean write(HttpURLConnection connection, ConsoleBatchTO payload) throws Exception {
        byte[] body = gson.toJson(payload).getBytes(StandardCharsets.UTF_8);

        // The size is checked first. For example, an 800-byte body goes out plain with a fixed
        // length even when compression is allowed.
        boolean compress = body.length >= COMPRESS_THRESHOLD_BYTES
                && ApiCapabilities.allowsCompressedRequests();

        if (compress) {
            connection.setRequestProperty("Content-Encoding", "gzip");
            // Compressed size is unknown in advance -> chunked streaming.
            connection.setChunkedStreamingMode(0);
        } else {
            connection.setFixedLengthStreamingMode(body.length);
        }

        OutputStream out = connection.getOutputStream();
        try {
            if (compress) {
                GZIPOutputStream gzip = new GZIPOutputStream(out);
                gzip.write(body);
                // finish() writes the gzip trailer without closing. Without it the body would end
                // truncated before out.close() runs.
                gzip.finish();
            } else {
                out.write(body, 0, body.length);
            }
        } finally {
            out.close();
        }
        return compress;
    }

    /** @return {@code true} on 2xx, {@code false} on any non-success status (incl. 404). */
    private boolean handleResponse(HttpURLConnection connection, boolean compressed) throws Exception {
        int status = connection.getResponseCode();
        ApiCapabilities.observe(connection);
        if (status >= 200 && status < 300) {
            ApiErrorState.recordSuccess(platform);
            // The body is not used; it is consumed so the keep-alive
            // connection can be reused.
            responseReader.read(connection);
            return true;
        }

        // Drained before any status is examined, whichever branch follows, so the connection can
        // be reused.
        responseReader.drainError(connection);

        // Only a request that was compressed turns this off. A 400 on plain JSON is an ordinary
        // failure. The batch is reported unsent either way, and the next send checks
        // allowsCompressedRequests again.
        if (compressed && (status == 400 || status == 415)) {
            // The bot refused the compressed request: stop compressing.
            ApiCapabilities.disableCompressedRequests();
            return false;
        }
        if (status == 401) {
            // Until the token is accepted again this plugin must not keep
            // opening connections apart from one revalidation probe per interval.
            ApiErrorState.markAuthenticationFailed(platform);
            return false;
        }
        if (status == 404) {
            // The bot does not offer the console endpoint; nothing was sent.
            return false;
        }
        return false;
    }
}
