package eu.mc.sync.bukkit;

import eu.mc.sync.logic.McSyncCommon;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Hands joins, quits and deaths to the common logic, as loader-independent events.
 *
 * <p>The handlers run at MONITOR: they only report what happened, after every other plugin had
 * its say.
 */
public class CoreListener implements Listener {

    /**
     * Only player names are passed on; the core sees no Bukkit objects.
     */
    private final McSyncCommon common;

    public CoreListener(McSyncCommon common) {
        this.common = common;
    }

    /**
     * MONITOR handlers must not change the event; these only read it.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        common.onJoin(new eu.mc.sync.logic.model.player.PlayerJoinEvent(event.getPlayer().getName()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        common.onQuit(new eu.mc.sync.logic.model.player.PlayerQuitEvent(event.getPlayer().getName()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        // getEntity() is the player who died, so the name is always available even when the
        // message is not.
        Player player = event.getEntity();
        // The death message may have been removed by another plugin; the common logic then
        // words the death itself.
        common.onDeath(new eu.mc.sync.logic.model.player.PlayerDeathEvent(player.getName(),
                event.getDeathMessage()));
    }
}
