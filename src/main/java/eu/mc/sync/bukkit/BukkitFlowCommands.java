package eu.mc.sync.bukkit;

import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.services.flowcommand.FlowCommandInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Live-syncs flow commands onto the server's Bukkit command map.
 *
 * <p>Each instance tracks only the commands it registered itself
 * ({@code registered}, {@code shapes}) and only ever removes those.</p>
 *
 * <p>Changes to the command map run on the server thread.</p>
 */
final class BukkitFlowCommands {

    /**
     * The confirmation a sender gets when their command was accepted
     * for sending.
     */
    private static final String ACCEPTED = "\u00A79[MC-Sync] \u00A77Command sent.";

    private final JavaPlugin plugin;

    private final McSyncCommon common;

    /**
     * The commands this instance registered, by name.
     */
    private final Map<String, Command> registered = new LinkedHashMap<>();

    /**
     * The definition each registered command was built from, so a changed
     * definition leads to the command being registered anew.
     */
    private final Map<String, FlowCommandInfo> shapes = new LinkedHashMap<>();

    BukkitFlowCommands(final JavaPlugin plugin, final McSyncCommon common) {
        this.plugin = plugin;
        this.common = common;
    }

    /**
     * Declares exactly the given commands, on the server thread.
     *
     * @return false when the change could not be scheduled.
     */
    boolean apply(final List<FlowCommandInfo> wanted) {
        try {
            // Any RuntimeException from scheduling is reported as false and the list is not
            // applied.
            ServerThread.run(plugin, new Runnable() {
                @Override
                public void run() {
                    applyOnMainThread(wanted);
                }
            });
            return true;
        } catch (final RuntimeException e) {
            return false;
        }
    }

    /**
     * Must run on the server thread; apply is the entry point from other threads.
     */
    void applyOnMainThread(final List<FlowCommandInfo> wanted) {
        final CommandMap map = commandMap();
        if (map == null) {
            plugin.getLogger().warning("MC-Sync: Could not access the server command map."
                + " Flow commands are disabled.");
            return;
        }

        final Map<String, FlowCommandInfo> byName = new LinkedHashMap<>();
        for (final FlowCommandInfo command : wanted) {
            // With duplicate names the last definition wins; first-seen order is kept.
            byName.put(command.getName(), command);
        }

        // Drop commands that are gone or whose definition changed; the
        // changed ones are added again below.
        for (final String name : new ArrayList<>(registered.keySet())) {
            final boolean gone = !byName.containsKey(name);
            // A changed command is removed without being retired, since the same name is
            // registered again in the loop below.
            if (gone || !byName.get(name).equals(shapes.get(name))) {
                remove(map, name, gone);
            }
        }
        for (final FlowCommandInfo command : byName.values()) {
            // After the removal loop only unchanged commands remain in registered, so this adds
            // both new and changed ones.
            if (!registered.containsKey(command.getName())) {
                add(map, command);
            }
        }

        // Runs even when nothing changed.
        refreshClients();
    }

    /**
     * Removes every flow command this instance registered. Without access
     * to the command map the commands are only retired and forgotten.
     */
    void removeAll() {
        if (registered.isEmpty()) {
            return;
        }
        final CommandMap map = commandMap();
        for (final String name : new ArrayList<>(registered.keySet())) {
            // Without the map the command cannot be unregistered, so it is retired: any entry the
            // map still holds answers "no longer exists". The cast holds because registered only
            // ever stores FlowCommand objects.
            if (map == null) {
                final Command command = registered.remove(name);
                shapes.remove(name);
                ((FlowCommand) command).retire();
                continue;
            }
            remove(map, name, true);
        }
    }

    /** The names of the commands this instance has registered. */
    Set<String> registeredNames() {
        return Collections.unmodifiableSet(registered.keySet());
    }

    private void add(final CommandMap map, final FlowCommandInfo info) {
        final Command command = new FlowCommand(info);
        // Registered with the "mcsync" prefix, so the map can also hold it as "mcsync:<name>";
        // forget removes both keys.
        map.register("mcsync", command);
        registered.put(info.getName(), command);
        shapes.put(info.getName(), info);
    }

    private void remove(final CommandMap map, final String name, final boolean forGood) {
        final Command command = registered.remove(name);
        shapes.remove(name);
        if (command == null) {
            return;
        }
        if (forGood) {
            // A command that is gone stops sending anything, even if still reached.
            ((FlowCommand) command).retire();
        }
        try {
            command.unregister(map);
        } catch (final RuntimeException e) {
            // Ignored; knownCommands is cleaned up below either way.
        }
        // Runs even if unregister threw, so the map entries are dropped regardless.
        forget(map, name, command);
    }

    /** Drops the command from knownCommands, under every key it is stored at. */
    private void forget(final CommandMap map, final String name, final Command ours) {
        try {
            final Field field = knownCommandsField(map.getClass());
            if (field == null) {
                return;
            }
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            final Map<String, Command> known = (Map<String, Command>) field.get(map);
            // Identity check: an entry is removed only while it still points to this object, so a
            // same-named command from elsewhere stays.
            if (known.get(name) == ours) {
                known.remove(name);
            }
            if (known.get("mcsync:" + name) == ours) {
                known.remove("mcsync:" + name);
            }
        } catch (final Exception e) {
            // Best effort.
        }
    }

    /** {@code knownCommands} sits in the map's class or one of its superclasses. */
    private static Field knownCommandsField(final Class<?> type) {
        Class<?> current = type;
        while (current != null) {
            // getDeclaredField sees only one class, so the lookup walks up the superclasses; null
            // when none declares it.
            try {
                return current.getDeclaredField("knownCommands");
            } catch (final NoSuchFieldException e) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    private CommandMap commandMap() {
        // The server's own getCommandMap(), where the implementation has one.
        try {
            // Resolved reflectively; servers without this method fall through to the plugin
            // manager's field.
            final Method method = plugin.getServer().getClass().getMethod("getCommandMap");
            final Object map = method.invoke(plugin.getServer());
            if (map instanceof CommandMap) {
                return (CommandMap) map;
            }
        } catch (final Exception e) {
            // Falls back to the plugin manager's field below.
        }
        try {
            final Object manager = plugin.getServer().getPluginManager();
            final Field field = manager.getClass().getDeclaredField("commandMap");
            field.setAccessible(true);
            final Object map = field.get(manager);
            return map instanceof CommandMap ? (CommandMap) map : null;
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Makes players who are already online receive the changed commands,
     * through {@code Player#updateCommands()} where the server has it.
     * Without it nothing is refreshed.
     */
    private void refreshClients() {
        final Method update;
        try {
            // Servers without updateCommands skip the refresh; players then see the change only on
            // their next command list.
            update = Player.class.getMethod("updateCommands");
        } catch (final NoSuchMethodException e) {
            return;
        }
        for (final Player player : plugin.getServer().getOnlinePlayers()) {
            // Each player's update is scheduled through ServerThread.runFor rather than called
            // here.
            ServerThread.runFor(plugin, player, new Runnable() {
                @Override
                public void run() {
                    try {
                        update.invoke(player);
                    } catch (final Exception e) {
                        // The player may have left in the meantime.
                    }
                }
            });
        }
    }

    /**
     * One flow command in the command map.
     */
    private final class FlowCommand extends Command {

        private final FlowCommandInfo info;

        /**
         * False once the command is retired, so it no longer sends anything.
         */
        private volatile boolean active = true;

        private FlowCommand(final FlowCommandInfo info) {
            super(info.getName());
            this.info = info;
            setDescription(info.getHelp());
            setUsage(info.usage());
        }

        /**
         * Stops this command from sending anything.
         */
        void retire() {
            active = false;
        }

        @Override
        public boolean execute(final CommandSender sender, final String label,
            final String[] args) {
            if (!active) {
                sender.sendMessage("\u00A79[MC-Sync] \u00A77This command no longer exists.");
                return true;
            }
            // Too few arguments: only the usage is shown and nothing is sent.
            if (args.length < info.requiredCount()) {
                sender.sendMessage("\u00A79[MC-Sync] \u00A77Usage: \u00A7f" + info.usage());
                return true;
            }
            // Arguments are joined with single spaces; no arguments gives an empty string.
            final String arguments = args.length == 0 ? "" : String.join(" ", args);
            // Locale.ROOT keeps the lower-casing independent of the server's default locale.
            common.onFlowCommand(sender.getName(), getName().toLowerCase(Locale.ROOT),
                arguments);
            sender.sendMessage(ACCEPTED);
            return true;
        }

        @Override
        public List<String> tabComplete(final CommandSender sender, final String alias,
            final String[] args) {
            final List<String> suggestions = new ArrayList<>();
            // Index of the word being typed; no words (-1) or a position past the defined
            // arguments gives no suggestions.
            final int position = args.length - 1;
            if (!active || position < 0 || position >= info.getArgs().size()) {
                return suggestions;
            }
            // Lower-cased so matching ignores case; suggestions keep the player's real spelling.
            final String typed = args[position].toLowerCase(Locale.ROOT);
            final String type = info.getArgs().get(position).getType();
            if ("player".equals(type)) {
                for (final Player player : Bukkit.getOnlinePlayers()) {
                    if (player.getName().toLowerCase(Locale.ROOT).startsWith(typed)) {
                        suggestions.add(player.getName());
                    }
                }
            } else if ("bool".equals(type)) {
                for (final String value : new String[] {"true", "false"}) {
                    if (value.startsWith(typed)) {
                        suggestions.add(value);
                    }
                }
            }
            return suggestions;
        }
    }
}
