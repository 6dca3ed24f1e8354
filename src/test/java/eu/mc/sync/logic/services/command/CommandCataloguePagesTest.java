/*
 * Tests the helpers that turn a command catalogue text into a sorted, de-duplicated list of lines.
 * They also fingerprint that list and split it into pages of PAGE_SIZE entries for upload.
 */
package eu.mc.sync.logic.services.command;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class CommandCataloguePagesTest {

    @Test
    public void sameCommandsInAnyOrderKeepTheFingerprint() {
        // linesOf trims each line and drops blank lines, lines starting with #, and the second say
        // line, then sorts, so ban comes before say.
        List<String> lines = CommandCataloguePages.linesOf("say <message>\n# note\n\r\n  ban <player>\nsay <message>\n");
        assertEquals(Arrays.asList("ban <player>", "say <message>"), lines);
        // The fingerprint is taken from the normalised list, so reordering the text keeps it,
        // while removing a command changes it.
        String fingerprint = CommandCataloguePages.fingerprint(lines);
        assertEquals(fingerprint, CommandCataloguePages.fingerprint(CommandCataloguePages.linesOf("ban <player>\nsay <message>")));
        assertNotEquals(fingerprint, CommandCataloguePages.fingerprint(CommandCataloguePages.linesOf("ban <player>")));
    }

    @Test
    public void pagesCoverTheListOnce() {
        List<String> commands = new ArrayList<String>();
        for (int i = 0; i < CommandCataloguePages.PAGE_SIZE + 5; i++) {
            commands.add("command" + i);
        }
        // Zero commands still give one page.
        assertEquals("an empty catalogue is still sent", 1, CommandCataloguePages.pageCount(0));
        // PAGE_SIZE + 5 commands need two pages: one full page and one holding the last five.
        assertEquals(2, CommandCataloguePages.pageCount(commands.size()));
        assertEquals(commands.subList(0, CommandCataloguePages.PAGE_SIZE), CommandCataloguePages.page(commands, 1));
        assertEquals(commands.subList(CommandCataloguePages.PAGE_SIZE, commands.size()), CommandCataloguePages.page(commands, 2));
        // A page past the last gives an empty list rather than an error.
        assertTrue(CommandCataloguePages.page(commands, 3).isEmpty());
    }
}
