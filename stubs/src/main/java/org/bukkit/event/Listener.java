// Stand-in for the Bukkit API's Listener marker interface.
package org.bukkit.event;

/**
 * A class whose {@link EventHandler} methods receive events.
 */
public interface Listener {
}
