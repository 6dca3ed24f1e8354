/*
 * Checks FlowCommandInfo: the usage line built from a command's arguments, the number of arguments
 * a player must type, and equality across the whole definition.
 */
package eu.mc.sync.logic.services.flowcommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import org.junit.Test;

public class FlowCommandInfoTest {

    /**
     * Builds an argument with an empty description, so only the name, the type and the required
     * flag vary between cases.
     */
    private static FlowCommandInfo.Arg arg(String name, String type, boolean required) {
        return new FlowCommandInfo.Arg(name, type, "", required);
    }

    @Test
    public void usageMarksOptionalArgumentsAndPositionsCountTowardsTheRequired() {
        FlowCommandInfo greet = new FlowCommandInfo("greet", "Greets",
                Arrays.asList(arg("target", "player", true), arg("loud", "bool", false)));
        // Required arguments are shown in angle brackets and optional ones in square brackets,
        // after the slash and the command name.
        assertEquals("/greet <target> [loud]", greet.usage());
        // Only target is required and it comes first, so the count is 1.
        assertEquals(1, greet.requiredCount());

        // An optional argument in front of a required one must be typed too.
        FlowCommandInfo gift = new FlowCommandInfo("gift", null,
                Arrays.asList(arg("amount", "int", false), arg("target", "player", true)));
        // amount is optional but sits in front of the required target, so the expected count is 2,
        // the position of the last required argument.
        assertEquals(2, gift.requiredCount());
        // plain builds a command with no arguments, giving a required count of 0 and a usage of
        // only the slash and the name.
        assertEquals(0, FlowCommandInfo.plain("ping").requiredCount());
        assertEquals("/ping", FlowCommandInfo.plain("ping").usage());
    }

    @Test
    public void equalOnlyWhenTheWholeDefinitionIsTheSame() {
        FlowCommandInfo one = new FlowCommandInfo("greet", "Greets", Arrays.asList(arg("target", "player", true)));
        // The type is written PLAYER here; equality and the hash code are expected to ignore the
        // case of the type.
        FlowCommandInfo same = new FlowCommandInfo("greet", "Greets", Arrays.asList(arg("target", "PLAYER", true)));
        assertEquals(one, same);
        assertEquals(one.hashCode(), same.hashCode());
        // Flipping the required flag, changing the type or changing the description each makes the
        // definitions differ.
        assertNotEquals(one, new FlowCommandInfo("greet", "Greets", Arrays.asList(arg("target", "player", false))));
        assertNotEquals(one, new FlowCommandInfo("greet", "Greets", Arrays.asList(arg("target", "string", true))));
        assertNotEquals(one, new FlowCommandInfo("greet", "Says hello", Arrays.asList(arg("target", "player", true))));
    }
}
