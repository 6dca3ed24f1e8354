package eu.mc.sync.logic.services.command;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Summarizes the player statistics a server has recorded in {@code <world>/stats/<uuid>.json}, for
 * platforms that offer none of their own: the players with the most play time, each with deaths
 * and kills.
 *
 * <p>Both layouts of the file are read: the current one ({@code "stats": {"minecraft:custom":
 * {"minecraft:play_time": n, ...}}}, with {@code play_one_minute} before it was renamed) and the
 * flat one of older servers ({@code "stat.playOneMinute": n}). Names come from the server's
 * {@code usercache.json}; a player it does not know is shown by UUID.
 */
public final class StatsFiles {

    /** Players listed at most, so the answer fits a Discord message. */
    static final int TOP = 10;

    static final String HEADING = "Top players by play time:";
    static final String NONE = "No player statistics recorded yet.";

    private static final int TICKS_PER_SECOND = 20;

    private StatsFiles() {
    }

    /**
     * @param serverDirectory the server's root directory (where server.properties lives)
     * @return the summary; {@value #NONE} when nothing is recorded or readable
     */
    public static String read(File serverDirectory) {
        // listFiles gives null when the stats folder is missing, is not a directory or cannot be
        // read. The filter keeps only regular files ending in .json.
        File[] files = new File(new File(serverDirectory, worldName(serverDirectory)), "stats").listFiles(
                new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.isFile() && file.getName().endsWith(".json");
                    }
                });
        // A missing folder and an empty one both end here, before usercache.json is read at all.
        if (files == null || files.length == 0) {
            return NONE;
        }
        Map<String, String> names = userNames(new File(serverDirectory, "usercache.json"));
        List<Record> records = new ArrayList<Record>();
        for (File file : files) {
            JsonElement root = json(file);
            if (root != null && root.isJsonObject()) {
                // The file name without ".json" is taken as the UUID, e.g. "1a2b.json" gives
                // "1a2b".
                String uuid = file.getName().substring(0, file.getName().length() - ".json".length());
                // Lowercased because userNames keys its map in lower case, so the case of a file
                // name does not matter.
                String name = names.get(uuid.toLowerCase(Locale.ROOT));
                // Files that parse to anything but an object are skipped. The others count even
                // when every figure is missing.
                records.add(Record.of(name == null ? uuid : name, root.getAsJsonObject()));
            }
        }
        return summary(records);
    }

    /**
     * The players ranked by play time (then by name), at most {@value #TOP}; the one text every
     * platform gives, however it learns the figures.
     */
    public static String summary(List<Record> records) {
        if (records.isEmpty()) {
            return NONE;
        }
        // Sorts the caller's list in place. Higher play time comes first; equal times are ordered
        // by name, ignoring case.
        Collections.sort(records, new Comparator<Record>() {
            @Override
            public int compare(Record left, Record right) {
                int byTime = Long.compare(right.playTicks, left.playTicks);
                return byTime != 0 ? byTime : left.name.compareToIgnoreCase(right.name);
            }
        });
        StringBuilder summary = new StringBuilder(HEADING);
        // Fewer than TOP records are all listed; more are cut at TOP.
        for (int i = 0; i < Math.min(TOP, records.size()); i++) {
            Record record = records.get(i);
            summary.append('\n').append(i + 1).append(". ").append(record.name)
                    .append(": played ").append(playTime(record.playTicks))
                    .append(", ").append(record.deaths).append(" deaths")
                    .append(", ").append(record.mobKills).append(" mob kills")
                    .append(", ").append(record.playerKills).append(" player kills");
        }
        return summary.toString();
    }

    /** Play time from ticks: {@code 2h 05m}, or {@code 45m} under an hour. */
    static String playTime(long ticks) {
        // Integer division drops partial minutes. For example, 150000 ticks is 7500 s, which is
        // 125 min, shown as "2h 05m". Anything under 1200 ticks shows as "0m".
        long minutes = ticks / TICKS_PER_SECOND / 60;
        return minutes >= 60
                ? String.format(Locale.ROOT, "%dh %02dm", minutes / 60, minutes % 60)
                : minutes + "m";
    }

    /** The string member {@code key} of a JSON object, or null; shared with {@link WhitelistFile}. */
    static String text(JsonElement element, String key) {
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        JsonElement value = element.getAsJsonObject().get(key);
        // A number primitive comes back as its text. JsonNull, arrays and objects give null.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /** The world folder: server.properties' level-name, "world" when it names none. */
    private static String worldName(File serverDirectory) {
        Properties properties = new Properties();
        File file = new File(serverDirectory, "server.properties");
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                properties.load(in);
            } catch (IOException | IllegalArgumentException e) {
                // An unreadable file leaves the server's own default.
            }
        }
        // A missing, empty or blank level-name all fall back to "world".
        String name = properties.getProperty("level-name", "").trim();
        return name.isEmpty() ? "world" : name;
    }

    /** UUID (lowercased) to name, from usercache.json: {@code [{"name": ..., "uuid": ...}, ...]}. */
    private static Map<String, String> userNames(File file) {
        Map<String, String> names = new HashMap<String, String>();
        JsonElement root = json(file);
        if (root != null && root.isJsonArray()) {
            for (JsonElement entry : root.getAsJsonArray()) {
                String uuid = text(entry, "uuid");
                String name = text(entry, "name");
                if (uuid != null && name != null) {
                    // When a UUID appears twice, the later entry wins.
                    names.put(uuid.toLowerCase(Locale.ROOT), name);
                }
            }
        }
        return names;
    }

    private static JsonElement json(File file) {
        if (!file.isFile()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            // Gson returns null for an empty file; every caller treats null as "nothing readable".
            return new Gson().fromJson(reader, JsonElement.class);
        } catch (IOException | JsonParseException e) {
            // A file being written or broken is left out rather than spoil the whole summary.
            return null;
        }
    }

    /** The figures of one player. */
    public static final class Record {
        private final String name;
        private final long playTicks;
        private final long deaths;
        private final long mobKills;
        private final long playerKills;

        public Record(String name, long playTicks, long deaths, long mobKills, long playerKills) {
            this.name = name;
            this.playTicks = playTicks;
            this.deaths = deaths;
            this.mobKills = mobKills;
            this.playerKills = playerKills;
        }

        /** The figures of one player's file. */
        private static Record of(String name, JsonObject root) {
            JsonObject custom = null;
            JsonElement stats = root.get("stats");
            if (stats != null && stats.isJsonObject()) {
                JsonElement found = stats.getAsJsonObject().get("minecraft:custom");
                custom = found != null && found.isJsonObject() ? found.getAsJsonObject() : null;
            }
            if (custom != null) {
                // A play_time of zero or less, or none at all, falls back to the older
                // play_one_minute key.
                long played = number(custom, "minecraft:play_time");
                return new Record(name, played > 0 ? played : number(custom, "minecraft:play_one_minute"),
                        number(custom, "minecraft:deaths"), number(custom, "minecraft:mob_kills"),
                        number(custom, "minecraft:player_kills"));
            }
            // Without a "minecraft:custom" object the flat layout is assumed. Keys it lacks count
            // as 0.
            return new Record(name, number(root, "stat.playOneMinute"), number(root, "stat.deaths"),
                    number(root, "stat.mobKills"), number(root, "stat.playerKills"));
        }

        private static long number(JsonObject object, String key) {
            JsonElement value = object.get(key);
            // Missing, non-numeric or null figures count as 0, so one odd field does not drop the
            // player.
            if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
                return 0L;
            }
            return value.getAsLong();
        }
    }
}
