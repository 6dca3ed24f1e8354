// Stand-in for the Bukkit API's Entity interface: only the members the plugin calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Anything that lives in a world.
 */
public interface Entity {

    UUID getUniqueId();

    World getWorld();

    Location getLocation();
}
