/*
 * Tests ConsoleBuffer, a bounded store of console lines. It keeps the newest lines, counts those
 * pushed out, hands both over in a Batch on drain, and cuts lines longer than MAX_LINE_LENGTH.
 */
package eu.mc.sync.logic.services.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ConsoleBufferTest {

    @Test
    public void keepsTheNewestLinesAndCountsTheDroppedOnesUntilDrainedOrForgotten() {
        ConsoleBuffer buffer = new ConsoleBuffer(3);
        for (int i = 1; i <= 5; i++) {
            buffer.add("line " + i);
        }
        ConsoleBuffer.Batch batch = buffer.drain();
        assertEquals(Arrays.asList("line 3", "line 4", "line 5"), batch.lines());
        assertEquals(2, batch.dropped());
        assertTrue("a drain empties the buffer and its count", buffer.drain().isEmpty());

        for (int i = 1; i <= 4; i++) {
            buffer.add("again " + i);
        }
        // One of the four lines was pushed out; forgetDropped resets that count while the three
        // kept lines wait for the next drain.
        buffer.forgetDropped();
        batch = buffer.drain();
        assertEquals(3, batch.lines().size());
        assertEquals("the lines stay, only the count is forgotten", 0, batch.dropped());
    }

    @Test
    public void cutsOverlongLines() {
        ConsoleBuffer buffer = new ConsoleBuffer(2);
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < ConsoleBuffer.MAX_LINE_LENGTH + 10; i++) {
            line.append('x');
        }
        buffer.add(line.toString());
        // An overlong line is cut to exactly MAX_LINE_LENGTH characters rather than dropped.
        assertEquals(ConsoleBuffer.MAX_LINE_LENGTH, buffer.drain().lines().get(0).length());
    }
}
