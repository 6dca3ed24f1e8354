/*
 * Drives FlowCommandService.refresh through a fake transport and a fake platform. The transport
 * answers with the relay field. The platform records each list it is handed and accepts or refuses
 * it according to the accepts flag. refresh is expected to return true only when a changed list is
 * handed over and accepted.
 */
package eu.mc.sync.logic.services.flowcommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.mc.sync.platform.PlatformAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FlowCommandServiceTest {

    /** What the relay answers next; null = no usable answer. */
    private List<FlowCommandInfo> relay;
    /**
     * Return value of registerFlowCommands; set it to false to make the platform refuse the next
     * list.
     */
    private boolean accepts = true;
    /**
     * Every list passed to registerFlowCommands, in call order, so the test can count the
     * handovers.
     */
    private final List<List<FlowCommandInfo>> handed = new ArrayList<List<FlowCommandInfo>>();

    private final PlatformAdapter platform = new PlatformAdapter() {
        @Override public String getApiToken() { return "token"; }
        @Override public void logInfo(String message) { }
        @Override public void logSevere(String message) { }
        @Override public void broadcast(String message) { }
        @Override public boolean getDevMode() { return false; }
        @Override public boolean supportsFlowCommands() { return true; }

        @Override
        public boolean registerFlowCommands(List<FlowCommandInfo> commands) {
            handed.add(commands);
            return accepts;
        }
    };

    private final FlowCommandService service = new FlowCommandService(platform, new FlowCommandTransport() {
        @Override
        public List<FlowCommandInfo> fetchCommands() {
            return relay;
        }
    });

    @Test
    public void handsOverOnlyAChangedListAndKeepsOneThatWasNotAccepted() {
        relay = Arrays.asList(FlowCommandInfo.plain("Greet"));
        assertTrue(service.refresh());
        assertEquals("names are handed over in lower case",
                Arrays.asList(FlowCommandInfo.plain("greet")), handed.get(0));

        assertFalse("same list again", service.refresh());
        relay = null;
        assertFalse("no answer keeps what is registered", service.refresh());
        // Neither the repeated list nor the null answer reached the platform.
        assertEquals(1, handed.size());

        relay = new ArrayList<FlowCommandInfo>();
        accepts = false;
        // An empty list differs from the registered one, so it is handed over as the second entry.
        // The platform refuses it, and refresh returns false.
        assertFalse(service.refresh());
        accepts = true;
        // The refusal left the empty list unregistered, so the same list is handed over again as
        // the third entry and is accepted this time.
        assertTrue("a refused list is offered again", service.refresh());
        assertEquals(3, handed.size());
        assertTrue(handed.get(2).isEmpty());
    }
}
