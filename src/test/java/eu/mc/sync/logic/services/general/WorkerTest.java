/*
 * Checks that Worker runs submitted tasks one after another in submission order, and that it
 * refuses new work once it has been shut down.
 */
package eu.mc.sync.logic.services.general;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WorkerTest {

    @Test
    public void runsInOrderAndRefusesWorkAfterShutdown() {
        Worker worker = new Worker("test-worker");
        // Synchronized because the tasks may add to the list from another thread while the test
        // thread reads it.
        List<Integer> ran = Collections.synchronizedList(new ArrayList<Integer>());
        List<Integer> expected = new ArrayList<Integer>();
        for (int i = 0; i < 50; i++) {
            final int number = i;
            expected.add(i);
            assertTrue(worker.submit(() -> ran.add(number)));
        }
        // shutdown(5) is expected to return true once all 50 queued tasks have finished within the
        // wait.
        assertTrue(worker.shutdown(5));
        assertEquals(expected, ran);
        // After shutdown, submit returns false and the task never runs, so the size stays at 50.
        assertFalse(worker.submit(() -> ran.add(-1)));
        assertEquals(50, ran.size());
    }
}
