// Stand-in for the Bukkit API's PlayerDeathEvent: only the members the plugin and the server use.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * A player died; the death message is shown to everyone unless set to null.
 */
public class PlayerDeathEvent extends Event {

    private final Player player;
    private String deathMessage;

    public PlayerDeathEvent(final Player player, final String deathMessage) {
        this.player = player;
        this.deathMessage = deathMessage;
    }

    /** The player who died. */
    public Player getEntity() {
        return player;
    }

    public String getDeathMessage() {
        return deathMessage;
    }

    public void setDeathMessage(final String deathMessage) {
        this.deathMessage = deathMessage;
    }
}
