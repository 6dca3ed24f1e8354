package eu.mc.sync.bukkit.compat;

import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * The parts of the Bukkit API that chat and advancements go through, kept in one place: these are
 * the events and calls whose shape differs most between server versions and forks.
 */
public final class BukkitCompat {

    private BukkitCompat() {
    }

    /**
     * A listener that hands chat lines and completed advancements to the common logic.
     */
    public static Listener createListener(McSyncCommon common) {
        // Registering this listener is the caller's job.
        return new ChatAndAdvancements(common);
    }

    /**
     * Sends the message to every online player whose name passes the filter.
     *
     * <p>May be called off the main thread: the players are copied first, so a player joining
     * or leaving meanwhile does not disturb the loop.
     */
    public static void broadcast(Server server, String message, Predicate<String> filter) {
        // The filter receives only the name. Players who join after the copy are not messaged.
        List<Player> online = new ArrayList<>(server.getOnlinePlayers());
        for (Player player : online) {
            if (filter.test(player.getName())) {
                player.sendMessage(message);
            }
        }
    }

    /**
     * Chat and advancements. Public, with public handlers, as the server calls them by reflection.
     */
    public static final class ChatAndAdvancements implements Listener {

        private final McSyncCommon common;

        ChatAndAdvancements(McSyncCommon common) {
            this.common = common;
        }

        /** A cancelled chat line was never shown in game, so it is not sent on either. */
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onChat(AsyncPlayerChatEvent event) {
            // AsyncPlayerChatEvent may fire off the main thread, so common.onChat can be entered
            // from a chat thread.
            common.onChat(new ChatEvent(event.getPlayer().getName(), event.getMessage()));
        }

        /** Recipe unlocks arrive here too; the common logic leaves them out. */
        @EventHandler(priority = EventPriority.MONITOR)
        public void onAdvancement(org.bukkit.event.player.PlayerAdvancementDoneEvent event) {
            Advancement advancement = event.getAdvancement();
            // No key means nothing to name the advancement by, so the event is dropped.
            NamespacedKey key = advancement == null ? null : advancement.getKey();
            if (key == null) {
                return;
            }
            // The key's text form is "namespace:path", e.g. "minecraft:story/mine_stone".
            common.onAdvancement(new PlayerAdvancementDoneEvent(event.getPlayer().getName(), key.toString()));
        }
    }
}
