/*
 * Stand-in for a Paper/Spigot server: the player files a server keeps in its directory
 * (whitelist.json, ops.json, usercache.json, world/stats/). Part of the plain stand-in server that
 * loads the MC-Sync plugin jar; not a Minecraft server.
 */
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.bukkit.Statistic;

/**
 * The server's player files, in the shape a vanilla server writes them, so that whatever reads
 * a real server directory reads this one too. Players are identified as on a server in offline
 * mode: the UUID follows from the name.
 */
final class PlayerFiles {

    /** The world data version written into stats files (that of Minecraft 1.20.4). */
    private static final int DATA_VERSION = 3700;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final File serverDir;

    PlayerFiles(final File serverDir) {
        this.serverDir = serverDir;
    }

    /** The UUID an offline-mode server gives the name. */
    static UUID uuidOf(final String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The players of a list file (whitelist.json, ops.json, usercache.json), as name by UUID. */
    synchronized Map<UUID, String> read(final String listFile) {
        final Map<UUID, String> players = new LinkedHashMap<>();
        final File file = new File(serverDir, listFile);
        if (!file.isFile()) {
            return players;
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            final List<Map<String, Object>> entries = GSON.fromJson(reader,
                new TypeToken<List<Map<String, Object>>>() { }.getType());
            if (entries != null) {
                for (final Map<String, Object> entry : entries) {
                    final Object uuid = entry.get("uuid");
                    final Object name = entry.get("name");
                    if (uuid != null && name != null) {
                        players.put(UUID.fromString(String.valueOf(uuid)), String.valueOf(name));
                    }
                }
            }
        } catch (final IOException | RuntimeException e) {
            ServerLog.server().warn("Could not read " + listFile + ": " + e.getMessage());
        }
        return players;
    }

    /**
     * Writes a list file. ops.json entries also carry the permission level a vanilla server
     * gives an operator.
     */
    synchronized void write(final String listFile, final Map<UUID, String> players) {
        final List<Map<String, Object>> entries = new ArrayList<>();
        for (final Map.Entry<UUID, String> player : players.entrySet()) {
            final Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("uuid", player.getKey().toString());
            entry.put("name", player.getValue());
            if ("ops.json".equals(listFile)) {
                // Fixed at 4, where a vanilla server takes the op-permission-level of
                // server.properties (4 unless changed there).
                entry.put("level", 4);
                entry.put("bypassesPlayerLimit", false);
            }
            entries.add(entry);
        }
        writeJson(new File(serverDir, listFile), GSON.toJsonTree(entries));
    }

    /** Adds the player to a list file; false when already there. */
    synchronized boolean add(final String listFile, final String name) {
        final Map<UUID, String> players = read(listFile);
        final UUID uuid = uuidOf(name);
        if (players.containsKey(uuid)) {
            return false;
        }
        players.put(uuid, name);
        write(listFile, players);
        return true;
    }

    /** Removes the player from a list file; false when not there. */
    synchronized boolean remove(final String listFile, final String name) {
        final Map<UUID, String> players = read(listFile);
        if (players.remove(uuidOf(name)) == null) {
            return false;
        }
        write(listFile, players);
        return true;
    }

    /** The player's statistics from world/stats/&lt;uuid&gt;.json; all zero when there is none. */
    synchronized Map<Statistic, Integer> readStatistics(final UUID player) {
        final Map<Statistic, Integer> values = new EnumMap<>(Statistic.class);
        for (final Statistic statistic : Statistic.values()) {
            values.put(statistic, 0);
        }
        final File file = statsFile(player);
        if (!file.isFile()) {
            return values;
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            final JsonObject custom = JsonParser.parseReader(reader).getAsJsonObject()
                .getAsJsonObject("stats").getAsJsonObject("minecraft:custom");
            for (final Statistic statistic : Statistic.values()) {
                final JsonElement value = custom == null ? null : custom.get(keyOf(statistic));
                if (value != null) {
                    values.put(statistic, value.getAsInt());
                }
            }
        } catch (final IOException | RuntimeException e) {
            ServerLog.server().warn("Could not read " + file + ": " + e.getMessage());
        }
        return values;
    }

    /** Writes the player's statistics to world/stats/&lt;uuid&gt;.json. */
    synchronized void writeStatistics(final UUID player, final Map<Statistic, Integer> values) {
        final JsonObject custom = new JsonObject();
        for (final Map.Entry<Statistic, Integer> value : values.entrySet()) {
            custom.addProperty(keyOf(value.getKey()), value.getValue());
        }
        final JsonObject stats = new JsonObject();
        stats.add("minecraft:custom", custom);
        final JsonObject root = new JsonObject();
        root.add("stats", stats);
        root.addProperty("DataVersion", DATA_VERSION);
        writeJson(statsFile(player), root);
    }

    private File statsFile(final UUID player) {
        return new File(new File(new File(serverDir, "world"), "stats"), player + ".json");
    }

    /** The vanilla key of a statistic; play time has been "play_time" since Minecraft 1.17. */
    private static String keyOf(final Statistic statistic) {
        if (statistic == Statistic.PLAY_ONE_MINUTE) {
            return "minecraft:play_time";
        }
        // Every statistic, typed ones too, gets its lowercase enum name under minecraft:custom;
        // vanilla files keep block, item and entity statistics in sections of their own, and some
        // custom keys differ, such as minecraft:drop.
        return "minecraft:" + statistic.name().toLowerCase(Locale.ROOT);
    }

    private static void writeJson(final File file, final JsonElement json) {
        try {
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                GSON.toJson(json, writer);
            }
        } catch (final IOException e) {
            ServerLog.server().warn("Could not write " + file + ": " + e.getMessage());
        }
    }
}
