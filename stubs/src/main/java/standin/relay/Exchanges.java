/*
 * Stand-in for the MC-Sync relay bot's HTTP API and Modrinth's version API: the request and answer
 * helpers their endpoints share.
 */
package standin.relay;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

final class Exchanges {

    private Exchanges() {
    }

    static boolean isGzip(HttpExchange exchange) {
        return "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"));
    }

    /** The request body as text, unpacked when it came gzip-compressed. */
    static String body(HttpExchange exchange) throws IOException {
        InputStream in = isGzip(exchange) ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) >= 0; ) {
                bytes.write(buffer, 0, read);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            parameters.put(URLDecoder.decode(nameAndValue[0], "UTF-8"),
                    nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], "UTF-8") : "");
        }
        return parameters;
    }

    /** Answers with a JSON body, or with none for a 304. */
    static void json(HttpExchange exchange, int status, String json) throws IOException {
        if (status == 304) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
