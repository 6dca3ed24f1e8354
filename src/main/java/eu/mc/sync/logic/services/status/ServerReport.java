package eu.mc.sync.logic.services.status;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The server's status as plain text for Discord (the {@code serverstatus} query), and its icon.
 *
 * <p>A figure the server did not give is left out rather than shown as zero or "unknown", so the
 * summary only ever states what is known.
 */
public final class ServerReport {

    /** server-icon.png is 64x64; anything far bigger is not an icon a server would use. */
    static final long MAX_ICON_BYTES = 256 * 1024;

    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    private String motd;
    private String version;
    /**
     * -1 means "not given", and build() leaves the line out; 0 is a real count and is shown.
     */
    private int players = -1;
    private int maxPlayers = -1;
    private List<String> names;
    private PerformanceSample performance;

    private ServerReport() {
    }

    public static ServerReport builder() {
        return new ServerReport();
    }

    public ServerReport motd(String motd) {
        this.motd = motd;
        return this;
    }

    /** The Minecraft version. */
    public ServerReport version(String version) {
        this.version = version;
        return this;
    }

    /** How many players are online. */
    public ServerReport players(int players) {
        this.players = players;
        return this;
    }

    public ServerReport maxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
        return this;
    }

    /** The names of the players online. */
    public ServerReport names(List<String> names) {
        // Copied, so later changes to the caller's list do not change the report.
        this.names = names == null ? null : new ArrayList<String>(names);
        return this;
    }

    public ServerReport performance(PerformanceSample performance) {
        this.performance = performance;
        return this;
    }

    /**
     * The status, one figure a line, e.g.
     * <pre>
     * MOTD: A Minecraft Server
     * Version: 1.21.1
     * Players: 2/20 (Alex, Steve)
     * TPS: 20.00, MSPT: 3.10
     * Memory: 812/2048 MiB
     * Chunks: 441, Entities: 1203
     * Uptime: 1h 05m
     * </pre>
     */
    public String build() {
        List<String> lines = new ArrayList<String>();
        String plainMotd = plain(motd);
        if (!plainMotd.isEmpty()) {
            lines.add("MOTD: " + plainMotd);
        }
        if (version != null && !version.trim().isEmpty()) {
            lines.add("Version: " + version.trim());
        }
        // The maximum only appears next to the count; a maximum without a count is left out.
        if (players >= 0) {
            StringBuilder line = new StringBuilder("Players: ").append(players);
            if (maxPlayers >= 0) {
                line.append('/').append(maxPlayers);
            }
            if (names != null && !names.isEmpty()) {
                line.append(" (").append(join(names, ", ")).append(')');
            }
            lines.add(line.toString());
        }
        if (performance != null) {
            addPerformance(lines, performance.values());
        }
        return join(lines, "\n");
    }

    /**
     * The icon as a {@code data:image/png;base64,} URI, or empty when the file is missing,
     * unreadable, too big or no PNG - the bot shows the text as an image, so it must be one.
     */
    public static String iconFromFile(File file) {
        // The size is checked before reading, so an oversized file is never loaded into memory.
        if (file == null || !file.isFile() || file.length() > MAX_ICON_BYTES) {
            return "";
        }
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return "";
        }
        // A file shorter than the signature cannot be a PNG, and the loop below would index past
        // its end.
        if (bytes.length < PNG_SIGNATURE.length) {
            return "";
        }
        for (int i = 0; i < PNG_SIGNATURE.length; i++) {
            if (bytes[i] != PNG_SIGNATURE[i]) {
                return "";
            }
        }
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes);
    }

    private static void addPerformance(List<String> lines, Map<String, String> values) {
        List<String> ticks = new ArrayList<String>();
        if (values.containsKey("tps")) {
            ticks.add("TPS: " + values.get("tps"));
        }
        if (values.containsKey("mspt")) {
            ticks.add("MSPT: " + values.get("mspt"));
        }
        if (!ticks.isEmpty()) {
            lines.add(join(ticks, ", "));
        }
        if (values.containsKey("memused")) {
            // The maximum is only shown together with the used memory, e.g. "Memory: 812/2048
            // MiB".
            lines.add("Memory: " + values.get("memused")
                    + (values.containsKey("memmax") ? "/" + values.get("memmax") : "") + " MiB");
        }
        List<String> world = new ArrayList<String>();
        if (values.containsKey("chunks")) {
            world.add("Chunks: " + values.get("chunks"));
        }
        if (values.containsKey("entities")) {
            world.add("Entities: " + values.get("entities"));
        }
        if (!world.isEmpty()) {
            lines.add(join(world, ", "));
        }
        if (values.containsKey("uptime")) {
            // Uptime is in whole minutes: 65 gives "1h 05m", 45 gives "45m". A value that is not a
            // whole number makes parseLong throw NumberFormatException out of build().
            long minutes = Long.parseLong(values.get("uptime"));
            lines.add("Uptime: " + (minutes >= 60
                    ? (minutes / 60) + "h " + String.format(Locale.ROOT, "%02d", minutes % 60) + "m"
                    : minutes + "m"));
        }
    }

    /** The MOTD without colour codes, its lines joined: Discord shows neither. */
    private static String plain(String text) {
        if (text == null) {
            return "";
        }
        return text.replaceAll("\u00a7.", "").replaceAll("\\s*[\\r\\n]+\\s*", " ").trim();
    }

    /**
     * No separator before the first value; an empty list gives "".
     */
    private static String join(List<String> values, String separator) {
        StringBuilder joined = new StringBuilder();
        for (String value : values) {
            if (joined.length() > 0) {
                joined.append(separator);
            }
            joined.append(value);
        }
        return joined.toString();
    }
}
