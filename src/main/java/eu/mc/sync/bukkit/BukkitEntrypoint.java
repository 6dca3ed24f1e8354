package eu.mc.sync.bukkit;

import eu.mc.sync.bukkit.compat.BukkitCompat;
import eu.mc.sync.logic.BuildInfo;
import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.VersionCheck;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Spigot/Paper Plugin Entrypoint
 */
public class BukkitEntrypoint extends JavaPlugin {
    private McSyncCommon mcSyncCommon;
    private ConsoleForwarder consoleForwarder;
    private BukkitFlowCommands flowCommands;

    @Override
    public void onEnable() {
        // Creates the default file on the first start. On later starts,
        // keys missing from the existing file are added from the shipped one.
        saveDefaultConfig();
        // True only when config.yml was rewritten; reloadConfig then makes getConfig see the added
        // keys. This has to happen before McSyncCommon is built below.
        if (BukkitConfigUpdate.run(this)) {
            reloadConfig();
        }

        warnIfBuiltForAnotherVersion();

        final BukkitPlatformAdapter adapter = new BukkitPlatformAdapter(this);
        // McSyncCommon is built from the adapter, so the adapter exists first and receives mutes
        // and flow commands afterwards.
        mcSyncCommon = new McSyncCommon(adapter);
        // The adapter is created before McSyncCommon exists, so the mute
        // store is handed over once it is built.
        adapter.setMutes(mcSyncCommon.mutes());
        flowCommands = new BukkitFlowCommands(this, mcSyncCommon);
        adapter.setFlowCommands(flowCommands);
        // init runs only once the adapter has its mute store and flow commands.
        mcSyncCommon.init();
        this.getServer().getPluginManager().registerEvents(new CoreListener(mcSyncCommon), this);
        this.getServer().getPluginManager().registerEvents(BukkitCompat.createListener(mcSyncCommon), this);

        registerCommand();

        // Attached last, once everything else is set up.
        consoleForwarder = ConsoleForwarder.attach(mcSyncCommon, this.getLogger().getName());

        this.getLogger().info(ServerThread.isFolia() ? "MC-Sync enabled (Folia)" : "MC-Sync enabled");
    }

    /**
     * Registers /mcsync with its executor and tab completer.
     */
    private void registerCommand() {
        final PluginCommand command = this.getCommand("mcsync");
        // getCommand returns null when plugin.yml does not declare the command.
        if (command == null) {
            // Normally unreachable (plugin.yml declares the command);
            // the guard keeps a damaged install from failing onEnable.
            this.getLogger().warning("MC-Sync: /mcsync is missing from plugin.yml and was not registered.");
            return;
        }
        final McSyncCommand executor = new McSyncCommand(this, mcSyncCommon);
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    /**
     * Tells the operator up front when the downloaded build does not
     * match the server it runs on.
     */
    private void warnIfBuiltForAnotherVersion() {
        final String problem = VersionCheck.problem(BuildInfo.get(),
            serverMinecraftVersion());
        if (problem != null) {
            this.getLogger().warning(problem);
        }
    }

    /**
     * The server's own Minecraft version: the part of
     * {@code getBukkitVersion()} before the first dash.
     * The result is only used for a warning, so a null here simply means
     * that that check cannot run.
     */
    private String serverMinecraftVersion() {
        final String bukkitVersion = this.getServer().getBukkitVersion();
        if (bukkitVersion == null) {
            return null;
        }
        final int dash = bukkitVersion.indexOf('-');
        // For example "1.20.4-R0.1-SNAPSHOT" gives "1.20.4"; a version without a dash is returned
        // whole.
        return dash < 0 ? bukkitVersion : bukkitVersion.substring(0, dash);
    }

    @Override
    public void onDisable() {
        // Each field is checked for null because onEnable may have stopped before setting it. The
        // forwarder is detached first, before mcSyncCommon shuts down.
        if (consoleForwarder != null) {
            consoleForwarder.detach();
            consoleForwarder = null;
        }
        if (mcSyncCommon != null) {
            mcSyncCommon.shutdown();
        }
        // Flow commands are removed last, after shutdown.
        if (flowCommands != null) {
            flowCommands.removeAll();
            flowCommands = null;
        }
        this.getLogger().info("MC-Sync disabled");
    }
}
