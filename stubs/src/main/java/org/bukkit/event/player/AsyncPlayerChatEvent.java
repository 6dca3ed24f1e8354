// Stand-in for the Bukkit API's AsyncPlayerChatEvent: a chat line, usually fired off the main thread.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * A player sent a chat line. Cancelled, it is shown to no one.
 */
public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {

    private String message;
    private boolean cancelled;

    public AsyncPlayerChatEvent(final boolean async, final Player player, final String message) {
        super(player, async);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }
}
