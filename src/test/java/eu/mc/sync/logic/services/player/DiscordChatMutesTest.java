/*
 * Checks DiscordChatMutes, which keeps a set of muted player names, writes it through a Store
 * after each toggle and reads it back when a new instance is created.
 */
package eu.mc.sync.logic.services.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DiscordChatMutesTest {

    /** A store that remembers what was saved last. */
    private static final class Saved implements DiscordChatMutes.Store {
        private Set<String> names = new HashSet<String>();

        @Override
        public Set<String> load() {
            // Returns a copy, so the checks made through the returned set cannot change what was
            // saved.
            return new HashSet<String>(names);
        }

        @Override
        public void save(Set<String> muted) {
            // Copies the set, so later changes made by the caller do not alter the saved state.
            names = new HashSet<String>(muted);
        }
    }

    @Test
    public void toggleFlipsAndIsSavedForTheNextStart() {
        Saved store = new Saved();
        DiscordChatMutes mutes = new DiscordChatMutes(store);

        assertTrue(mutes.toggle("Alex"));
        assertTrue(mutes.isMuted("Alex"));
        assertFalse(mutes.isMuted("Sam"));
        assertEquals(Collections.singleton("Alex"), store.load());
        // A new instance on the same store reads the mute back.
        assertTrue(new DiscordChatMutes(store).isMuted("Alex"));

        // A second toggle unmutes the player, returns false and saves an empty set.
        assertFalse(mutes.toggle("Alex"));
        assertFalse(mutes.isMuted("Alex"));
        assertTrue(store.load().isEmpty());
    }
}
