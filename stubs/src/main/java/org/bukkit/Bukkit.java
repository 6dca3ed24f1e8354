// Stand-in for the Bukkit API's static entry point (org.bukkit.Bukkit): the one running server,
// set by the stand-in server, and the static shortcuts the plugin calls on it.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;

/**
 * Static access to the running {@link Server}. The stand-in server sets it once, before any
 * plugin is enabled.
 */
public final class Bukkit {

    private static volatile Server server;

    private Bukkit() {
    }

    /**
     * Sets the running server. A second, different server is refused, as a JVM hosts one server.
     */
    public static void setServer(final Server running) {
        // Unlike Bukkit, which refuses any second call, this accepts null or the same server
        // again.
        if (server != null && running != null && server != running) {
            throw new UnsupportedOperationException("The server is already set.");
        }
        server = running;
    }

    public static Server getServer() {
        return server;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }
}
