/*
 * Stand-in for a Paper/Spigot server: a plain server that loads the MC-Sync plugin jar the way a
 * server does and lets a person (or a test) drive it from its console. It is not a Minecraft
 * server: there is no game, no network and no world simulation beyond what the plugin reads.
 *
 * Console lines (one per line; the first word decides):
 *
 *   join <name>                    the player joins (offline-mode UUID, at the world spawn)
 *   quit <name>                    the player leaves
 *   chat <name> <message>          the player chats (fired on a chat thread, as on a server)
 *   die <name> [death message]     the player dies; the message defaults to "<name> died"
 *   advance <name> <namespace:key> the player completes the advancement
 *   as <name> <command line>       the player runs a command (permission checks apply)
 *   tab <name|console> <partial>   prints the tab completions for the partly typed command line
 *   op <name> / deop <name>        makes the player an operator, or no longer one (ops.json)
 *   warn <text> / severe <text>    a WARNING / SEVERE line from the server's "Minecraft" logger
 *   lp <name> <group>              sets the player's LuckPerms group (with -Dstandin.luckperms=true)
 *   stop                           disables the plugin, names any mc-sync thread left, ends
 *
 * Any other line is a command run as the console: the plugin's (mcsync ..., flow commands) or
 * one of the vanilla commands whitelist add|remove|list <name>, tellraw <@a|@a[name=!X,...]>
 * <json>, say <text>. Anything else gets "Unknown command".
 *
 * What a player receives is printed as "[to <name>] <text>"; what the console receives goes into
 * the server log. Files kept in the server directory: server.properties, whitelist.json,
 * ops.json, usercache.json, world/stats/<uuid>.json and the plugin's plugins/<name>/.
 */
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.apache.logging.log4j.core.Appender;
import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

import standin.luckperms.StandInLuckPerms;

/**
 * The stand-in server. {@link #start(File, File)} boots it with one plugin and returns once the
 * plugin is enabled; {@link #console(String)} takes a console line; {@link #stop()} ends it.
 */
public final class StandInServer implements Server {

    private static final String OPS_FILE = "ops.json";
    private static final String USERCACHE_FILE = "usercache.json";

    /** Player names as Minecraft allows them. */
    private static final Pattern PLAYER_NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    /** The statistics of online players are saved every 5 minutes, as a server autosaves. */
    private static final long AUTOSAVE_TICKS = 6000L;

    /** How long stop() gives the plugin's threads to end before naming those still alive. */
    private static final long THREAD_GRACE_MILLIS = 3000L;

    private final File serverDir;
    private final File pluginFile;
    private final long startedAt = System.nanoTime();
    private final ConsoleOutput output;
    private final PlayerFiles files;
    private final Properties properties;
    private final StandInWorld world;
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final StandInPluginManager pluginManager = new StandInPluginManager();
    private final StandInConsoleSender console = new StandInConsoleSender();
    private final ExecutorService asyncPool;
    private final ExecutorService chatThreads;
    private final MainLoop loop;
    private final StandInScheduler scheduler;
    private final boolean luckPerms = Boolean.getBoolean("standin.luckperms");

    /** The online players by lower-case name, in the order they joined. */
    private final Map<String, StandInPlayer> online = Collections.synchronizedMap(
        new LinkedHashMap<String, StandInPlayer>());

    private final Set<UUID> ops = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());

    private final CountDownLatch ended = new CountDownLatch(1);

    private volatile Appender terminal;
    private volatile JavaPlugin plugin;
    private volatile PluginClassLoader pluginLoader;
    private volatile boolean stopping;

    private StandInServer(final File serverDir, final File pluginFile, final ConsoleOutput output) {
        this.serverDir = serverDir.getAbsoluteFile();
        this.pluginFile = pluginFile.getAbsoluteFile();
        this.output = output;
        this.files = new PlayerFiles(this.serverDir);
        this.properties = serverProperties(this.serverDir);
        this.world = new StandInWorld(properties.getProperty("level-name"),
            intProperty("view-distance", 10), this);
        this.asyncPool = Executors.newCachedThreadPool(named("Craft Scheduler Thread - "));
        this.chatThreads = Executors.newCachedThreadPool(named("Async Chat Thread - #"));
        this.loop = new MainLoop(asyncPool, new Runnable() {
            @Override
            public void run() {
                worldTick();
            }
        });
        this.scheduler = new StandInScheduler(loop);
    }

    /**
     * Boots a server in the directory with the plugin (its jar, or a directory holding its
     * classes and plugin.yml), and returns once the plugin is enabled (or failed to).
     */
    public static StandInServer start(final File serverDir, final File pluginJarOrClassesDir) {
        ServerLog.useOneContext();
        final StandInServer server = new StandInServer(serverDir, pluginJarOrClassesDir,
            new ConsoleOutput(System.out));
        server.boot();
        return server;
    }

    /**
     * Runs the server in the working directory with the plugin jar named by the first argument;
     * the console is standard input.
     */
    public static void main(final String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: java standin.server.StandInServer <plugin jar>");
            System.exit(2);
            return;
        }
        // The server stops itself (plugin disabled, log written) on Ctrl-C; neither log4j nor
        // JUL may shut down before it.
        System.setProperty("log4j2.shutdownHookEnabled", "false");
        System.setProperty("java.util.logging.manager", ServerLogManager.class.getName());
        final StandInServer server = start(new File(""), new File(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                server.stop();
            }
        }, "Server Shutdown Thread"));
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.stopping && (line = in.readLine()) != null) {
            server.console(line);
        }
        // Without more input the server runs on, as a server does, until it is stopped.
        try {
            server.ended.await();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        System.exit(0);
    }

    // ---------------------------------------------------------------- the programmatic console

    /**
     * Does exactly what the console line does (see the top of this file); returns once the line
     * was handled on the main thread (a chat line: once the chat event was handled).
     */
    public void console(final String line) {
        if (line == null || line.trim().isEmpty()) {
            return;
        }
        final String word = firstWord(line).toLowerCase(Locale.ROOT);
        if ("stop".equals(word)) {
            stop();
            return;
        }
        if (stopping) {
            output.print("The server is stopped; '" + line.trim() + "' was not run.");
            return;
        }
        try {
            if ("chat".equals(word)) {
                // Chat is not the main thread's business on a server; only its effects are.
                final Future<?> chat = chatThreads.submit(new Runnable() {
                    @Override
                    public void run() {
                        chat(afterFirstWord(line));
                    }
                });
                chat.get();
                return;
            }
            loop.call(new Callable<Void>() {
                @Override
                public Void call() {
                    handle(word, line);
                    return null;
                }
            });
        } catch (final ExecutionException e) {
            ServerLog.server().error("Could not handle the console line '" + line.trim() + "'", e.getCause());
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (final IllegalStateException | RejectedExecutionException e) {
            // stop() came in between.
            output.print("The server is stopped; '" + line.trim() + "' was not run.");
        }
    }

    /** Every line shown on the terminal so far: log lines and what players received. */
    public List<String> printed() {
        return output.printed();
    }

    /** Waits until some line shown so far contains the fragment; false when none did in time. */
    public boolean awaitPrinted(final String fragment, final long millis) {
        return output.awaitPrinted(fragment, millis);
    }

    /**
     * Disables the plugin (onDisable, on the main thread), ends the main loop, names any of the
     * plugin's threads still alive, and ends. Calling it again does nothing.
     */
    public void stop() {
        synchronized (this) {
            if (stopping) {
                return;
            }
            stopping = true;
        }
        try {
            ServerLog.server().info("Stopping the server");
            try {
                loop.call(new Callable<Void>() {
                    @Override
                    public Void call() {
                        disablePlugin();
                        return null;
                    }
                });
            } catch (final ExecutionException | IllegalStateException e) {
                ServerLog.server().error("Could not disable the plugin on the main thread", e);
            }
            loop.stop();
            chatThreads.shutdown();
            asyncPool.shutdown();
            asyncPool.awaitTermination(5, TimeUnit.SECONDS);
            ServerLog.server().info("Saving players");
            for (final StandInPlayer player : getOnlinePlayers()) {
                player.leave();
                files.writeStatistics(player.getUniqueId(), player.statistics());
            }
            reportThreadsLeft();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            Bukkit.setServer(null);
            closePluginLoader();
            if (terminal != null) {
                ServerLog.detach(terminal);
            }
            ended.countDown();
        }
    }

    // ---------------------------------------------------------------- boot and shutdown

    private void boot() {
        // One server per JVM at a time: this fails when another one is still running.
        Bukkit.setServer(this);
        terminal = ServerLog.attach(output);
        ServerLog.server().info("Starting minecraft server version " + minecraftVersion());
        ServerLog.server().info("This is a stand-in server: it loads plugins, but runs no game.");
        loadOps();
        VanillaCommands.registerAll(commandMap, this);
        loop.start();
        try {
            loop.call(new Callable<Void>() {
                @Override
                public Void call() {
                    if (luckPerms) {
                        StandInLuckPerms.install();
                        ServerLog.named("LuckPerms").info("Loaded the LuckPerms stand-in");
                    }
                    loadAndEnablePlugin();
                    return null;
                }
            });
        } catch (final ExecutionException e) {
            ServerLog.server().error("Could not start the plugin", e.getCause());
        }
        ServerLog.server().info(String.format(Locale.ROOT, "Done (%.3fs)! Console lines: join, quit, chat,"
            + " die, advance, as, tab, op, deop, warn, severe, lp, stop, or a command.",
            (System.nanoTime() - startedAt) / 1e9));
    }

    /**
     * Reads the plugin's plugin.yml, loads its classes in a loader of their own, hands the main
     * class its surroundings and commands, and enables it. A plugin that cannot be loaded is
     * logged, and the server runs on without it, as a server does.
     */
    private void loadAndEnablePlugin() {
        final PluginDescriptionFile description;
        final JavaPlugin created;
        try {
            description = readDescription(pluginFile);
            pluginLoader = new PluginClassLoader(pluginFile, StandInServer.class.getClassLoader());
            final Class<?> main = Class.forName(description.getMain(), true, pluginLoader);
            created = main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            final File dataFolder = new File(new File(serverDir, "plugins"), description.getName());
            created.init(this, description, dataFolder, pluginFile, pluginLoader);
        } catch (final Exception | LinkageError e) {
            ServerLog.server().error("Could not load '" + pluginFile + "'", e);
            closePluginLoader();
            return;
        }
        final String prefix = description.getName().toLowerCase(Locale.ROOT).replace(' ', '_');
        for (final Map.Entry<String, Map<String, Object>> declared : description.getCommands().entrySet()) {
            final PluginCommand command = new PluginCommand(declared.getKey(), created);
            final Object about = declared.getValue().get("description");
            final Object usage = declared.getValue().get("usage");
            if (about != null) {
                command.setDescription(String.valueOf(about));
            }
            if (usage != null) {
                command.setUsage(String.valueOf(usage));
            }
            if (!commandMap.register(prefix, command)) {
                ServerLog.named(description.getName()).warn("The command /" + declared.getKey()
                    + " is taken; it is only reached as /" + prefix + ":" + declared.getKey());
            }
        }
        plugin = created;
        ServerLog.named(description.getName()).info("Loading " + description.getFullName());
        ServerLog.named(description.getName()).info("Enabling " + description.getFullName());
        try {
            created.setEnabled(true);
        } catch (final Throwable t) {
            ServerLog.server().error("Error occurred while enabling " + description.getFullName()
                + " (Is it up to date?)", t);
            forgetTasksAndListeners(created);
        }
    }

    private static PluginDescriptionFile readDescription(final File pluginFile)
        throws IOException, InvalidDescriptionException {
        if (pluginFile.isDirectory()) {
            final File yml = new File(pluginFile, "plugin.yml");
            if (!yml.isFile()) {
                throw new InvalidDescriptionException(pluginFile + " holds no plugin.yml");
            }
            try (Reader reader = new InputStreamReader(new FileInputStream(yml), StandardCharsets.UTF_8)) {
                return new PluginDescriptionFile(reader);
            }
        }
        try (JarFile jar = new JarFile(pluginFile)) {
            final ZipEntry entry = jar.getEntry("plugin.yml");
            if (entry == null) {
                throw new InvalidDescriptionException(pluginFile + " holds no plugin.yml");
            }
            try (Reader reader = new InputStreamReader(jar.getInputStream(entry), StandardCharsets.UTF_8)) {
                return new PluginDescriptionFile(reader);
            }
        }
    }

    /** On the main thread: onDisable, then the plugin's tasks and listeners are dropped. */
    private void disablePlugin() {
        final JavaPlugin running = plugin;
        if (running == null || !running.isEnabled()) {
            return;
        }
        ServerLog.named(running.getName()).info("Disabling " + running.getDescription().getFullName());
        try {
            running.setEnabled(false);
        } catch (final Throwable t) {
            ServerLog.server().error("Error occurred while disabling "
                + running.getDescription().getFullName(), t);
        }
        forgetTasksAndListeners(running);
    }

    private void forgetTasksAndListeners(final JavaPlugin disabled) {
        scheduler.cancelTasks(disabled);
        pluginManager.unregisterAll(disabled);
    }

    /**
     * Names the plugin's threads (mc-sync... / mcsync...) still alive once it was disabled, after
     * giving them a moment to end: a plugin that is disabled cleanly leaves none.
     */
    private void reportThreadsLeft() throws InterruptedException {
        final long deadline = System.currentTimeMillis() + THREAD_GRACE_MILLIS;
        List<String> alive = pluginThreads();
        while (!alive.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100L);
            alive = pluginThreads();
        }
        if (alive.isEmpty()) {
            ServerLog.server().info("No mc-sync threads are left running.");
        } else {
            ServerLog.server().warn("Threads still running after the plugin was disabled: "
                + String.join(", ", alive));
        }
    }

    private static List<String> pluginThreads() {
        final List<String> names = new ArrayList<>();
        for (final Thread thread : Thread.getAllStackTraces().keySet()) {
            final String name = thread.getName().toLowerCase(Locale.ROOT);
            if (thread.isAlive() && (name.startsWith("mc-sync") || name.startsWith("mcsync"))) {
                names.add(thread.getName());
            }
        }
        Collections.sort(names);
        return names;
    }

    private void closePluginLoader() {
        final PluginClassLoader loader = pluginLoader;
        pluginLoader = null;
        if (loader != null) {
            try {
                loader.close();
            } catch (final IOException e) {
                // Only releases the jar file; nothing is lost.
            }
        }
    }

    /** Each tick: online players' play time; every 5 minutes their statistics are saved. */
    private void worldTick() {
        final List<StandInPlayer> players = getOnlinePlayers();
        for (final StandInPlayer player : players) {
            player.incrementStatistic(Statistic.PLAY_ONE_MINUTE);
        }
        if (loop.currentTick() % AUTOSAVE_TICKS == 0) {
            for (final StandInPlayer player : players) {
                files.writeStatistics(player.getUniqueId(), player.statistics());
            }
        }
    }

    // ---------------------------------------------------------------- console lines

    /** On the main thread: one console line other than stop and chat. */
    private void handle(final String word, final String line) {
        final String rest = afterFirstWord(line).trim();
        switch (word) {
            case "join":
                join(rest);
                return;
            case "quit":
                quit(rest);
                return;
            case "die":
                die(firstWord(rest), afterFirstWord(rest).trim());
                return;
            case "advance":
                advance(firstWord(rest), afterFirstWord(rest).trim());
                return;
            case "as":
                runAs(firstWord(rest), afterFirstWord(rest).trim());
                return;
            case "tab":
                // The partial line keeps its trailing spaces: "mcsync " completes the next word.
                final String typed = afterFirstWord(line).replaceFirst("^\\s+", "");
                tab(firstWord(typed), afterFirstWord(typed));
                return;
            case "op":
            case "deop":
                op(rest, "op".equals(word));
                return;
            case "warn":
            case "severe":
                logAsServer(word, rest);
                return;
            case "lp":
                luckPermsGroup(firstWord(rest), afterFirstWord(rest).trim());
                return;
            default:
                runAsConsole(line.trim());
        }
    }

    private void join(final String name) {
        if (!PLAYER_NAME.matcher(name).matches()) {
            output.print("Usage: join <name> (1 to 16 letters, digits or underscores)");
            return;
        }
        if (getPlayerExact(name) != null) {
            output.print(name + " is already online.");
            return;
        }
        if (online.size() >= getMaxPlayers()) {
            output.print(name + " cannot join: the server is full (max-players in server.properties).");
            return;
        }
        final StandInPlayer player = new StandInPlayer(name, this, world.spawn(),
            files.readStatistics(PlayerFiles.uuidOf(name)));
        online.put(name.toLowerCase(Locale.ROOT), player);
        files.add(USERCACHE_FILE, name);
        ServerLog.server().info(name + " logged in at ([" + world.getName() + "]"
            + player.getLocation().getX() + ", " + player.getLocation().getY() + ", "
            + player.getLocation().getZ() + ")");
        final PlayerJoinEvent event = new PlayerJoinEvent(player, "\u00A7e" + name + " joined the game");
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null) {
            broadcast(event.getJoinMessage());
        }
    }

    private void quit(final String name) {
        final StandInPlayer player = onlineOrSay(name);
        if (player == null) {
            return;
        }
        ServerLog.server().info(player.getName() + " lost connection: Disconnected");
        // As on a server, the player is still online while the event is handled.
        final PlayerQuitEvent event = new PlayerQuitEvent(player, "\u00A7e" + player.getName() + " left the game");
        pluginManager.callEvent(event);
        online.remove(player.getName().toLowerCase(Locale.ROOT));
        player.leave();
        files.writeStatistics(player.getUniqueId(), player.statistics());
        if (event.getQuitMessage() != null) {
            broadcast(event.getQuitMessage());
        }
    }

    /** On a chat thread. */
    private void chat(final String line) {
        final String name = firstWord(line);
        final String message = afterFirstWord(line).trim();
        final StandInPlayer player = getPlayerExact(name);
        if (player == null || message.isEmpty()) {
            output.print(player == null ? (name.isEmpty() ? "Usage: chat <name> <message>" : name + " is not online.")
                : "Usage: chat <name> <message>");
            return;
        }
        final AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            // The event's format and recipients are ignored here, and every online player gets
            // "<name> message". A server formats the line with getFormat() and sends it only to
            // getRecipients().
            broadcast("<" + player.getName() + "> " + event.getMessage());
        }
    }

    private void die(final String name, final String typed) {
        final StandInPlayer player = onlineOrSay(name);
        if (player == null) {
            return;
        }
        // Vanilla death messages start with the player's name; one typed without it gets it.
        final String message = typed.isEmpty() ? player.getName() + " died"
            : typed.startsWith(player.getName()) ? typed : player.getName() + " " + typed;
        player.die();
        final PlayerDeathEvent event = new PlayerDeathEvent(player, message);
        pluginManager.callEvent(event);
        if (event.getDeathMessage() != null) {
            broadcast(event.getDeathMessage());
        }
        player.respawn(world.spawn());
    }

    private void advance(final String name, final String keyText) {
        final StandInPlayer player = onlineOrSay(name);
        if (player == null) {
            return;
        }
        NamespacedKey parsed;
        try {
            parsed = NamespacedKey.fromString(keyText);
        } catch (final IllegalArgumentException e) {
            parsed = null;
        }
        if (parsed == null) {
            output.print("Usage: advance <name> <namespace:key>, e.g. minecraft:story/mine_stone");
            return;
        }
        final NamespacedKey key = parsed;
        pluginManager.callEvent(new PlayerAdvancementDoneEvent(player, new Advancement() {
            @Override
            public NamespacedKey getKey() {
                return key;
            }
        }));
        // Recipe unlocks are advancements too, but a server does not announce them.
        if (!key.getKey().startsWith("recipes/")) {
            broadcast(player.getName() + " has made the advancement [" + key.getKey() + "]");
        }
    }

    private void runAs(final String name, final String commandLine) {
        final StandInPlayer player = onlineOrSay(name);
        if (player == null) {
            return;
        }
        if (commandLine.isEmpty()) {
            output.print("Usage: as <name> <command line>");
            return;
        }
        final String withoutSlash = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        ServerLog.server().info(player.getName() + " issued server command: /" + withoutSlash);
        try {
            dispatchCommand(player, withoutSlash);
        } catch (final RuntimeException | LinkageError e) {
            player.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
            ServerLog.server().error("Unhandled exception executing command '" + withoutSlash
                + "' for " + player.getName(), e);
        }
    }

    private void runAsConsole(final String commandLine) {
        try {
            dispatchCommand(console, commandLine);
        } catch (final RuntimeException | LinkageError e) {
            ServerLog.server().error("Unhandled exception executing command '" + commandLine + "'", e);
        }
    }

    private void tab(final String who, final String partial) {
        final CommandSender sender = "console".equalsIgnoreCase(who) ? console : getPlayerExact(who);
        if (sender == null) {
            output.print(who.isEmpty() ? "Usage: tab <name|console> <partial command line>" : who + " is not online.");
            return;
        }
        final List<String> offered = commandMap.tabComplete(sender, partial);
        output.print("[tab " + sender.getName() + "] " + (offered == null ? "(unknown command)"
            : offered.isEmpty() ? "(nothing)" : String.join(", ", offered)));
    }

    private void op(final String typed, final boolean makeOperator) {
        if (!PLAYER_NAME.matcher(typed).matches()) {
            output.print("Usage: " + (makeOperator ? "op" : "deop") + " <name>");
            return;
        }
        final String name = knownName(typed);
        final boolean changed = makeOperator ? files.add(OPS_FILE, name) : files.remove(OPS_FILE, name);
        loadOps();
        if (!changed) {
            ServerLog.server().info(makeOperator ? "Nothing changed. The player already is an operator"
                : "Nothing changed. The player is not an operator");
        } else {
            ServerLog.server().info(makeOperator ? "Made " + name + " a server operator"
                : "Made " + name + " no longer a server operator");
        }
    }

    /**
     * A warning or an error from the server's JUL logger ("Minecraft"), as another plugin or the
     * server would log it: the JUL handlers and the Log4j appenders both see it.
     */
    private void logAsServer(final String level, final String text) {
        if (text.isEmpty()) {
            output.print("Usage: " + level + " <text>");
            return;
        }
        final java.util.logging.Logger logger = java.util.logging.Logger.getLogger(ServerLog.SERVER_JUL_LOGGER);
        if ("warn".equals(level)) {
            logger.warning(text);
        } else {
            logger.severe(text);
        }
    }

    private void luckPermsGroup(final String typed, final String group) {
        if (!luckPerms) {
            output.print("LuckPerms is not installed here: start the server with -Dstandin.luckperms=true.");
            return;
        }
        if (!PLAYER_NAME.matcher(typed).matches() || group.isEmpty()) {
            output.print("Usage: lp <name> <group>");
            return;
        }
        final String name = knownName(typed);
        // The line names LuckPerms itself, as the plugin's own console lines do.
        ServerLog.server().info(StandInLuckPerms.setGroup(PlayerFiles.uuidOf(name), name, group));
    }

    // ---------------------------------------------------------------- helpers for the parts

    ConsoleOutput output() {
        return output;
    }

    PlayerFiles files() {
        return files;
    }

    /**
     * Whether the player holds the permission: a permission the plugin declares follows its
     * default (true, false, op, not op); any other (vanilla commands') is for operators only.
     */
    boolean permits(final StandInPlayer player, final String permission) {
        final boolean op = ops.contains(player.getUniqueId());
        final JavaPlugin loaded = plugin;
        Object declared = null;
        if (loaded != null && permission != null) {
            final Map<String, Object> settings = loaded.getDescription().getPermissions().get(permission);
            declared = settings == null ? null : settings.get("default");
        }
        final String rule = declared == null ? "op" : String.valueOf(declared).trim().toLowerCase(Locale.ROOT);
        if ("true".equals(rule)) {
            return true;
        }
        if ("false".equals(rule)) {
            return false;
        }
        // Only these spellings count as "not op" here. Bukkit's PermissionDefault also accepts
        // "!operator", "notoperator", "!admin" and "notadmin", and it strips other characters such
        // as "_" first. So "not_op" or "notadmin" fall to the operator rule here, but mean "not
        // op" on a server.
        if ("not op".equals(rule) || "!op".equals(rule) || "notop".equals(rule)) {
            return !op;
        }
        return op;
    }

    /**
     * The name as the server knows it (an online player's or from usercache.json, case
     * ignored); otherwise as typed.
     */
    String knownName(final String typed) {
        final StandInPlayer player = getPlayerExact(typed);
        if (player != null) {
            return player.getName();
        }
        for (final String known : files.read(USERCACHE_FILE).values()) {
            if (known.equalsIgnoreCase(typed)) {
                return known;
            }
        }
        return typed;
    }

    List<String> onlineNames() {
        final List<String> names = new ArrayList<>();
        for (final StandInPlayer player : getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }

    /** A message to every online player, and into the server log. */
    void broadcast(final String message) {
        ServerLog.server().info(ConsoleOutput.withoutFormatting(message));
        for (final StandInPlayer player : getOnlinePlayers()) {
            player.sendMessage(message);
        }
    }

    private StandInPlayer onlineOrSay(final String name) {
        final StandInPlayer player = getPlayerExact(name);
        if (player == null) {
            output.print(name.isEmpty() ? "Which player? Give the name after the console word."
                : name + " is not online.");
        }
        return player;
    }

    private void loadOps() {
        ops.clear();
        ops.addAll(files.read(OPS_FILE).keySet());
    }

    private static String firstWord(final String line) {
        final String trimmed = line.replaceFirst("^\\s+", "");
        final int space = trimmed.indexOf(' ');
        return space < 0 ? trimmed.trim() : trimmed.substring(0, space);
    }

    /** What follows the first word and the single space after it. */
    private static String afterFirstWord(final String line) {
        final String trimmed = line.replaceFirst("^\\s+", "");
        final int space = trimmed.indexOf(' ');
        return space < 0 ? "" : trimmed.substring(space + 1);
    }

    private static ThreadFactory named(final String prefix) {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable work) {
                final Thread thread = new Thread(work, prefix + count.getAndIncrement());
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    /**
     * server.properties, written with a server's defaults for the keys the stand-in uses when
     * the file lacks them.
     */
    private static Properties serverProperties(final File serverDir) {
        final Properties defaults = new Properties();
        defaults.setProperty("motd", "A Minecraft Server");
        defaults.setProperty("max-players", "20");
        defaults.setProperty("view-distance", "10");
        defaults.setProperty("level-name", "world");
        final Properties read = new Properties();
        final File file = new File(serverDir, "server.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                read.load(in);
            } catch (final IOException e) {
                System.err.println("Could not read " + file + ": " + e.getMessage());
            }
        }
        boolean lacking = false;
        for (final String key : defaults.stringPropertyNames()) {
            if (read.getProperty(key) == null) {
                read.setProperty(key, defaults.getProperty(key));
                lacking = true;
            }
        }
        if (lacking) {
            try {
                serverDir.mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    read.store(out, "Minecraft server properties");
                }
            } catch (final IOException e) {
                System.err.println("Could not write " + file + ": " + e.getMessage());
            }
        }
        return read;
    }

    private static String minecraftVersion() {
        return System.getProperty("standin.minecraft", "1.20.4");
    }

    // ---------------------------------------------------------------- org.bukkit.Server

    /** The command map; plugins reach it by reflection, as on a Paper server. */
    public SimpleCommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public String getBukkitVersion() {
        return minecraftVersion() + "-R0.1-SNAPSHOT";
    }

    @Override
    public List<StandInPlayer> getOnlinePlayers() {
        synchronized (online) {
            // This is a copy taken now, so players who join or quit later are not in it.
            // CraftBukkit's list is a live read-only view.
            return Collections.unmodifiableList(new ArrayList<>(online.values()));
        }
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        final List<OfflinePlayer> players = new ArrayList<>();
        // This lists the players in usercache.json. A server lists those with saved player data in
        // the world.
        for (final Map.Entry<UUID, String> known : files.read(USERCACHE_FILE).entrySet()) {
            players.add(asOfflinePlayer(known.getKey(), known.getValue()));
        }
        return players.toArray(new OfflinePlayer[0]);
    }

    @Override
    public Set<OfflinePlayer> getWhitelistedPlayers() {
        final Set<OfflinePlayer> players = new LinkedHashSet<>();
        for (final Map.Entry<UUID, String> listed : files.read(VanillaCommands.WHITELIST_FILE).entrySet()) {
            players.add(asOfflinePlayer(listed.getKey(), listed.getValue()));
        }
        return players;
    }

    /** The online player where there is one (live statistics), else the player from the files. */
    private OfflinePlayer asOfflinePlayer(final UUID uuid, final String name) {
        final StandInPlayer player = getPlayerExact(name);
        return player != null && player.getUniqueId().equals(uuid) ? player : new KnownPlayer(uuid, name, files);
    }

    @Override
    public String getMotd() {
        return properties.getProperty("motd");
    }

    @Override
    public int getMaxPlayers() {
        return intProperty("max-players", 20);
    }

    /** A number from server.properties; a server falls back to the default for a bad one. */
    private int intProperty(final String key, final int fallback) {
        try {
            return Integer.parseInt(properties.getProperty(key).trim());
        } catch (final NumberFormatException e) {
            return fallback;
        }
    }

    @Override
    public File getWorldContainer() {
        return serverDir;
    }

    @Override
    public StandInPlayer getPlayerExact(final String name) {
        return name == null ? null : online.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public List<World> getWorlds() {
        // There is only the one world here. A server by default also loads a nether and an end
        // world.
        return Collections.<World>singletonList(world);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /**
     * Runs the command line as the sender; an unknown command gets "Unknown command". Only on
     * the main thread, as a Paper server insists.
     */
    @Override
    public boolean dispatchCommand(final CommandSender sender, final String commandLine) {
        if (!loop.isMainThread()) {
            throw new IllegalStateException("Asynchronous command dispatch!");
        }
        if (commandMap.dispatch(sender, commandLine)) {
            return true;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    @Override
    public PluginCommand getPluginCommand(final String name) {
        final Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand ? (PluginCommand) command : null;
    }

    @Override
    public boolean isPrimaryThread() {
        return loop.isMainThread();
    }

    @Override
    public double[] getTPS() {
        return loop.tps();
    }

    @Override
    public double getAverageTickTime() {
        return loop.averageTickMillis();
    }
}
