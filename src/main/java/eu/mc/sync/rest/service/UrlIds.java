package eu.mc.sync.rest.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Turns an id the API handed out into one path segment of a request URL.
 *
 * <p>The ids come from the other side of the connection, so they are never trusted to be
 * URL-safe: a {@code /}, {@code ?} or {@code ..} in an id must not reach another endpoint.</p>
 */
public final class UrlIds {

    private UrlIds() {
    }

    /**
     * Percent-encodes every character of {@code id} that is not unreserved in a path segment.
     *
     * @throws IllegalArgumentException for a null or empty id, which would address the collection
     *                                  itself instead of one of its entries
     */
    public static String encode(String id) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("empty id");
        }
        try {
            // URLEncoder encodes for forms: a space becomes '+', which a path reads literally.
            String encoded = URLEncoder.encode(id, "UTF-8").replace("+", "%20");
            // '.' and '*' are left alone by URLEncoder; "." and ".." are path navigation.
            return encoded.replace("*", "%2A").replace(".", "%2E");
        } catch (UnsupportedEncodingException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
