/*
 * Turns platform callbacks into InteractionTO records and queues each one on a single
 * BatchService. The callbacks cover server start and stop, rank changes, console lines, flow
 * commands and runs, capabilities, error reports, performance samples, link requests, and player
 * join, quit, death, chat and advancement events. Each record holds an actor name, a timestamp
 * from TimestampService, a type string such as "join" or "flow_run", a value, and optional
 * metadata. Player events attach context taken from the platform. The service builds the
 * BatchService from the given DiscordApi and platform and owns it, so both shutdown variants just
 * pass through to it.
 */
package eu.mc.sync.logic.services.interaction;

import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.model.player.PlayerJoinEvent;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;
import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.services.advancement.AdvancementKeyTranslationService;
import eu.mc.sync.logic.services.batch.BatchService;
import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.logic.services.general.TimestampService;
import eu.mc.sync.logic.services.status.PerformanceSample;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Central service for handling game interactions.
 * Coordinates between platform-specific event handlers and the batch service.
 */
public class InteractionService {
    
    /**
     * Every handler writes to this one queue, and batchService() returns this same instance, so
     * outside callers and the handlers share it.
     */
    private final BatchService batchService;
    private final PlatformAdapter platform;
    /**
     * Actor name for events with no player: server start and stop, flow runs, capabilities, error
     * reports and performance samples.
     */
    private static final String SERVER = "Server";
    
    public InteractionService(PlatformAdapter platform, DiscordApi api) {
        this.platform = platform;
        this.batchService = new BatchService(api, platform);
    }

    /** Context for a player, or an empty map when the platform cannot provide it. */
    private Map<String, String> contextOf(String playerName) {
        // Any RuntimeException from the platform is swallowed here, so a failed context lookup
        // still lets the event through, just with empty metadata.
        try {
            return platform.playerContext(playerName);
        } catch (RuntimeException e) {
            return Collections.emptyMap();
        }
    }

    public BatchService batchService() {
        return batchService;
    }
    
    public void handleServerStart() {
        InteractionTO interaction = new InteractionTO(
            SERVER,
            TimestampService.get(),
            "server_start",
            "started"
        );
        batchService.queueInteraction(interaction);
    }
    
    public void handleServerStop() {
        InteractionTO interaction = new InteractionTO(
            SERVER,
            TimestampService.get(),
            "server_stop",
            "stopped"
        );
        batchService.queueInteraction(interaction);
    }
    
    /**
     * The groups are joined with commas, so ["admin","vip"] becomes "admin,vip". A null list makes
     * String.join throw a NullPointerException.
     */
    public void handleRankChange(String playerName, List<String> groups) {
        InteractionTO interaction = new InteractionTO(
            playerName,
            TimestampService.get(),
            "rank_changed",
            String.join(",", groups)
        );
        batchService.queueInteraction(interaction);
    }

    /**
     * Forwards a captured console log line as an interaction, with the level in
     * place of the player name ({@code WARNING} when no level is given).
     */
    public void handleConsoleLine(String level, String message) {
        // The log level stands in the actor slot, and a null level falls back to "WARNING".
        InteractionTO interaction = new InteractionTO(
            level == null ? "WARNING" : level,
            TimestampService.get(),
            "console",
            message
        );
        batchService.queueInteraction(interaction);
    }

    /** Reports a command run from a flow, with the player's context, command and arguments. */
    public void handleFlowCommand(String playerName, String command, String arguments) {
        // The context is copied into a new mutable map before entries are added. The empty-map
        // fallback from contextOf cannot be modified, so adding to it directly would fail.
        Map<String, String> meta = new LinkedHashMap<String, String>(contextOf(playerName));
        meta.put("command", command);
        // Null arguments become "" in both the metadata and the value, so the two always match.
        meta.put("args", arguments == null ? "" : arguments);
        batchService.queueInteraction(new InteractionTO(playerName, TimestampService.get(),
            "flow_command", arguments == null ? "" : arguments, meta));
    }

    /** Reports a flow execution. */
    public void handleFlowRun(Map<String, String> meta) {
        // The value is the "state" entry of the metadata. A missing entry gives a null value, and
        // a null map throws a NullPointerException.
        batchService.queueInteraction(new InteractionTO(SERVER, TimestampService.get(),
            "flow_run", meta.get("state"), meta));
    }

    /** Forwards the server's capabilities as a {@code server_hello} interaction. */
    public void handleCapabilities(Map<String, String> capabilities) {
        batchService.queueInteraction(new InteractionTO(SERVER, TimestampService.get(),
            "server_hello", "capabilities", capabilities));
    }

    /** Forwards a structured error report. */
    public void handleErrorReport(Map<String, String> report) {
        batchService.queueInteraction(new InteractionTO(SERVER, TimestampService.get(),
            "error_report", "error", report));
    }

    /**
     * Forwards a {@link PerformanceSample} as a {@code server_performance} interaction.
     * No-op when the sample is missing or carried no metric.
     */
    public void handlePerformance(PerformanceSample sample) {
        // Nothing is queued when there is no sample or the sample has no metric, so empty
        // performance records never reach the batch.
        if (sample == null || sample.isEmpty()) {
            return;
        }
        batchService.queueInteraction(new InteractionTO(SERVER, TimestampService.get(),
            "server_performance", "performance", sample.toMeta()));
    }

    /**
     * Forwards a player's link request as a {@code link_request} interaction carrying
     * the trimmed code, and the trimmed uuid when one is given.
     */
    public void handleLinkRequest(String playerName, String uuid, String code) {
        Map<String, String> meta = new LinkedHashMap<String, String>();
        // A blank uuid is left out completely, so " " adds no key, while " abc " is stored as
        // "abc". A null code is sent as "" instead of null.
        if (uuid != null && !uuid.trim().isEmpty()) {
            meta.put("uuid", uuid.trim());
        }
        batchService.queueInteraction(new InteractionTO(
            playerName,
            TimestampService.get(),
            "link_request",
            code == null ? "" : code.trim(),
            meta
        ));
    }

    public void handleJoin(PlayerJoinEvent event) {
        InteractionTO interaction = new InteractionTO(
            event.getPlayerName(),
            TimestampService.get(),
            "join",
            "joined the server",
            contextOf(event.getPlayerName())
        );
        batchService.queueInteraction(interaction);
    }
    
    public void handleQuit(PlayerQuitEvent event) {
        InteractionTO interaction = new InteractionTO(
            event.getPlayerName(),
            TimestampService.get(),
            "leave",
            "left the server",
            contextOf(event.getPlayerName())
        );
        batchService.queueInteraction(interaction);
    }
    
    public void handleDeath(PlayerDeathEvent event) {
        InteractionTO interaction = new InteractionTO(
            event.getPlayerName(),
            TimestampService.get(),
            "death",
            event.getDeathMessage(),
            contextOf(event.getPlayerName())
        );
        batchService.queueInteraction(interaction);
    }
    
    public void handleChat(ChatEvent event) {
        InteractionTO interaction = new InteractionTO(
            event.getPlayerName(),
            TimestampService.get(),
            "message",
            event.getMessage(),
            contextOf(event.getPlayerName())
        );
        batchService.queueInteraction(interaction);
    }
    
    public void handleAdvancement(PlayerAdvancementDoneEvent event) {
        // Skip recipe advancements
        if (AdvancementKeyTranslationService.isRecipeUnlock(event.getAdvancementKey())) {
            return;
        }
        
        // Translate advancement key
        String translatableKey = AdvancementKeyTranslationService.translateToTranslatableKey(event.getAdvancementKey());
        
        // The value is the translated key produced by AdvancementKeyTranslationService, not the
        // raw advancement key.
        InteractionTO interaction = new InteractionTO(
            event.getPlayerName(),
            TimestampService.get(),
            "advancement",
            translatableKey,
            contextOf(event.getPlayerName())
        );
        batchService.queueInteraction(interaction);
    }
    
    public void shutdown() {
        batchService.shutdown();
    }

    /**
     * Passes the caller's shared time budget to the batch service instead of giving it a new
     * allowance of its own.
     */
    public void shutdown(Deadline deadline) {
        batchService.shutdown(deadline);
    }
}
