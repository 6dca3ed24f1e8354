// Stand-in for the Bukkit API's EventPriority: the order in which listeners see an event.
package org.bukkit.event;

/**
 * When a handler sees an event, in this order; MONITOR handlers only watch the outcome.
 */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
