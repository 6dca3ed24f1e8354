// Stand-in for the Bukkit API's Advancement interface: the plugin only reads the key.
package org.bukkit.advancement;

import org.bukkit.NamespacedKey;

/**
 * An advancement a player can complete.
 */
public interface Advancement {

    NamespacedKey getKey();
}
