// Stand-in for the Bukkit API's World interface: only the members the plugin calls.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Entity;

/**
 * One loaded world.
 */
public interface World {

    /** The kind of world. */
    enum Environment {
        NORMAL,
        NETHER,
        THE_END
    }

    String getName();

    Environment getEnvironment();

    Chunk[] getLoadedChunks();

    List<Entity> getEntities();
}
