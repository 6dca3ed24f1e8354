/*
 * Tests HttpResponseReader against an HttpURLConnection subclass that serves a fixed body and
 * fixed headers. read and drainError are expected to unpack a gzip body and decode it as UTF-8.
 * drainError gives an empty string when the error body is missing or is not valid gzip.
 */
package eu.mc.sync.rest.service;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class HttpResponseReaderTest {

    /** An answer that is already there: body, error body and headers. */
    private static final class Answer extends HttpURLConnection {
        private final byte[] body;
        private final String encoding;

        Answer(byte[] body, String encoding) throws IOException {
            // The superclass requires a URL, but no override reads it and connect does nothing, so
            // no request is made.
            super(new URL("https://api.relay.example/v1/message"));
            this.body = body;
            this.encoding = encoding;
        }

        /**
         * Headers are looked up without regard to case. The encoding comes from the constructor,
         * and the content type always declares UTF-8 JSON.
         */
        @Override
        public String getHeaderField(String name) {
            if ("content-encoding".equalsIgnoreCase(name)) {
                return encoding;
            }
            return "content-type".equalsIgnoreCase(name) ? "application/json; charset=utf-8" : null;
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream(body);
        }

        @Override
        public InputStream getErrorStream() {
            // A null body gives no error stream, which is how HttpURLConnection reports an error
            // without a body.
            return body == null ? null : new ByteArrayInputStream(body);
        }

        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }

    @Test
    public void gzipAnswersAreUnpackedPlainOnesReadAsTheyAre() throws IOException {
        // The non-ASCII letters check that the text is decoded as UTF-8.
        String json = "[{\"message\":\"Grüße\"}]";
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(packed);
        gzip.write(json.getBytes(StandardCharsets.UTF_8));
        // Closing the gzip stream writes the trailer, so the packed bytes are complete.
        gzip.close();
        HttpResponseReader reader = new HttpResponseReader();

        assertEquals(json, reader.read(new Answer(packed.toByteArray(), "gzip")));
        // The error path unpacks gzip the same way.
        assertEquals(json, reader.drainError(new Answer(packed.toByteArray(), "gzip")));
        // An error without a body, or a body that claims gzip but is not, only loses the detail.
        assertEquals("", reader.drainError(new Answer(null, null)));
        // Plain bytes labelled as gzip fail to unpack, and drainError returns an empty string
        // instead of throwing.
        assertEquals("", reader.drainError(new Answer(json.getBytes(StandardCharsets.UTF_8), "gzip")));
    }
}
