/*
 * Checks FlowSchedule.due, which takes the timed programs and a clock in milliseconds and returns
 * the ones whose interval has come round. One schedule object is reused, so each call sees the run
 * times that earlier calls recorded.
 */
package eu.mc.sync.logic.services.flow;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The timed programs' rule; end to end it would wait for the engine's first minute tick (60 s after start). */
public class FlowScheduleTest {

    @Test
    public void aTimedProgramRunsOnTheFirstTickThenOncePerInterval() {
        FlowProgram everyMinute = FlowProgramParserTest.program("{\"event\":\"interval\",\"minutes\":1}", "[]");
        FlowProgram everyTwo = FlowProgramParser.parse("{\"version\":1,\"programs\":[{\"uuid\":\"p2\","
                + "\"trigger\":{\"event\":\"interval\",\"minutes\":2},\"blocks\":[]}]}").programs().get(0);
        List<FlowProgram> timed = Arrays.asList(everyMinute, everyTwo);
        FlowSchedule schedule = new FlowSchedule();
        long minute = 60_000L;
        // At time zero nothing has run yet, so both programs are due.
        assertEquals(timed, schedule.due(timed, 0));
        assertEquals("a slightly early tick counts", Collections.singletonList(everyMinute),
                schedule.due(timed, minute - 500));
        // everyMinute last ran at 59 500 ms, only 10 500 ms earlier, so nothing is due. This call
        // also leaves everyTwo out, which drops its record.
        assertEquals(Collections.emptyList(), schedule.due(Collections.singletonList(everyMinute), 70_000L));
        assertEquals("a program that left the package starts afresh", Collections.singletonList(everyTwo),
                schedule.due(timed, 80_000L));
        // At 120 000 ms, everyMinute is 60 500 ms past its last run. everyTwo ran at 80 000 ms,
        // only 40 s ago, so it is not due.
        assertEquals(Collections.singletonList(everyMinute), schedule.due(timed, 2 * minute));
    }
}
