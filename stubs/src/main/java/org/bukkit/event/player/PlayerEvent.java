// Stand-in for the Bukkit API's PlayerEvent: an event about one player.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * An event about one player.
 */
public abstract class PlayerEvent extends Event {

    private final Player player;

    protected PlayerEvent(final Player player) {
        this(player, false);
    }

    protected PlayerEvent(final Player player, final boolean async) {
        super(async);
        this.player = player;
    }

    public final Player getPlayer() {
        return player;
    }
}
