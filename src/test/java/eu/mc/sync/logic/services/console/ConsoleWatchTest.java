/*
 * Tests ConsoleWatch, a window opened for a number of seconds and read against an injected clock
 * in milliseconds, which the test moves by hand.
 */
package eu.mc.sync.logic.services.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.LongSupplier;

import org.junit.Test;

public class ConsoleWatchTest {

    private long now = -5_000L; // a monotonic clock may well be negative

    @Test
    public void closesByItselfAndANewOpenReplacesTheWindow() {
        ConsoleWatch watch = new ConsoleWatch(new LongSupplier() {
            @Override
            public long getAsLong() {
                return now;
            }
        });
        assertFalse(watch.isOpen());
        assertEquals(0, watch.remainingSeconds());

        watch.open(10);
        // 8.5 of the 10 seconds have passed, which leaves 1.5, rounded up to 2.
        now += 8_500L;
        assertTrue(watch.isOpen());
        assertEquals("rounded up", 2, watch.remainingSeconds());
        // At exactly 10 seconds the window is already closed, so its end is exclusive.
        now += 1_500L;
        assertFalse(watch.isOpen());
        assertEquals(0, watch.remainingSeconds());

        watch.open(60);
        // Opening again replaces the window, so open(0) ends the 60-second window at once.
        watch.open(0);
        assertFalse("zero closes an open window", watch.isOpen());
    }
}
