/*
 * Tests SseParser.feed, which takes one server-sent-event line at a time. At the blank line that
 * ends a frame it returns the frame's joined data, and otherwise it returns null. A numeric id
 * line is merged into JSON data as seq.
 */
package eu.mc.sync.rest.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SseParserTest {

    @Test
    public void framesEndAtBlankLinesAndSkipCommentsAndEmptyFrames() {
        SseParser parser = new SseParser();
        // A line that starts with a colon is a comment.
        assertNull(parser.feed(": heartbeat"));
        assertNull(parser.feed("")); // a frame of comments only carries nothing
        assertNull(parser.feed("event: message"));
        assertNull(parser.feed("data: {\"a\":"));
        assertNull(parser.feed("data:1}"));
        // Data lines are joined with a newline. The space after data: is dropped when present, so
        // both forms work.
        assertEquals("{\"a\":\n1}", parser.feed(""));
        assertNull(parser.feed("id: 4"));
        assertNull(parser.feed("")); // an id alone is no frame
    }

    @Test
    public void theIdLineBecomesTheSeqOnlyOfAnEventWithoutOne() {
        SseParser parser = new SseParser();
        parser.feed("id: 7");
        parser.feed("data: {\"type\":\"message\"}");
        // A numeric id is added as seq to an object that has no seq.
        assertEquals("{\"type\":\"message\",\"seq\":7}", parser.feed(""));

        parser.feed("id: 8");
        parser.feed("data: {\"type\":\"message\",\"seq\":5}");
        // An existing seq is kept in preference to the id.
        assertEquals("{\"type\":\"message\",\"seq\":5}", parser.feed(""));

        parser.feed("id: abc");
        parser.feed("data: {\"type\":\"hello\"}");
        // A non-numeric id is not added.
        assertEquals("{\"type\":\"hello\"}", parser.feed(""));

        parser.feed("id: 9");
        parser.feed("data: not json");
        assertEquals("not json", parser.feed("")); // left for the session to report
    }
}
