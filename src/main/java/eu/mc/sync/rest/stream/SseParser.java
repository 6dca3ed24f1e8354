package eu.mc.sync.rest.stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Turns the lines of a {@code text/event-stream} body into the data of its frames.
 *
 * <p>A frame is a run of {@code field: value} lines closed by a blank line. Only two fields matter
 * here: {@code data} (several data lines join with a newline) and {@code id}. Comment lines (a leading
 * colon) are the relay's heartbeats and only keep the read alive; {@code event} and {@code retry}
 * are ignored because the event's JSON names its own type and the stream loop owns the reconnect delay.
 *
 * <p>The cursor the stream resumes from is the seq of the last event handed over (see
 * {@link StreamCursor}), so the {@code id} line reaches the cursor through the event's seq: a frame
 * whose JSON object carries no {@code seq} gets the frame's numeric id as its seq. An event that names
 * its own seq keeps it.
 *
 * <p>Not thread-safe: one parser belongs to one read loop.
 */
public final class SseParser {

    /**
     * The joined data lines of the current frame; emptied at every frame end.
     */
    private final StringBuilder data = new StringBuilder();

    /** Whether the current frame had at least one data line (an empty data line still counts). */
    private boolean hasData;

    /** The id line of the current frame, or null. */
    private String id;

    /**
     * Feeds one line, without its line terminator.
     *
     * @return the frame's data once a blank line ends a frame that carried data; null otherwise
     */
    public String feed(String line) {
        // A null line counts as a blank line, so it also closes the current frame.
        if (line == null || line.isEmpty()) {
            return endFrame();
        }
        if (line.charAt(0) == ':') {
            return null; // comment: a heartbeat
        }
        int colon = line.indexOf(':');
        // A line without a colon is a field name with an empty value: "data" alone adds an empty
        // data line.
        String field = colon < 0 ? line : line.substring(0, colon);
        String value = colon < 0 ? "" : line.substring(colon + 1);
        if (value.startsWith(" ")) {
            value = value.substring(1); // one space after the colon belongs to the syntax, not the value
        }
        if ("data".equals(field)) {
            // The newline goes only between data lines: "data: a" then "data: b" yields "a\nb"
            // with no trailing newline.
            if (hasData) {
                data.append('\n');
            }
            data.append(value);
            hasData = true;
        } else if ("id".equals(field) && value.indexOf('\0') < 0) {
            // An id that contains NUL is ignored, as the event-stream format requires, so the
            // frame keeps any earlier id.
            id = value;
        }
        return null;
    }

    private String endFrame() {
        // The state is reset before returning, so a frame's id or data never carries into the next
        // frame.
        String frameId = id;
        boolean complete = hasData;
        String payload = data.toString();
        data.setLength(0);
        hasData = false;
        id = null;
        if (!complete) {
            return null; // a frame of comments or ids alone carries nothing to hand over
        }
        return withSeq(payload, frameId);
    }

    /** Gives an event without a seq the frame's id as its seq; anything else passes unchanged. */
    private static String withSeq(String payload, String frameId) {
        // Only a plain run of digits becomes a seq; an empty, signed or spaced-inside id leaves
        // the payload as it is.
        if (frameId == null || !isNumber(frameId.trim())) {
            return payload;
        }
        try {
            JsonElement parsed = JsonParser.parseString(payload);
            if (!parsed.isJsonObject()) {
                return payload;
            }
            JsonObject event = parsed.getAsJsonObject();
            // A seq of JSON null counts as missing and is replaced.
            if (event.has("seq") && !event.get("seq").isJsonNull()) {
                return payload;
            }
            event.addProperty("seq", Long.valueOf(frameId.trim()));
            return event.toString();
        } catch (JsonParseException malformed) {
            return payload; // the session reports malformed frames; not this parser's call
        }
    }

    private static boolean isNumber(String text) {
        // 18 digits always fit a long (its maximum is about 9.2e18), so Long.valueOf cannot
        // overflow.
        if (text.isEmpty() || text.length() > 18) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }
}
