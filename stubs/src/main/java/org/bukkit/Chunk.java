// Stand-in for the Bukkit API's Chunk interface: the plugin only counts loaded chunks.
package org.bukkit;

/**
 * One loaded 16x16 column of a world.
 */
public interface Chunk {

    int getX();

    int getZ();

    World getWorld();
}
