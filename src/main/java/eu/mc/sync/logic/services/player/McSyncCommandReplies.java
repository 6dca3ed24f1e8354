/*
 * Turns the /mcsync subcommands into chat lines coloured with § codes, handing the actual work to
 * McSyncCommon and McSyncStatus. A null player name stands for a sender outside the game, which
 * toggle and link refuse.
 */
package eu.mc.sync.logic.services.player;

import eu.mc.sync.logic.McSyncCommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds command replies.
 */
public final class McSyncCommandReplies {

    /**
     * The longest link code, counted after trimming, that link forwards; a 65-character code gets
     * the too-long reply.
     */
    public static final int MAX_CODE_LENGTH = 64;

    public static final String USAGE =
            "§9[MC-Sync] §7/mcsync §fstatus §7| §ftoggle §7| §flink <code>";

    private static final String IN_GAME_ONLY = "§9[MC-Sync] §7This command can only be used in game.";

    private McSyncCommandReplies() {
    }

    public static List<String> status(McSyncCommon common, String token, String commandMode, String updateMode) {
        // A null, blank or placeholder token, compared after trimming, counts as not configured.
        boolean tokenConfigured = token != null
                && !token.trim().isEmpty()
                && !"YOUR_API_TOKEN".equals(token.trim());

        // A null common is tolerated here: the stream reads as disconnected, and the version,
        // download page and delivery counters as absent.
        List<String> lines = new ArrayList<>(McSyncStatus.lines(
                common != null && common.isStreamConnected(),
                tokenConfigured,
                commandMode,
                updateMode,
                common == null ? null : common.newerVersion(),
                common == null ? null : common.downloadPage(),
                common == null ? null : common.delivery()));

        if (!tokenConfigured) {
            // The setup hint names the properties file instead of config.yml.
            for (int i = 0; i < lines.size(); i++) {
                // The replace runs over every returned line, not just the hint, so any line that
                // contains config.yml is rewritten.
                lines.set(i, lines.get(i).replace("config.yml", "config/mc-sync.properties"));
            }
        }

        return lines;
    }

    public static List<String> toggle(McSyncCommon common, String playerName) {
        if (playerName == null) {
            return Collections.singletonList(IN_GAME_ONLY);
        }

        // Unlike status, this needs a non-null common. A true result from toggle means chat is now
        // muted and picks the disabled reply.
        boolean muted = common.mutes().toggle(playerName);
        return Collections.singletonList(muted
                ? "§9[MC-Sync] §7Discord chat §cdisabled§7."
                : "§9[MC-Sync] §7Discord chat §aenabled§7.");
    }

    public static List<String> link(McSyncCommon common, String playerName, String uuid, String code) {
        if (playerName == null) {
            return Collections.singletonList(IN_GAME_ONLY);
        }

        // A null code is treated like an empty one, which gets the usage reply rather than an
        // error.
        String rawCode = code == null ? "" : code.trim();
        List<String> lines = new ArrayList<>();

        if (rawCode.isEmpty()) {
            lines.add("§9[MC-Sync] §7Usage: §f/mcsync link <code>");
            lines.add("§7Use §f/link§7 in Discord to get a code.");
            return lines;
        }
        if (rawCode.length() > MAX_CODE_LENGTH) {
            lines.add("§9[MC-Sync] §cInvalid code: too long.");
            return lines;
        }

        // The reply says only that the code was handed to onLinkRequest, not that a link was made.
        common.onLinkRequest(playerName, uuid, rawCode);
        lines.add("§9[MC-Sync] §7Code sent, waiting for confirmation.");
        return lines;
    }
}
