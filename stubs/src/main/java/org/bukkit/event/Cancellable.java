// Stand-in for the Bukkit API's Cancellable interface: an event a listener may cancel.
package org.bukkit.event;

/**
 * An event a listener may cancel, so that what it stands for does not happen.
 */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
