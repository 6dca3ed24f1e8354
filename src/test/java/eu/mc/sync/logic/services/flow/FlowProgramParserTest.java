/*
 * Tests FlowProgramParser and the trigger and argument helpers that work on its programs. A
 * package with an unknown version comes back marked unknown with no programs. A malformed
 * version-1 package makes parse return null for the whole package. The program helper, which other
 * flow tests reuse, builds a one-program package with uuid p1 and count "0" at epoch 1.
 */
package eu.mc.sync.logic.services.flow;

import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FlowProgramParserTest {

    /**
     * Wraps the trigger and blocks JSON in a version-1 package and fails the test if parsing
     * refuses it.
     */
    static FlowProgram program(String trigger, String blocks) {
        FlowProgramPackage parsed = FlowProgramParser.parse("{\"version\":1,\"programs\":[{\"uuid\":\"p1\","
                + "\"trigger\":" + trigger + ",\"variables\":{\"epoch\":1,\"vars\":{\"count\":\"0\"}},"
                + "\"blocks\":" + blocks + "}]}");
        assertNotNull(parsed);
        return parsed.programs().get(0);
    }

    @Test
    public void aMalformedPackageIsRefusedWholeAndAnUnknownCatalogueIsNotRead() {
        // Version 2 is not read, so its odd program does not make the package null.
        FlowProgramPackage later = FlowProgramParser.parse("{\"version\":2,\"programs\":[{\"whatever\":true}]}");
        assertFalse(later.isKnown());
        assertTrue(later.programs().isEmpty());

        String good = "{\"uuid\":\"a\",\"trigger\":{\"event\":\"join\"},\"blocks\":[]}";
        assertNotNull(FlowProgramParser.parse("{\"version\":1,\"programs\":[" + good + "]}"));
        // Each body is refused: not JSON, no version, the same uuid twice, a good program next to
        // one with an unknown block type, an interval of zero minutes, and a number too large for
        // a double.
        String[] bad = {
            "not json",
            "{\"programs\":[]}",
            "{\"version\":1,\"programs\":[" + good + "," + good + "]}",
            "{\"version\":1,\"programs\":[" + good + ",{\"uuid\":\"b\",\"trigger\":{\"event\":\"join\"},"
                    + "\"blocks\":[{\"type\":\"teleport\"}]}]}",
            "{\"version\":1,\"programs\":[{\"uuid\":\"c\",\"trigger\":{\"event\":\"interval\",\"minutes\":0},\"blocks\":[]}]}",
            "{\"version\":1,\"programs\":[{\"uuid\":\"d\",\"trigger\":{\"event\":\"join\"},"
                    + "\"blocks\":[{\"type\":\"set\",\"name\":\"x\",\"add\":1e999999}]}]}",
        };
        for (String body : bad) {
            assertNull(body, FlowProgramParser.parse(body));
        }
    }

    @Test
    public void triggersFilterAndCommandsBindTheirArguments() {
        FlowProgram chat = program("{\"event\":\"message\",\"contains\":\"hello\",\"player\":\"Alex\"}", "[]");
        // Both filters ignore case: alex matches Alex, and HELLO contains hello.
        assertTrue(FlowTriggers.matches(chat, event("alex", "well HELLO there")));
        assertFalse(FlowTriggers.matches(chat, event("Sam", "hello")));
        assertFalse(FlowTriggers.matches(chat, event("Alex", "bye")));

        FlowProgram command = program("{\"event\":\"flow_command\",\"command\":\"Reward\",\"args\":[\"who\",\"why\"]}", "[]");
        Map<String, Object> run = event("Alex", null);
        // The command name is compared without regard to case, so Reward matches reward.
        run.put(FlowEventFields.COMMAND, "reward");
        // The first word binds to who, and the last argument takes the rest of the line without
        // the extra space before it.
        run.put(FlowEventFields.ARGUMENTS, "Sam  for the bridge");
        assertTrue(FlowTriggers.matches(command, run));
        // Bound arguments come back under names with the arg. prefix.
        Map<String, Object> named = FlowCommandArgs.named(command, run);
        assertEquals("Sam", named.get("arg.who"));
        assertEquals("for the bridge", named.get("arg.why"));
        run.put(FlowEventFields.COMMAND, "other");
        assertFalse(FlowTriggers.matches(command, run));
        // A program without command arguments, here the chat one, gives null rather than an empty
        // map.
        assertNull(FlowCommandArgs.named(chat, Collections.<String, Object>emptyMap()));
    }

    /**
     * Builds a mutable map so callers can add command fields to it.
     */
    private static Map<String, Object> event(String player, String message) {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put(FlowEventFields.PLAYER, player);
        event.put(FlowEventFields.MESSAGE, message);
        return event;
    }
}
