/*
 * Tests CommandPattern, which parses an allowlist entry into words and matches typed commands word
 * by word. It also decides whether a command's usage line could lead to something the entry
 * allows. A * stands for one word, or at the end for one or more further words. Words match
 * without regard to case, after any leading slash and namespace are removed.
 */
package eu.mc.sync.logic.services.command;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CommandPatternTest {

    @Test
    public void matchesWordByWordWithWildcards() {
        CommandPattern add = CommandPattern.parse("whitelist add *");
        assertTrue(add.matches("whitelist add Alex"));
        // Leading spaces, the slash, the minecraft: namespace and upper case are all ignored.
        assertTrue(add.matches("  /minecraft:WHITELIST ADD Alex"));
        assertFalse("a trailing * needs a word", add.matches("whitelist add"));
        assertFalse(add.matches("whitelist remove Alex"));
        // The newline would let a second command ride along, so any control character fails the
        // match.
        assertFalse("a control character matches nothing", add.matches("whitelist add Alex\nop Alex"));

        // A trailing * takes the whole rest of the line, here three words.
        assertTrue(CommandPattern.parse("say *").matches("say hello there world"));
        assertFalse("no trailing *, no further words", CommandPattern.parse("whitelist list").matches("whitelist list x"));
        // tp * spawn needs exactly three words, so four words fail.
        assertFalse("a * inside stands for one word", CommandPattern.parse("tp * spawn").matches("tp Alex Bob spawn"));

        CommandPattern kick = CommandPattern.parse("kick");
        assertTrue("a bare name admits any arguments", kick.matches("kick Alex being rude"));
        // An entry that starts with * names no command, so parse returns null.
        assertNull("an entry must name its command", CommandPattern.parse("* add"));
    }

    @Test
    public void usagesPrecedingAnEntry() {
        // usageWords strips the slash and namespace and lower-cases the words, but keeps <player
        // name> as one word despite its space.
        assertEquals(Arrays.asList("whitelist", "add", "<player name>"),
                CommandPattern.usageWords("/minecraft:Whitelist add <player name>"));

        CommandPattern add = CommandPattern.parse("whitelist add *");
        assertTrue(add.couldPrecede(CommandPattern.usageWords("whitelist add <player>")));
        // A usage that is a prefix of the entry's words is accepted.
        assertTrue("a shorter usage leads towards it", add.couldPrecede(CommandPattern.usageWords("whitelist")));
        // A choice group such as (add|remove) fits when one of its options matches the entry's
        // word; (on|off) has no add.
        assertTrue(add.couldPrecede(CommandPattern.usageWords("whitelist (add|remove) <player>")));
        assertFalse(add.couldPrecede(CommandPattern.usageWords("whitelist (on|off)")));
        assertFalse(add.couldPrecede(CommandPattern.usageWords("op <player>")));

        CommandPattern list = CommandPattern.parse("whitelist list");
        assertTrue(list.couldPrecede(CommandPattern.usageWords("whitelist list [page]")));
        // The entry ends after list, so a required <page> could never be left off, while the
        // optional [page] can be.
        assertFalse("a required extra word cannot be left out",
                list.couldPrecede(CommandPattern.usageWords("whitelist list <page>")));
    }
}
