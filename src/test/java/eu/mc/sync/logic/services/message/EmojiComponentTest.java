/*
 * Tests EmojiComponent.isSafe, which judges a JSON chat component, and tellraw, which turns a safe
 * component into a console command that skips the muted players. The safe cases use text, colour,
 * bold, font and nested extra parts. The unsafe ones carry click or hover events, selectors, NBT
 * reads or translation arguments, or are not strict JSON.
 */
package eu.mc.sync.logic.services.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class EmojiComponentTest {

    @Test
    public void plainFormattingIsSafe() {
        assertTrue(EmojiComponent.isSafe("\"hi\""));
        // A hex colour, a custom font and an extra array that mixes an object with a string are
        // all accepted.
        assertTrue(EmojiComponent.isSafe("{\"text\":\"<Alex> \",\"color\":\"#5865F2\",\"bold\":true,"
                + "\"extra\":[{\"text\":\"\\u263a\",\"font\":\"mcsync:emoji\"},\"!\"]}"));
    }

    @Test
    public void anythingThatRunsResolvesOrIsMalformedIsUnsafe() {
        // Besides active parts, the list covers a bad colour, a component without text, an empty
        // array, unquoted keys, trailing text, a raw line break inside a string and null.
        String[] unsafe = {
            "{\"text\":\"x\",\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/op Alex\"}}",
            "{\"text\":\"x\",\"hoverEvent\":{\"action\":\"show_text\",\"contents\":\"y\"}}",
            "{\"selector\":\"@a\"}",
            "{\"nbt\":\"Inventory\",\"entity\":\"@p\"}",
            "{\"translate\":\"%s\",\"with\":[{\"selector\":\"@a\"}]}",
            "[\"a\",{\"text\":\"b\",\"extra\":[{\"selector\":\"@e\"}]}]",
            // the same key twice: every value is checked, not only the one a tree would keep
            "{\"text\":{\"nbt\":\"x\"},\"text\":\"ok\"}",
            "{\"text\":\"x\",\"color\":\"not a colour\"}",
            "{\"color\":\"red\"}",
            "[]",
            "{text:\"lenient\"}",
            "\"a\" trailing",
            "{\"text\":\"line\nbreak\"}",
            null,
        };
        for (String component : unsafe) {
            assertFalse(String.valueOf(component), EmojiComponent.isSafe(component));
        }
        // Wraps a string in 40 levels of arrays; the test expects a nesting this deep to be
        // refused.
        String deep = "\"x\"";
        for (int i = 0; i < 40; i++) {
            deep = "[" + deep + "]";
        }
        assertFalse(EmojiComponent.isSafe(deep));
    }

    @Test
    public void tellrawLeavesOutTheMutedPlayers() {
        // With no muted players, the selector is a plain @a.
        assertEquals("tellraw @a {\"text\":\"hi\"}",
                EmojiComponent.tellraw("{\"text\":\"hi\"}", Collections.<String>emptySet()));
        // Each muted name is excluded with name=!, and the expected order is natural string order.
        // A name that is not a plain word is quoted, with its inner quotes escaped.
        assertEquals("tellraw @a[name=!Alex,name=!Sam_1,name=!\"odd \\\"name\\\"\"] \"hi\"",
                EmojiComponent.tellraw("\"hi\"", new HashSet<String>(Arrays.asList("Sam_1", "odd \"name\"", "Alex"))));
        // tellraw throws IllegalArgumentException for an unsafe component instead of building a
        // command.
        try {
            EmojiComponent.tellraw("{\"selector\":\"@a\"}", Collections.<String>emptySet());
            throw new AssertionError("an unsafe component reached the console command");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }
}
