// Stand-in for the Bukkit API's PluginManager interface: event listeners and event dispatch.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/**
 * Hands events to the listeners plugins registered.
 */
public interface PluginManager {

    /**
     * Registers every public method of the listener that carries
     * {@link org.bukkit.event.EventHandler} and takes one event parameter.
     */
    void registerEvents(Listener listener, Plugin plugin);

    /**
     * Hands the event to every listener method registered for its type (or a supertype), in the
     * order of their {@link org.bukkit.event.EventPriority}, leaving out the handlers with
     * {@code ignoreCancelled} once the event is cancelled. A failing handler is logged and does
     * not stop the others.
     */
    void callEvent(Event event);
}
