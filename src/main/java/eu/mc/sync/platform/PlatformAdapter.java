package eu.mc.sync.platform;

import eu.mc.sync.logic.services.batch.QueueSettings;
import eu.mc.sync.logic.services.command.StatsFiles;
import eu.mc.sync.logic.services.command.WhitelistFile;
import eu.mc.sync.logic.services.flowcommand.FlowCommandInfo;
import eu.mc.sync.logic.services.message.EmojiComponent;
import eu.mc.sync.logic.services.player.DiscordChatMutes;
import eu.mc.sync.logic.services.status.PerformanceSample;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The platform-facing seam the core logic depends on instead of any MinecraftServer type. Each platform module provides one adapter
 * implementation.
 */
public interface PlatformAdapter {

    /**
     * @return the API token.
     */
    String getApiToken();

    /**
     * Writes an informational line to the server log.
     */
    void logInfo(String message);

    /**
     * Writes a severe line to the server log.
     */
    void logSevere(String message);

    /**
     * Broadcasts a plain chat line to all online players.
     */
    void broadcast(String message);

    /**
     * @return whether development mode is enabled; gates debug output.
     */
    boolean getDevMode();

    /**
     * @return the configured auto-update behaviour. Defaults to {@code notify}.
     */
    default String getUpdateMode() {
        return "notify";
    }

    /**
     * @return the command policy of the server. Defaults to {@code whitelist}.
     */
    default String getCommandMode() {
        return "whitelist";
    }

    /**
     * @return the whitelisted commands relayed from Discord. Empty by default.
     */
    default String getAllowedCommands() {
        return "";
    }

    /**
     * Writes a debug-level line through the server log, emitted only when dev mode is enabled. A no-op outside dev mode.
     */
    default void logDebug(final String message) {
        // Debug lines go through logInfo, so in dev mode they show at info level.
        if (getDevMode()) {
            logInfo(message);
        }
    }

    /**
     * @return the policy for outgoing HTTP requests from flows. Defaults to {@code off}.
     */
    default String getHttpMode() {
        return "off";
    }

    /**
     * @return whether flow programs from Discord may run on the server. Defaults to {@code off}.
     */
    default String getFlowMode() {
        return "off";
    }

    /**
     * The context a flow program gets for a player, as the server knows it right now.
     *
     * @param player the player name.
     * @return the context keys for it, empty when none is known.
     */
    default Map<String, String> playerContext(final String player) {
        return Collections.emptyMap();
    }

    /**
     * @return the hosts outgoing HTTP requests may contact. Empty by default.
     */
    default String getAllowedHttpHosts() {
        return "";
    }

    /**
     * Registers the flow commands the server can run.
     *
     * @return whether the list was accepted. The default refuses.
     */
    default boolean registerFlowCommands(final List<FlowCommandInfo> commands) {
        // Refusing by default means a platform has to opt in before any flow command list is
        // taken.
        return false;
    }

    /**
     * @return whether live console output may be streamed. Enabled by default.
     */
    default boolean isLiveConsoleEnabled() {
        return true;
    }

    /**
     * @return whether WARN-level output is part of the live console. Off by default.
     */
    default boolean forwardsConsoleWarnings() {
        return false;
    }

    /**
     * @return whether the server is welcome to report a fatal error it had with the mod itself.
     */
    default boolean isErrorReportEnabled() {
        return true;
    }

    /**
     * @return the server's root directory.
     */
    default File serverDirectory() {
        // Relative, so it resolves against the JVM's working directory.
        return new File(".");
    }

    /**
     * @return a writable directory for the mod's own persistent state, or null when there is none (the default); then there is no
     * queue.
     */
    default File dataDirectory() {
        // Null here also makes queueDirectory() null, so overriding this alone is enough to enable
        // the queue.
        return null;
    }

    /**
     * @return where the durable batch queue lives, or null for a run without one.
     */
    default File queueDirectory() {
        final File data = dataDirectory();
        // E.g. a data directory "config/sync" gives "config/sync/mc-sync-queue".
        return data == null ? null : new File(data, "mc-sync-queue");
    }

    /**
     * The limits under which a queue counts as full.
     */
    default QueueSettings getQueueSettings() {
        return QueueSettings.defaults();
    }

    /**
     * @return the player context keys. Empty by default.
     */
    default List<String> playerContextKeys() {
        return Collections.emptyList();
    }

    /**
     * @return whether the platform can run flow commands. Defaults to {@code false}.
     */
    default boolean supportsFlowCommands() {
        return false;
    }

    /**
     * @return whether mcsync has a base command of its own. Defaults to {@code false}.
     */
    default boolean hasMcsyncCommand() {
        return false;
    }

    /**
     * Builds the command catalogue.
     *
     * @param prefix a first segment to list one leaf instead; null lists every leaf.
     * @return the catalogue, or null when the platform cannot build one.
     */
    default String commandCatalogue(final String prefix) {
        // Null, not an empty string, signals that no catalogue can be built.
        return null;
    }

    /**
     * The continuations offered at the given prefix. Null means the platform cannot provide them.
     */
    default String commandContinuations(final String prefix) {
        // Null means unsupported, as distinct from an empty set of continuations.
        return null;
    }

    /**
     * Executes a command string as the server console.
     *
     * @param command the full command line.
     * @return the outcome; unsupported by default.
     */
    default CommandOutcome executeConsoleCommand(final String command) {
        // With this default, broadcastComponent always reports false.
        return CommandOutcome.unsupported();
    }

    /**
     * Sends one chat line from the server, as a pre-rendered JSON component.
     * <p>
     * By default this runs a console tellraw with the component; it counts as sent only when the command
     * is supported, succeeds and produces no output.
     *
     * @param component the JSON component.
     * @return whether it went out.
     */
    default boolean broadcastComponent(final String component) {
        // The mute list is loaded anew on every call, so mute changes apply to the next line sent.
        final String command = EmojiComponent.tellraw(component, muteStore().load());
        final CommandOutcome outcome = executeConsoleCommand(command);
        // Any non-blank output counts as not sent; whitespace-only output is still a success.
        return outcome.isSupported() && outcome.isSuccess() && outcome.getOutput().trim().isEmpty();
    }

    /**
     * @return where this platform keeps the Discord mute list. In memory by default.
     */
    default DiscordChatMutes.Store muteStore() {
        return DiscordChatMutes.IN_MEMORY;
    }

    /**
     * @return the players online right now; empty by default.
     */
    default List<String> onlinePlayers() {
        return Collections.emptyList();
    }

    /**
     * The whitelisted players, read from {@code whitelist.json} in the working directory by default.
     */
    default List<String> whitelistedPlayers() {
        // Relative path: resolved against the working directory, not serverDirectory().
        return WhitelistFile.read(new File("whitelist.json"));
    }

    /**
     * The server's recorded player statistics, read from the working directory by default.
     */
    default String playerStatistics() {
        // Also read relative to the working directory.
        return StatsFiles.read(new File("."));
    }

    /**
     * @return a sample of how the server runs; by default taken from the JVM.
     */
    default PerformanceSample performance() {
        return PerformanceSample.ofJvm();
    }

    /**
     * @return whether periodic performance reports may be sent at all.
     */
    default boolean isPerformanceReportEnabled() {
        return true;
    }

    /**
     * @return the server address/MOTD. Empty when unknown.
     */
    default String serverStatus() {
        return "";
    }

    /**
     * @return the server icon, or empty when the server has no readable icon.
     */
    default String serverIcon() {
        return "";
    }

}
