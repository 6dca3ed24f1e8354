package eu.mc.sync.logic.services.rank;

import eu.mc.sync.logic.services.report.ErrorReporter;
import eu.mc.sync.platform.PlatformAdapter;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

/**
 * Reports a player's LuckPerms groups whenever they change, so the relay can give the
 * matching Discord roles.
 *
 * <p>LuckPerms is optional. Its API is only touched inside {@link Subscriber}, a class
 * of its own that the JVM loads on first use: on a server without LuckPerms that load
 * fails with a {@link NoClassDefFoundError} (API missing) or
 * {@link LuckPermsProvider#get()} throws an {@link IllegalStateException} (plugin not
 * enabled), both caught in {@link #attach}, and MC-Sync runs on without ranks.
 *
 * <p>LuckPerms recalculates a user's data on every join and after every change; only a
 * group set that differs from the last one seen for the player is sent. The first one
 * seen for a player -- usually on joining -- counts as a change, so the relay learns
 * the groups again after a change made while the player was away.
 */
public final class LuckPermsRanks {

    /** Players whose groups are remembered at most; LuckPerms also loads offline users. */
    static final int MAX_PLAYERS = 1000;

    /** Last group set seen per player, by lower-case name; the eldest entry goes first. */
    private static final Map<String, List<String>> LAST_KNOWN =
            new LinkedHashMap<String, List<String>>(16, 0.75f, true) {
                // The true passed to the constructor orders entries by access, so the get in
                // observe refreshes an entry too. A put that brings the map to 1001 entries drops
                // the entry used longest ago.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, List<String>> eldest) {
                    // Because of the access order even get changes the map, so every access goes
                    // through the LAST_KNOWN lock.
                    return size() > MAX_PLAYERS;
                }
            };

    /** The event subscription while attached; typed as AutoCloseable so no LuckPerms type shows here. */
    private static AutoCloseable subscription;

    private LuckPermsRanks() {
    }

    /** Where a change goes: the interaction queue, as {@code rank_changed}. */
    public interface Sink {
        void rankChanged(String player, List<String> groups);
    }

    /**
     * Starts listening to LuckPerms, when it is there. Without it this only writes a
     * debug line.
     */
    public static synchronized void attach(PlatformAdapter platform, Sink sink) {
        // Detaching first means a second attach leaves no earlier subscription running and starts
        // with no groups remembered.
        detach();
        try {
            // The first use of Subscriber loads it, so a missing LuckPerms shows up as an error
            // here and nowhere else.
            subscription = Subscriber.subscribe(platform, sink);
            platform.logDebug("LuckPerms found: group changes are reported.");
        } catch (NoClassDefFoundError absent) {
            platform.logDebug("LuckPerms is not installed: no group changes are reported.");
        } catch (IllegalStateException notLoaded) {
            platform.logDebug("LuckPerms is not enabled: no group changes are reported.");
        }
    }

    /** Stops listening and forgets every player's groups. */
    public static synchronized void detach() {
        if (subscription != null) {
            try {
                subscription.close();
            } catch (Exception ignored) {
                // LuckPerms may already be shutting down; the subscription dies with it.
            }
            subscription = null;
        }
        // The map has its own lock because observe and forget run without the class lock, on
        // LuckPerms threads.
        synchronized (LAST_KNOWN) {
            LAST_KNOWN.clear();
        }
    }

    /** Drops what is known of a player who left; their next groups are reported anew. */
    public static void forget(String player) {
        if (player == null) {
            return;
        }
        synchronized (LAST_KNOWN) {
            // Lower case, as observe stores the key.
            LAST_KNOWN.remove(player.toLowerCase(Locale.ROOT));
        }
    }

    /** Sends the groups when they differ from the last ones seen for the player. */
    static void observe(PlatformAdapter platform, Sink sink, String player, List<String> groups) {
        // Locale.ROOT keeps the key from depending on the server's locale, such as a Turkish
        // dotted i.
        String key = player.toLowerCase(Locale.ROOT);
        synchronized (LAST_KNOWN) {
            // An unknown player gives null, which equals no list, so a player's first set is
            // always sent, even an empty one.
            if (groups.equals(LAST_KNOWN.get(key))) {
                return;
            }
            // The set is remembered before it is sent. If the sink throws, the same set is not
            // sent again until it changes or the player is forgotten.
            LAST_KNOWN.put(key, groups);
        }
        // The sink is called outside the lock, so a slow sink does not hold up other players'
        // events.
        try {
            sink.rankChanged(displayName(platform, player), groups);
        } catch (RuntimeException e) {
            // Thrown on a LuckPerms thread, which would only log it; report it as ours.
            platform.logDebug("Could not report the groups of " + player + ": " + e);
            ErrorReporter.capture("ranks", e);
        }
    }

    /**
     * The name as the server shows it: LuckPerms may keep usernames in lower case, the
     * rest of MC-Sync's interactions use the name the player has online.
     */
    private static String displayName(PlatformAdapter platform, String player) {
        // The first online name that matches ignoring case wins; a player who is not online keeps
        // the LuckPerms spelling.
        for (String online : platform.onlinePlayers()) {
            if (online.equalsIgnoreCase(player)) {
                return online;
            }
        }
        return player;
    }

    /** Everything that touches LuckPerms' API, loaded only when {@link #attach} runs. */
    private static final class Subscriber {

        static AutoCloseable subscribe(final PlatformAdapter platform, final Sink sink) {
            // The subscription is only ever used through close(), which is why attach can keep it
            // as an AutoCloseable.
            return LuckPermsProvider.get().getEventBus().subscribe(UserDataRecalculateEvent.class,
                    new Consumer<UserDataRecalculateEvent>() {
                        @Override
                        public void accept(UserDataRecalculateEvent event) {
                            User user = event.getUser();
                            String name = user.getUsername();
                            // Without a name there is no player to tell the relay about.
                            if (name != null && !name.isEmpty()) {
                                observe(platform, sink, name, groupsOf(user));
                            }
                        }
                    });
        }

        /**
         * The groups the user is directly a member of, sorted so that the same
         * membership always compares equal; negated memberships do not count.
         */
        static List<String> groupsOf(User user) {
            // The TreeSet sorts the groups and drops duplicates: vip, admin, vip gives [admin,
            // vip].
            Set<String> groups = new TreeSet<String>();
            for (InheritanceNode node : user.getNodes(NodeType.INHERITANCE)) {
                // A false value marks a negated membership, which does not count.
                if (node.getValue()) {
                    groups.add(node.getGroupName());
                }
            }
            return Collections.unmodifiableList(new ArrayList<String>(groups));
        }
    }
}
