/*
 * Tests InternalQuery, which recognises the catalogue and continuations commands the plugin
 * answers itself. It filters the platform's answers through a CommandPolicy, so only commands that
 * policy could allow are listed.
 */
package eu.mc.sync.logic.services.command;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InternalQueryTest {

    private final TestPlatform platform = new TestPlatform();
    private final CommandPolicy whitelist = new CommandPolicy("whitelist", "say *");

    @Test
    public void commandListsShowOnlyWhatThePolicyCouldAllow() {
        // Recognition ignores leading spaces, a slash and case.
        assertTrue(InternalQuery.is(" /Catalogue whitelist"));
        assertFalse(InternalQuery.is("list"));
        // Of TestPlatform's five catalogue lines, the whitelist policy keeps only whitelist add
        // and whitelist list. The word after catalogue is passed to the platform as the prefix.
        assertEquals("whitelist add <player>\nwhitelist list", InternalQuery.answer("catalogue whitelist", platform, null, whitelist));
        assertEquals("whitelist", platform.catalogueAskedFor);
        assertEquals("say <message>\nwhitelist add <player>\nwhitelist list",
                InternalQuery.allowedOnly(platform.catalogue, new CommandPolicy("allow", "say *")));
        // Mode off allows nothing, so the list is empty text.
        assertEquals("", InternalQuery.allowedOnly(platform.catalogue, new CommandPolicy("off", "")));

        // Of the platform's two continuations, op Alex is dropped by the whitelist policy.
        assertEquals("whitelist add Alex", InternalQuery.answer("continuations whitelist add ", platform, null, whitelist));
        assertEquals("the trailing space is typed text", "whitelist add ", platform.continuationsAskedFor);
    }
}
