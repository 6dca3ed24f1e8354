package eu.mc.sync.logic.services.http;

import eu.mc.sync.logic.model.rest.HttpRequestTO;
import eu.mc.sync.logic.model.rest.HttpResultTO;
import eu.mc.sync.rest.util.UserAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Runs one outgoing HTTP request with {@link HttpURLConnection}, under an {@link HttpPolicy}.
 *
 * <p>Bounded on every side, because a flow's run has a deadline and a worker thread to share:
 * connect and read timeouts, an overall time limit, at most {@value #MAX_BODY_BYTES} bytes of
 * response body kept (the rest is cut and marked as truncated), at most
 * {@value #MAX_REQUEST_BODY_BYTES} bytes sent. Redirects are followed here rather than by the
 * connection, so that every hop is checked by the policy again: a listed host could otherwise
 * redirect into the server's own network. The relay's token is never sent: these requests go to
 * other servers.
 */
public class HttpCaller {

    static final int CONNECT_TIMEOUT_MILLIS = 5_000;
    static final int READ_TIMEOUT_MILLIS = 10_000;
    /** All hops and the body together. */
    static final long TOTAL_MILLIS = 20_000L;
    static final int MAX_BODY_BYTES = 64 * 1024;
    static final int MAX_REQUEST_BODY_BYTES = 64 * 1024;
    static final int MAX_REDIRECTS = 3;

    /**
     * Runs the request and returns what became of it; never throws for a network problem, which is
     * a failed result instead.
     */
    public HttpResultTO call(HttpRequestTO request, HttpPolicy policy) {
        // A missing method becomes "", which the policy refuses as unsupported.
        String method = request.getMethod() == null ? "" : request.getMethod().trim().toUpperCase(Locale.ROOT);
        // A null URL reaches the policy, which refuses it before any connection is attempted.
        String url = request.getUrl() == null ? null : request.getUrl().trim();
        String body = request.getBody();
        byte[] payload = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        // Measured in UTF-8 bytes, not characters: 40,000 two-byte characters are 80,000 bytes and
        // are refused.
        if (payload != null && payload.length > MAX_REQUEST_BODY_BYTES) {
            return HttpResultTO.failed("The request body is larger than " + MAX_REQUEST_BODY_BYTES + " bytes.");
        }
        // nanoTime, not the wall clock, so a clock change cannot stretch or cut the limit. The one
        // deadline covers every hop.
        long deadline = System.nanoTime() + TOTAL_MILLIS * 1_000_000L;
        for (int hop = 0; ; hop++) {
            // Checked again on every hop, so each redirect target must be listed and must resolve
            // to a public address.
            String refusal = policy.refuse(method, url);
            if (refusal != null) {
                return HttpResultTO.forbidden(hop == 0 ? refusal : "Redirect refused: " + refusal);
            }
            long left = remainingMillis(deadline);
            // remainingMillis rounds down, so less than 1 ms left already counts as timed out.
            if (left <= 0) {
                return HttpResultTO.failed("Timed out: " + url);
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URI(url).toURL().openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                // Both timeouts are capped by the time left; for example, 3,000 ms left gives
                // 3,000 ms for each. The int cast cannot overflow because the minimum is at most
                // the int constant.
                connection.setConnectTimeout((int) Math.min(CONNECT_TIMEOUT_MILLIS, left));
                connection.setReadTimeout((int) Math.min(READ_TIMEOUT_MILLIS, left));
                connection.setRequestMethod(method);
                connection.setRequestProperty("User-Agent", UserAgent.value());
                // Only these carry a body: with one, HttpURLConnection would turn a GET into a POST.
                if (payload != null && ("POST".equals(method) || "PUT".equals(method) || "DELETE".equals(method))) {
                    send(connection, payload);
                }
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // A 304 is a real answer, not a redirect. A 3xx without a Location is returned as
                // it is.
                if (status >= 300 && status < 400 && status != 304 && location != null) {
                    // hop counts from 0, so the first request plus up to 3 redirects are followed
                    // and the 4th redirect fails.
                    if (hop >= MAX_REDIRECTS) {
                        return HttpResultTO.failed("More than " + MAX_REDIRECTS + " redirects.");
                    }
                    url = new URI(url).resolve(location.trim()).toString();
                    // 307 and 308, and 301/302 after anything but POST, keep the method and the
                    // body.
                    if (status == 303 || ((status == 301 || status == 302) && "POST".equals(method))) {
                        // What browsers do: the redirected request becomes a plain GET.
                        method = "GET";
                        payload = null;
                    }
                    continue;
                }
                return read(connection, status, method, deadline);
            } catch (SocketTimeoutException e) {
                return HttpResultTO.failed("Timed out: " + url);
            } catch (Exception e) {
                // Connection refused, TLS, DNS, a malformed Location ...: the flow decides what to do.
                return HttpResultTO.failed("Request failed: " + e.getClass().getSimpleName()
                        + (e.getMessage() == null ? "" : ": " + e.getMessage()));
            } finally {
                if (connection != null) {
                    // Also runs when the loop continues to the next hop, so every hop's connection
                    // is closed.
                    connection.disconnect();
                }
            }
        }
    }

    private static void send(HttpURLConnection connection, byte[] payload) throws IOException {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", looksLikeJson(payload)
                ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        // The length is known up front, so the body is streamed rather than buffered.
        connection.setFixedLengthStreamingMode(payload.length);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(payload);
        } finally {
            out.close();
        }
    }

    /** Reads at most {@link #MAX_BODY_BYTES} of the body, within the overall time limit. */
    private static HttpResultTO read(HttpURLConnection connection, int status, String method, long deadline)
            throws IOException {
        // From 400 on, getInputStream would throw; the error body comes from getErrorStream, which
        // may be null.
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        // A HEAD response has no body, so any stream is only closed.
        if (in == null || "HEAD".equals(method)) {
            if (in != null) {
                in.close();
            }
            return HttpResultTO.response(status, "", false);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        boolean truncated = false;
        try {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) != -1) {
                // For example, with 60,000 bytes kept and 8,192 read, room is 5,536: that much is
                // written and the rest is cut. room can be 0, which still marks truncation.
                int room = MAX_BODY_BYTES - body.size();
                if (read > room) {
                    body.write(chunk, 0, room);
                    truncated = true;
                    break;
                }
                body.write(chunk, 0, read);
                // Checked after each chunk, so a slow body can overrun the limit by at most one
                // read.
                if (remainingMillis(deadline) <= 0) {
                    // A server that drips its body slowly would otherwise outlast every read timeout.
                    truncated = true;
                    break;
                }
            }
        } finally {
            in.close();
        }
        // A cut can split a multi-byte character; new String replaces the broken bytes and does
        // not throw.
        return HttpResultTO.response(status, new String(body.toByteArray(), charset(connection)), truncated);
    }

    private static Charset charset(HttpURLConnection connection) {
        String type = connection.getContentType();
        if (type != null) {
            for (String part : type.split(";")) {
                String trimmed = part.trim();
                if (trimmed.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                    try {
                        // substring(8) drops "charset=". Quotes are removed, so charset="utf-8"
                        // works too.
                        return Charset.forName(trimmed.substring(8).replace("\"", "").trim());
                    } catch (RuntimeException e) {
                        break; // unknown charset: UTF-8 is the best guess
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    private static boolean looksLikeJson(byte[] payload) {
        for (byte b : payload) {
            if (b == ' ' || b == '\n' || b == '\r' || b == '\t') {
                continue;
            }
            // The first byte that is not whitespace decides. An empty or all-whitespace body is
            // sent as text/plain.
            return b == '{' || b == '[';
        }
        return false;
    }

    private static long remainingMillis(long deadline) {
        // Integer division rounds toward zero, and the result is negative once the deadline has
        // passed.
        return (deadline - System.nanoTime()) / 1_000_000L;
    }
}
