package eu.mc.sync.logic.services.player;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The players who switched the Discord chat off for themselves ({@code /mcsync toggle}).
 *
 * <p>Every toggle is saved to the {@link Store} at once, so the mute survives a restart and
 * whatever reads the store directly (the {@code tellraw} selector of a JSON message) sees the same
 * players as {@link #isMuted}. Names are compared exactly, as the server spells them, which is
 * also how the {@code name=!} selector compares them.</p>
 */
public final class DiscordChatMutes {

    /** Where the muted names are kept between starts. */
    public interface Store {

        /** The muted names; empty when nothing is stored or the store cannot be read. */
        Set<String> load();

        /** Replaces the stored names with {@code muted}. */
        void save(Set<String> muted);
    }

    /** A store for platforms without a data folder: mutes last until the server stops. */
    public static final Store IN_MEMORY = new Store() {

        /** Replaced whole on every save, so a load never sees half a change. */
        private volatile Set<String> muted = Collections.emptySet();

        @Override
        public Set<String> load() {
            // A copy, so a caller changing the returned set leaves the stored names as they were.
            return new HashSet<String>(muted);
        }

        @Override
        public void save(Set<String> names) {
            // Copied and then wrapped: later changes to the caller's set do not show in what load
            // returns.
            muted = Collections.unmodifiableSet(new HashSet<String>(names));
        }
    };

    private final Store store;

    /** Read on every broadcast, from any thread; written only under the lock. */
    private final Set<String> muted = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public DiscordChatMutes(Store store) {
        this.store = store;
        // The store is read only here; from then on it is only written, so the set in memory is
        // the one that counts.
        Set<String> loaded = store.load();
        if (loaded != null) {
            for (String name : loaded) {
                if (name != null && !name.trim().isEmpty()) {
                    // Names are trimmed, as in toggle and isMuted, so all three compare the same
                    // spelling.
                    muted.add(name.trim());
                }
            }
        }
    }

    /**
     * Mutes an unmuted player and unmutes a muted one, and saves the change.
     *
     * @return whether the player is muted now
     */
    public synchronized boolean toggle(String player) {
        String name = player.trim();
        // remove returns true when the name was there, so a name that was not there ends up muted.
        boolean nowMuted = !muted.remove(name);
        if (nowMuted) {
            muted.add(name);
        }
        // Saved under the lock, so the saves arrive in the same order as the toggles and the last
        // one saved is the current state.
        store.save(new HashSet<String>(muted));
        return nowMuted;
    }

    /** Whether the player has the Discord chat switched off. */
    public boolean isMuted(String player) {
        // A null player is never muted.
        return player != null && muted.contains(player.trim());
    }
}
