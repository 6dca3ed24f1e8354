package eu.mc.sync.logic;

import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.model.player.PlayerJoinEvent;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;
import eu.mc.sync.logic.service.DownstreamService;
import eu.mc.sync.logic.service.EventCoordinator;
import eu.mc.sync.logic.services.advancement.AdvancementKeyTranslationService;
import eu.mc.sync.logic.services.batch.BatchService;
import eu.mc.sync.logic.services.console.ConsoleWarnings;
import eu.mc.sync.logic.services.flow.FlowFeature;
import eu.mc.sync.logic.services.flow.FlowRunReport;
import eu.mc.sync.logic.services.flow.FlowRunSink;
import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.logic.services.interaction.InteractionService;
import eu.mc.sync.logic.services.player.DiscordChatMutes;
import eu.mc.sync.logic.services.player.McSyncStatus;
import eu.mc.sync.logic.services.rank.LuckPermsRanks;
import eu.mc.sync.logic.services.report.CrashReports;
import eu.mc.sync.logic.services.report.ErrorReportNotice;
import eu.mc.sync.logic.services.report.ErrorReporter;
import eu.mc.sync.logic.services.report.UncaughtErrors;
import eu.mc.sync.logic.services.status.CapabilityReporter;
import eu.mc.sync.logic.services.status.PerformanceReporter;
import eu.mc.sync.logic.services.status.PerformanceSample;
import eu.mc.sync.logic.services.status.ServerCapabilities;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;
import eu.mc.sync.rest.util.JsonUtils;
import eu.mc.sync.update.DownloadPage;
import eu.mc.sync.update.UpdateService;

/**
 * The platform-independent core of MC-Sync: it wires up every service and is
 * called by the platform layer with loader-independent events. The loader's
 * start/stop events drive it through {@link #init()} / {@link #shutdown()}.
 */
public class McSyncCommon {

    /**
     * One wall-clock budget for all of shutdown: the flow drain, the interaction drain and the
     * downstream drain all spend from it.
     */
    static final long SHUTDOWN_BUDGET_MILLIS = 10_000L;
    /**
     * How much of {@link #SHUTDOWN_BUDGET_MILLIS} the flow machinery may use on
     * its own, leaving the rest of the budget to drain the event queue.
     */
    static final long FLOWS_SHUTDOWN_MILLIS = 4_000L;

    private final PlatformAdapter platform;
    private final DiscordApi api;
    private final InteractionService interactionService;
    private final DownstreamService downstreamService;
    private final EventCoordinator eventCoordinator;
    private final UpdateService updateService;
    private final DiscordChatMutes mutes;
    private final FlowFeature flows;
    private final PerformanceReporter performanceReporter;
    /**
     * Volatile because the capability supplier built in the constructor reads it, while init() and
     * shutdown() write it.
     */
    private volatile ConsoleWarnings consoleWarnings;
    private final ErrorReporter errorReporter;
    private final CapabilityReporter capabilityReporter;

    /**
     * Only builds the services; nothing runs until init().
     */
    public McSyncCommon(PlatformAdapter platform) {
        this.platform = platform;
        this.api = new DiscordApi(platform);
        // Mutes live in the platform's mute store.
        this.mutes = new DiscordChatMutes(platform.muteStore());
        this.interactionService = new InteractionService(platform, api);
        this.downstreamService = new DownstreamService(platform, api);
        this.eventCoordinator = new EventCoordinator(platform, interactionService);
        this.updateService = new UpdateService(platform, JsonUtils.createGson());
        this.performanceReporter = new PerformanceReporter(platform, interactionService::handlePerformance);
        this.errorReporter = new ErrorReporter(platform, interactionService::handleErrorReport);
        this.capabilityReporter = new CapabilityReporter(platform,
                () -> ServerCapabilities.collect(platform,
                        api.isLiveConsoleAvailable(),
                        // Console lines arrive either from the platform itself or
                        // through the attached ConsoleWarnings.
                        platform.forwardsConsoleWarnings() || consoleWarnings != null,
                        updateService.newerVersion()),
                interactionService::handleCapabilities);
        // The flows are built last because they take several transports from the api.
        this.flows = new FlowFeature(platform, api.flowProgramTransport(), api.outgoingRequests(),
                api.commandPolicy(), api.flowVariableTransport(), new FlowRunSink() {
            @Override
            public void report(FlowRunReport report) {
                interactionService.handleFlowRun(report.meta());
            }
        });
        // Registered after the flows exist, so a program change always has a target to refresh.
        api.onFlowProgramsChanged(flows::refreshSoon);
    }

    /** Called when the server is starting: initialize platform resources and start the
     * downstream fetch loop. */
    public void init() {
        platform.logDebug("Initializing " + BuildInfo.get() + " ...");
        // The error reporter goes in first, so failures in the later start steps are reported too.
        ErrorReporter.install(errorReporter);
        UncaughtErrors.install();
        ErrorReportNotice.announceOnce(platform);
        // Marked before the performance reporter starts, so its first sample measures from here.
        PerformanceSample.markStart();
        downstreamService.start();
        api.startLiveConsole();
        api.startCommandCatalogue();
        api.startFlowCommands();
        updateService.checkInBackground();
        performanceReporter.start();
        capabilityReporter.start();
        // Optional rank source.
        LuckPermsRanks.attach(platform, interactionService::handleRankChange);
        flows.start();
        // Platforms that do not forward console warnings themselves get them
        // through a ConsoleWarnings attachment instead.
        if (!platform.forwardsConsoleWarnings()) {
            // The sink routes through onConsoleLine, so attached lines reach both the interaction
            // service and the flows.
            consoleWarnings = new ConsoleWarnings(new ConsoleWarnings.Sink() {
                @Override
                public void line(String level, String message) {
                    onConsoleLine(level, message);
                }
            });
            // A refused attach leaves this reporter off rather than failing the start.
            if (!consoleWarnings.attach()) {
                consoleWarnings = null;
            }
        }
        // The start event is raised only after every service and the console attachment are
        // running.
        interactionService.handleServerStart();
        flows.onEvent("server_start", null, null);
        // Run last and off-thread; an unreadable directory only produces a debug line.
        scanCrashReports();
        platform.logDebug("MC-Sync initialized.");
    }

    /** Called when the server is stopping: stop the fetch loop and drain, within one deadline. */
    public void shutdown() {
        platform.logDebug("Shutting down MC-Sync...");
        // The deadline starts now, so time spent in the steps below counts against it.
        final Deadline deadline = Deadline.in(SHUTDOWN_BUDGET_MILLIS);
        // Uninstall first: errors raised while the queue is being torn down must
        // not be forwarded into the very thing being shut down.
        ErrorReporter.install(null);
        UncaughtErrors.uninstall();
        LuckPermsRanks.detach();
        // Stop the reporters before the queue drains below.
        performanceReporter.stop();
        capabilityReporter.stop();
        if (consoleWarnings != null) {
            consoleWarnings.detach();
            consoleWarnings = null;
        }
        // Queue the "server stopped" event BEFORE the downstream drain so it gets flushed.
        interactionService.handleServerStop();
        // Handlers first -- they may launch a flow -- then the flow machinery,
        // which drains against its own share of the budget, not all of it.
        flows.onEvent("server_stop", null, null);
        // The flows get at most their own share of what remains. If they use all 4,000 ms of a
        // fresh 10,000 ms budget, the two drains below share the last 6,000 ms.
        flows.shutdown(Deadline.in(deadline.remainingMillis(FLOWS_SHUTDOWN_MILLIS)));
        // Drain what remains against the SAME deadline: the two drains share one
        // wall-clock budget rather than each taking its own.
        interactionService.shutdown(deadline);
        downstreamService.shutdown(deadline);
        platform.logDebug("MC-Sync shut down.");
    }

    /**
     * Looks for crash reports on a background thread, so none of it holds up
     * the server starting.
     */
    private void scanCrashReports() {
        final Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The current time is passed in as the reference point for the scan.
                    CrashReports.scan(platform.serverDirectory(), platform.dataDirectory(),
                            errorReporter, System.currentTimeMillis());
                } catch (RuntimeException e) {
                    // Best-effort: a reading problem is only logged at debug level.
                    platform.logDebug("Could not look for crash reports: " + e);
                }
            }
        }, "mc-sync-crash-reports");
        // Daemon, so an unfinished scan never keeps the JVM from exiting.
        worker.setDaemon(true);
        worker.start();
    }

    /** The remembered newer release, or null. */
    public String newerVersion() {
        return updateService.newerVersion();
    }

    /** The download link matching the running loader and Minecraft version. */
    public String downloadPage() {
        BuildInfo info = BuildInfo.get();
        return DownloadPage.of(info.getLoader(), info.getMinecraftVersion());
    }

    /** The per-player Discord chat-mute store. */
    public DiscordChatMutes mutes() {
        return mutes;
    }

    /**
     * Whether the live message stream is connected right now.
     */
    public boolean isStreamConnected() {
        return api.isMessageStreamConnected();
    }

    /**
     * A fresh snapshot of how outgoing events are settling. The delivery
     * machinery lives in {@link InteractionService}; this assembles its counters
     * for the read.
     */
    public McSyncStatus.Delivery delivery() {
        // Each counter is read in its own call, so the values need not come from the same instant.
        BatchService batch = interactionService.batchService();
        return new McSyncStatus.Delivery(
                batch.queuedEvents(),
                batch.droppedEvents(BatchService.DropReason.TOO_OLD),
                batch.droppedEvents(BatchService.DropReason.QUEUE_FULL),
                batch.droppedEvents(BatchService.DropReason.REFUSED),
                batch.droppedEvents(BatchService.DropReason.SHUTDOWN),
                api.skippedStreamEvents(),
                batch.unreachableSince(),
                api.interactionsRefusedSince(),
                batch.journalBytes());
    }

    /**
     * A server-console line, forwarded to the live console and to the flows.
     */
    public void onConsoleLine(String level, String message) {
        // The live console sees the line before the flows do.
        interactionService.handleConsoleLine(level, message);
        flows.onEvent("console", null, message);
    }

    public void onJoin(PlayerJoinEvent event) {
        eventCoordinator.handleJoin(event);
        flows.onEvent("join", event.getPlayerName(), null);
    }

    public void onQuit(PlayerQuitEvent event) {
        // Drop the rank state kept for a player who leaves.
        LuckPermsRanks.forget(event.getPlayerName());
        eventCoordinator.handleQuit(event);
        flows.onEvent("leave", event.getPlayerName(), null);
    }

    public void onDeath(PlayerDeathEvent event) {
        eventCoordinator.handleDeath(event);
        flows.onEvent("death", event.getPlayerName(), event.getDeathMessage());
    }

    public void onChat(ChatEvent event) {
        eventCoordinator.handleChat(event);
        flows.onEvent("message", event.getPlayerName(), event.getMessage());
    }

    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        // The coordinator still receives recipe unlocks; only the flows skip them.
        eventCoordinator.handleAdvancement(event);
        // A recipe unlock must not reach the advancement trigger of the flows.
        if (AdvancementKeyTranslationService.isRecipeUnlock(event.getAdvancementKey())) {
            return;
        }
        // The flows receive the translatable key, not the raw advancement key.
        flows.onEvent("advancement", event.getPlayerName(),
                AdvancementKeyTranslationService.translateToTranslatableKey(event.getAdvancementKey()));
    }

    /**
     * A flow command run by a player, handed to the interaction service and
     * then to the flows.
     */
    public void onFlowCommand(String playerName, String command, String arguments) {
        interactionService.handleFlowCommand(playerName, command, arguments);
        flows.onCommand(playerName, command, arguments);
    }

    /**
     * A link code requested by a player, handed to
     * {@link InteractionService#handleLinkRequest}.
     */
    public void onLinkRequest(String playerName, String uuid, String code) {
        interactionService.handleLinkRequest(playerName, uuid, code);
    }
}
