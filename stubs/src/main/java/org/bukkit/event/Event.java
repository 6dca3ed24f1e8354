// Stand-in for the Bukkit API's Event class: something that happened on the server, handed to the
// plugins' listeners by the PluginManager.
package org.bukkit.event;

/**
 * Something that happened on the server.
 */
public abstract class Event {

    private final boolean async;

    /** An event fired on the main thread. */
    protected Event() {
        this(false);
    }

    /** @param async true when the event is fired off the main thread. */
    protected Event(final boolean async) {
        this.async = async;
    }

    /** Whether the event is fired off the main thread. */
    public final boolean isAsynchronous() {
        return async;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
