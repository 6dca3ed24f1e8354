/*
 * Stand-in for a Paper/Spigot server: the one world ("world"). Part of the plain stand-in server
 * that loads the MC-Sync plugin jar; not a Minecraft server, and no world simulation: only what
 * a plugin can read of the world.
 */
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

/**
 * The overworld. Its entities are the players in it (the stand-in has no mobs), and the chunks
 * it has loaded are those within the view distance of a player, as a server keeps them.
 */
final class StandInWorld implements World {

    private final String name;
    private final int viewDistance;
    private final StandInServer server;

    StandInWorld(final String name, final int viewDistance, final StandInServer server) {
        this.name = name;
        this.viewDistance = viewDistance;
        this.server = server;
    }

    /** Where players appear: the middle of the spawn block. */
    Location spawn() {
        return new Location(this, 0.5, 64.0, 0.5);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Environment getEnvironment() {
        return Environment.NORMAL;
    }

    @Override
    public Chunk[] getLoadedChunks() {
        // Keyed by position, so chunks in sight of several players count once.
        final Set<Long> positions = new LinkedHashSet<>();
        // With no player online this gives no chunks, unlike a real server, which by default also
        // keeps the spawn area loaded.
        for (final Entity player : getEntities()) {
            final Location at = player.getLocation();
            final int chunkX = at.getBlockX() >> 4;
            final int chunkZ = at.getBlockZ() >> 4;
            for (int x = chunkX - viewDistance; x <= chunkX + viewDistance; x++) {
                for (int z = chunkZ - viewDistance; z <= chunkZ + viewDistance; z++) {
                    positions.add(((long) x << 32) | (z & 0xFFFFFFFFL));
                }
            }
        }
        final Chunk[] chunks = new Chunk[positions.size()];
        int i = 0;
        for (final long position : positions) {
            chunks[i++] = new LoadedChunk((int) (position >> 32), (int) position);
        }
        return chunks;
    }

    @Override
    public List<Entity> getEntities() {
        final List<Entity> entities = new ArrayList<>();
        for (final StandInPlayer player : server.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                entities.add(player);
            }
        }
        return entities;
    }

    /** One loaded chunk of this world. */
    private final class LoadedChunk implements Chunk {

        private final int x;
        private final int z;

        LoadedChunk(final int x, final int z) {
            this.x = x;
            this.z = z;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public World getWorld() {
            return StandInWorld.this;
        }
    }
}
