/*
 * Handles the /mcsync command and its tab completion: onCommand lowercases the first argument and
 * sends status, reload, toggle or link to a private handler, with a usage line for anything else.
 * The status and reload handlers need the mcsync.admin permission, while toggle and link need a
 * Player sender. Status and reload read the plugin's Bukkit configuration. Toggle and link pass
 * the player's name, and for link its UUID, to the shared McSyncCommon instance.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.services.player.McSyncStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The {@code /mcsync} command: {@code status}, {@code reload}, {@code toggle} and {@code link}.
 */
public class McSyncCommand implements CommandExecutor, TabCompleter {

    /** Longest link code that is still sent on. */
    static final int MAX_CODE_LENGTH = 64;

    private final JavaPlugin plugin;
    private final McSyncCommon common;

    public McSyncCommand(JavaPlugin plugin, McSyncCommon common) {
        this.plugin = plugin;
        this.common = common;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No argument means status, and Locale.ROOT keeps the match independent of the server
        // locale, so "STATUS" also selects status.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "status":
                status(sender);
                return true;
            case "reload":
                reload(sender);
                return true;
            case "toggle":
                toggle(sender);
                return true;
            case "link":
                link(sender, args);
                return true;
            default:
                // Returning true even here stops Bukkit from adding its own usage text from
                // plugin.yml after this custom usage line.
                sender.sendMessage("§9[MC-Sync] §7/" + label + " §fstatus §7| §freload"
                        + " §7| §ftoggle §7| §flink <code>");
                return true;
        }
    }

    private void status(CommandSender sender) {
        if (!sender.hasPermission("mcsync.admin")) { denied(sender); return; }
        String token = plugin.getConfig().getString("api.token", "");
        // The token counts as configured only when it is non-blank and not the placeholder once
        // trimmed, so " YOUR_API_TOKEN " is reported as unconfigured.
        boolean configured = token != null && !token.trim().isEmpty()
                && !"YOUR_API_TOKEN".equals(token.trim());
        for (String line : McSyncStatus.lines(common.isStreamConnected(), configured,
                BukkitPlatformAdapter.mode(plugin.getConfig(), "commands.mode",
                        "whitelist"),
                BukkitPlatformAdapter.mode(plugin.getConfig(), "update.mode",
                        "notify"),
                common.newerVersion(), common.downloadPage(), common.delivery())) {
            sender.sendMessage(line);
        }
    }

    private void reload(CommandSender sender) {
        if (!sender.hasPermission("mcsync.admin")) { denied(sender); return; }
        // The file update runs before reloadConfig, so whatever it writes to disk is part of the
        // configuration that gets loaded.
        BukkitConfigUpdate.run(plugin);
        plugin.reloadConfig();
        BukkitPlatformAdapter.forgetConfigWarnings();
        sender.sendMessage("§9[MC-Sync] §aConfiguration reloaded.");
        sender.sendMessage("§7commands.mode, commands.allow and commands.consoleFallback"
                + " apply immediately.");
        sender.sendMessage("§7update.mode, http.mode, flows.mode, console.live, queue.* and the"
                + " API");
        sender.sendMessage("§7token require a restart.");
    }

    private void toggle(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§9[MC-Sync] §7This command can only be used in game.");
            return;
        }
        // The returned flag is the new state: true means the player just muted Discord chat.
        boolean muted = common.mutes().toggle(((Player) sender).getName());
        sender.sendMessage(muted
                ? "§9[MC-Sync] §7Discord chat §cdisabled§7."
                : "§9[MC-Sync] §7Discord chat §aenabled§7.");
    }

    private void link(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§9[MC-Sync] §7This command can only be used in game.");
            return;
        }
        // the code is everything after the sub-command
        String code = args.length < 2 ? "" : join(args).trim();
        if (code.isEmpty()) {
            sender.sendMessage("§9[MC-Sync] §7Usage: §f/mcsync link <code>");
            sender.sendMessage("§7Use §f/link§7 in Discord to get a code.");
            return;
        }
        // The length check runs on the trimmed, joined code, so 64 characters pass and 65 are
        // rejected.
        if (code.length() > MAX_CODE_LENGTH) {
            sender.sendMessage("§9[MC-Sync] §cInvalid code: too long.");
            return;
        }
        Player player = (Player) sender;
        common.onLinkRequest(player.getName(), player.getUniqueId().toString(), code);
        // This reply only confirms that the request was passed on; it does not report whether the
        // code was accepted.
        sender.sendMessage("§9[MC-Sync] §7Code sent, waiting for confirmation.");
    }

    /** Everything after the sub-command, re-joined with single spaces. */
    private static String join(String[] args) {
        StringBuilder joined = new StringBuilder();
        // Starting at index 1 skips the sub-command, and the separator is added only between
        // words, so no leading or trailing space appears.
        for (int i = 1; i < args.length; i++) {
            if (joined.length() > 0) joined.append(' ');
            joined.append(args[i]);
        }
        return joined.toString();
    }

    private void denied(CommandSender sender) {
        sender.sendMessage("§9[MC-Sync] §cYou need the permission mcsync.admin.");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias,
                                      String[] args) {
        // Only the sub-command position gets suggestions; later positions get an empty list.
        if (args.length != 1) return new ArrayList<>();
        String typed = args[0].toLowerCase(Locale.ROOT);
        List<String> options = new ArrayList<>();
        for (String candidate : Arrays.asList("status", "reload", "toggle", "link")) {
            // This is a prefix match on the lowercased input, so an empty argument offers all four
            // sub-commands and "re" offers only reload.
            if (candidate.startsWith(typed)) options.add(candidate);
        }
        return options;
    }
}
