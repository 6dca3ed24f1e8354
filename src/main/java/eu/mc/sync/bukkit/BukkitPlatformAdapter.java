package eu.mc.sync.bukkit;

import eu.mc.sync.bukkit.compat.BukkitCompat;
import eu.mc.sync.logic.services.batch.QueueSettings;
import eu.mc.sync.logic.services.flowcommand.FlowCommandInfo;
import eu.mc.sync.logic.services.player.DiscordChatMutes;
import eu.mc.sync.logic.services.player.FileMuteStore;
import eu.mc.sync.logic.services.status.PerformanceSample;
import eu.mc.sync.logic.services.status.ServerReport;
import eu.mc.sync.platform.CommandOutcome;
import eu.mc.sync.platform.MainThread;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit implementation of {@link PlatformAdapter}.
 */
public class BukkitPlatformAdapter implements PlatformAdapter {

    private final JavaPlugin plugin;
    private final FileMuteStore muteStore;
    /**
     * Null until setMutes is called; broadcast then treats nobody as muted.
     */
    private DiscordChatMutes mutes;

    /** Set after construction. */
    private BukkitFlowCommands flowCommands;

    public BukkitPlatformAdapter(JavaPlugin plugin) {
        this.plugin = plugin;
        // The mute list lives in the plugin's data folder, and problems with the file are logged
        // as warnings on the plugin's logger.
        this.muteStore = new FileMuteStore(new File(plugin.getDataFolder(), "discord-mutes.txt"), plugin.getLogger()::warning);
    }

    /**
     * The mutes are wired in after construction; until then every player receives broadcasts.
     */
    void setMutes(DiscordChatMutes mutes) {
        this.mutes = mutes;
    }

    /**
     * The flow-command registrar is wired in after construction, the same way as the mutes above.
     */
    void setFlowCommands(BukkitFlowCommands flowCommands) {
        this.flowCommands = flowCommands;
    }

    @Override
    public boolean registerFlowCommands(List<FlowCommandInfo> wanted) {
        // The config switch is checked first, so with flowCommands.enabled false nothing is
        // registered and false is returned even when a registrar is set. It defaults to true.
        if (!plugin.getConfig().getBoolean("flowCommands.enabled", true)) return false;
        // Read once, so the null check and the call use the same registrar.
        BukkitFlowCommands commands = flowCommands;
        return commands != null && commands.apply(wanted);
    }

    @Override
    public DiscordChatMutes.Store muteStore() {
        return muteStore;
    }

    @Override
    public String getApiToken() {
        // An empty string when api.token is not set.
        return plugin.getConfig().getString("api.token", "");
    }

    @Override
    public void logInfo(String message) {
        plugin.getLogger().info(message);
    }

    @Override
    public void logSevere(String message) {
        plugin.getLogger().severe(message);
    }

    @Override
    public void broadcast(String message) {
        // Muted players are left out.
        BukkitCompat.broadcast(plugin.getServer(), message,
                name -> mutes == null || !mutes.isMuted(name));
    }

    @Override
    public List<String> onlinePlayers() {
        List<String> names = new ArrayList<>();
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            names.add(p.getName());
        }
        return names;
    }

    @Override
    public List<String> whitelistedPlayers() {
        List<String> names = new ArrayList<>();
        for (OfflinePlayer op : plugin.getServer().getWhitelistedPlayers()) {
            // A whitelisted player the server knows no name for is left out.
            if (op != null && op.getName() != null) names.add(op.getName());
        }
        return names;
    }

    @Override
    public String playerStatistics() {
        return PlayerStatistics.topPlayers(plugin.getServer());
    }

    @Override
    public PerformanceSample performance() {
        PerformanceSample sample = BukkitPerformance.of(plugin.getServer());

        // Chunk and entity counts are taken on the Minecraft thread and cached.
        int[] counts = worldCounts();
        // Null when world counting is not available or the Minecraft thread did not answer; chunks
        // and entities are then not set on the sample.
        if (counts != null) sample.chunks(counts[0]).entities(counts[1]);
        return sample;
    }

    /** How long cached world counts are reused: 30 s. */
    private static final long WORLD_COUNT_MAX_AGE_MILLIS = 30_000;

    /** {chunks, entities}, or null while nothing has been measured yet. */
    private volatile int[] worldCounts;

    private volatile long worldCountsAt;

    private int[] worldCounts() {
        if (!BukkitPerformance.countsWorlds()) return null;
        int[] known = worldCounts;
        // A measurement is reused for up to 30 s. Measured at t=0, a request at 29 999 ms gets the
        // cached array, and one at 30 000 ms measures again.
        if (known != null && System.currentTimeMillis() - worldCountsAt < WORLD_COUNT_MAX_AGE_MILLIS) {
            return known;
        }
        Server server = plugin.getServer();
        // An array, because the anonymous class can only capture effectively final locals. The
        // work fills it in on the Minecraft thread.
        final int[] measured = { -1, -1 };
        CommandOutcome outcome = callOnMainThread(new MainThread.Work() {
            @Override
            public CommandOutcome call() {
                int[] counted = BukkitPerformance.worlds(server);
                measured[0] = counted[0];
                measured[1] = counted[1];
                return CommandOutcome.of(true);
            }
        });
        // A failed or timed-out call returns null and stores nothing, so the next request tries to
        // measure again.
        if (!outcome.isSuccess()) return null;
        worldCounts = measured;
        worldCountsAt = System.currentTimeMillis();
        return measured;
    }

    @Override
    public boolean isPerformanceReportEnabled() {
        return plugin.getConfig().getBoolean("performance.report", true);
    }

    @Override
    public boolean isErrorReportEnabled() {
        return plugin.getConfig().getBoolean("error.report", true);
    }

    @Override
    public File dataDirectory() {
        return plugin.getDataFolder();
    }

    @Override
    public File queueDirectory() {
        return new File(plugin.getDataFolder(), "queue");
    }

    @Override
    public QueueSettings getQueueSettings() {
        FileConfiguration cfg = plugin.getConfig();
        // Each limit falls back to its own default when its key is missing.
        return QueueSettings.of(
                cfg.getLong("queue.maxAgeMinutes", QueueSettings.DEFAULT_MAX_AGE_MINUTES),
                cfg.getLong("queue.maxEvents", QueueSettings.DEFAULT_MAX_EVENTS),
                cfg.getLong("queue.maxSizeMb", QueueSettings.DEFAULT_MAX_SIZE_MB));
    }

    @Override
    public String serverStatus() {
        Server server = plugin.getServer();
        // performance() may wait for the Minecraft thread when the cached world counts are older
        // than 30 s.
        return ServerReport.builder()
                .motd(server.getMotd())
                .version(minecraftVersion(server))
                .players(server.getOnlinePlayers().size())
                .maxPlayers(server.getMaxPlayers())
                .names(onlinePlayers())
                .performance(performance())
                .build();
    }

    @Override
    public String serverIcon() {
        // The icon is looked for in the server's world container directory.
        return ServerReport.iconFromFile(new File(plugin.getServer().getWorldContainer(), "server-icon.png"));
    }

    /**
     * The Minecraft version: the part of the Bukkit version before the first dash.
     */
    private String minecraftVersion(Server server) {
        String bukkit = server.getBukkitVersion();  // "1.21.1-R0.1-SNAPSHOT"
        if (bukkit == null) return null;
        int dash = bukkit.indexOf('-');
        // "1.21.1-R0.1-SNAPSHOT" gives "1.21.1". A version without a dash is returned whole, and
        // null passes through.
        return dash < 0 ? bukkit : bukkit.substring(0, dash);
    }

    @Override
    public boolean getDevMode() {
        return plugin.getConfig().getBoolean("dev.mode", false);
    }

    @Override
    public String getUpdateMode() {
        // Defaults to "notify". An unquoted true also gives the default, with a warning.
        return mode(plugin.getConfig(), "update.mode", "notify", warnings());
    }

    @Override
    public String getCommandMode() {
        // Defaults to "whitelist". An unquoted true also gives the default, with a warning.
        return mode(plugin.getConfig(), "commands.mode", "whitelist", warnings());
    }

    /** A mode read without a sink for the warning. */
    static String mode(ConfigurationSection cfg, String path, String fallback) {
        // No warning is ever logged through this overload.
        return mode(cfg, path, fallback, null);
    }

    /**
     * An unquoted {@code mode: on/yes/true} is read by YAML as the boolean {@code true}, which is no
     * mode's value.
     *
     * {@code true} means "on" only for the paths listed here. Everywhere else the default applies
     * instead, and the misreading is warned about once per path.
     */
    private static final java.util.Set<String> MODES_WITH_ON = java.util.Collections.unmodifiableSet(
            new java.util.HashSet<>(java.util.Arrays.asList("flows.mode")));

    /** Paths already warned about, per JVM. */
    private static final java.util.Set<String> WARNED_UNQUOTED_TRUE =
            java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());

    static final String CONSOLE_FALLBACK_KEY = "commands.consoleFallback";
    /**
     * The console fallback is off unless the config enables it.
     */
    static final boolean CONSOLE_FALLBACK_DEFAULT = false;
    static final String NO_CAPTURE = "This command does not support output capture; enable commands.consoleFallback to run it without captured output.";

    /** Lets every path be warned about again. */
    static void forgetConfigWarnings() {
        // After this, each path warns again the next time it is misread.
        WARNED_UNQUOTED_TRUE.clear();
    }

    /**
     * Where a misread mode is to be told about: the plugin's log, as a warning.
     */
    private java.util.function.Consumer<String> warnings() {
        return new java.util.function.Consumer<String>() {
            @Override
            public void accept(String message) {
                plugin.getLogger().warning(message);
            }
        };
    }

    static String mode(ConfigurationSection cfg, String path, String fallback,
                       java.util.function.Consumer<String> warn) {
        // The raw value is read because getString would turn a boolean into the text "true" or
        // "false" and hide the misreading.
        Object raw = cfg.get(path);
        // An unquoted off/no/false is read by YAML as false, and it gives "off" for every path.
        if (Boolean.FALSE.equals(raw)) return "off";
        if (Boolean.TRUE.equals(raw)) {
            if (MODES_WITH_ON.contains(path)) return "on";
            // add returns false for a path already in the concurrent set, so each path is warned
            // about at most once per JVM, even from several threads.
            if (warn != null && WARNED_UNQUOTED_TRUE.add(path)) {
                // The warning names the cure: quoting the value.
                warn.accept("config.yml: " + path + " is an unquoted on/yes/true, which YAML reads as true"
                        + " and which is no value of " + path + " -- the default (" + fallback + ") applies."
                        + " Put the value in quotes, e.g. mode: \"" + fallback + "\".");
            }
            return fallback;
        }
        // A missing path gives the fallback.
        return cfg.getString(path, fallback);
    }

    @Override
    public Map<String, String> playerContext(String player) {
        Map<String, String> context = new LinkedHashMap<>();
        // The result is never null. An empty, null or offline name gives an empty map.
        if (player == null || player.isEmpty()) return context;
        // Only an online player whose name matches exactly is described.
        Player online = plugin.getServer().getPlayerExact(player);
        if (online == null) return context;
        context.put("uuid", online.getUniqueId().toString());
        context.put("displayName", online.getName());
        World world = online.getWorld();
        if (world != null) {
            context.put("world", world.getName());
            // For example NETHER becomes "nether". Locale.ROOT keeps the lowercasing the same
            // whatever the default locale is.
            context.put("dimension", world.getEnvironment().name().toLowerCase(Locale.ROOT));
        }
        Location loc = online.getLocation();
        if (loc != null) {
            // Block coordinates, so the values are whole numbers.
            context.put("x", String.valueOf(loc.getBlockX()));
            context.put("y", String.valueOf(loc.getBlockY()));
            context.put("z", String.valueOf(loc.getBlockZ()));
        }
        context.put("gamemode", online.getGameMode().name().toLowerCase(Locale.ROOT));
        // Health is rounded to the nearest whole number, for example 19.5 becomes "20".
        context.put("health", String.valueOf((int) Math.round(online.getHealth())));
        context.put("level", String.valueOf(online.getLevel()));
        return context;
    }

    @Override
    public String getHttpMode() {
        // An unquoted true is not "on" here: it falls back to "off" and is warned about.
        return mode(plugin.getConfig(), "http.mode", "off", warnings());
    }

    @Override
    public String getFlowMode() {
        // flows.mode is listed in MODES_WITH_ON, so an unquoted true gives "on" here.
        return mode(plugin.getConfig(), "flows.mode", "off", warnings());
    }

    @Override
    public String getAllowedHttpHosts() {
        return joinOrRead("http.allow");
    }

    @Override
    public String getAllowedCommands() {
        return joinOrRead("commands.allow");
    }

    /**
     * Allowlists in config.yml may be written either as a YAML list or as a single
     * comma-separated scalar; both forms come back comma-separated.
     */
    private String joinOrRead(String path) {
        // getStringList gives an empty list for a scalar or a missing path, so a scalar is then
        // read as it stands. A missing path gives "".
        List<String> asList = plugin.getConfig().getStringList(path);
        if (asList.isEmpty()) {
            return plugin.getConfig().getString(path, "");
        }
        return String.join(",", asList);
    }

    @Override
    public List<String> playerContextKeys() {
        // These must stay the same as the keys playerContext fills, and in the same order.
        return Arrays.asList(
                "uuid", "displayName",
                "world", "dimension",
                "x", "y", "z",
                "gamemode", "health", "level");
    }

    @Override
    public boolean supportsFlowCommands() {
        return true;
    }

    @Override
    public boolean hasMcsyncCommand() {
        return true;
    }

    @Override
    public boolean forwardsConsoleWarnings() {
        return true;
    }

    @Override
    public boolean isLiveConsoleEnabled() {
        return plugin.getConfig().getBoolean("console.live", true);
    }

    @Override
    public String commandCatalogue(String only) {
        // Built on the Minecraft thread.
        Server server = plugin.getServer();
        CommandOutcome outcome = callOnMainThread(new MainThread.Work() {
            @Override
            public CommandOutcome call() {
                String answer = BukkitCommandCatalogue.of(server, only);
                return answer == null
                        ? CommandOutcome.failed("no catalogue")
                        : CommandOutcome.of(true, answer);
            }
        });
        // A missing catalogue and a timeout both give null.
        return outcome.isSuccess() ? outcome.getOutput() : null;
    }

    @Override
    public String commandContinuations(String typed) {
        Server server = plugin.getServer();
        CommandOutcome outcome = callOnMainThread(new MainThread.Work() {
            @Override
            public CommandOutcome call() {
                String answer = BukkitCommandCatalogue.continuations(server, typed);
                return answer == null ? CommandOutcome.failed("no catalogue") : CommandOutcome.of(true, answer);
            }
        });
        return outcome.isSuccess() ? outcome.getOutput() : null;
    }

    @Override
    public CommandOutcome executeConsoleCommand(String command) {
        Server server = plugin.getServer();
        // Read before the work is handed to the Minecraft thread.
        boolean consoleFallback = plugin.getConfig().getBoolean(CONSOLE_FALLBACK_KEY, CONSOLE_FALLBACK_DEFAULT);
        return callOnMainThread(new MainThread.Work() {
            @Override
            public CommandOutcome call() {
                return dispatchCapturing(server, command, consoleFallback);
            }
        });
    }

    /** Runs the work on the Minecraft thread and waits for its outcome. */
    private CommandOutcome callOnMainThread(MainThread.Work work) {
        // Blocks the calling thread until ServerThread.run has executed the work or
        // MainThread.DEFAULT_TIMEOUT_SECONDS has passed.
        return MainThread.call(new MainThread.Scheduler() {
            @Override
            public void run(Runnable task) {
                ServerThread.run(plugin, task);
            }
        }, work, MainThread.DEFAULT_TIMEOUT_SECONDS);
    }

    /**
     * Dispatches on a capturing console sender and hands back what the command printed on it,
     * falling back to the real console when the capture is refused.
     */
    static CommandOutcome dispatchCapturing(Server server, String command) {
        // Unlike the config default, this overload always allows the fallback.
        return dispatchCapturing(server, command, true);
    }

    /**
     * Dispatches on a capturing console sender. Some commands refuse the capturing sender; those are
     * run again on the real console sender, without captured output, only when {@code consoleFallback}
     * is set. Otherwise the reply says that the command does not support output capture.
     */
    static CommandOutcome dispatchCapturing(Server server, String command, boolean consoleFallback) {
        // A new capture for each dispatch, so no command's output mixes with another's.
        CapturingConsole console = new CapturingConsole(server.getConsoleSender());
        try {
            // false from dispatchCommand means the server does not know the command.
            boolean known = server.dispatchCommand(console.sender(), command);
            return known
                    ? CommandOutcome.of(true, console.output())
                    : CommandOutcome.of(false, "Unknown command.");
        } catch (Throwable t) {
            // A failure of the command itself is reported rather than run a second time.
            if (!console.blewCover(t)) return CommandOutcome.failed(failureOf(t));
            if (!consoleFallback) {
                // Not run again without the fallback being enabled.
                return CommandOutcome.failed(NO_CAPTURE);
            }
            // Run again on the real sender, so no output is captured and success carries no text.
            boolean known = server.dispatchCommand(server.getConsoleSender(), command);
            return known ? CommandOutcome.of(true) : CommandOutcome.of(false, "Unknown command.");
        }
    }

    /**
     * The innermost message of the failure chain, followed at most 10 levels deep and stopping at a
     * cause that is its own cause; the class name where there is no message.
     */
    private static String failureOf(Throwable t) {
        Throwable root = t;
        // At most 10 steps, so a cycle of causes cannot loop forever. With A caused by B caused by
        // C, C's message is used.
        for (int depth = 0; depth < 10 && root.getCause() != null && root.getCause() != root; depth++) {
            root = root.getCause();
        }
        String message = root.getMessage();
        // A message that is only whitespace counts as missing.
        return "The command failed: "
                + (message == null || message.trim().isEmpty() ? root.getClass().getSimpleName() : message.trim());
    }
}
