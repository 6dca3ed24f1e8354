/*
 * Builds the server's side of the Discord API connection. The constructor creates one Gson,
 * connection service, response reader and message dispatcher, and hands them to each transport and
 * logic service. The message service and the stream service get callbacks that drain pending
 * remote commands and HTTP requests, schedule a flow-command refresh, or run a flow-programs
 * callback registered later. Most public methods delegate to a single service. Shutdown stops the
 * stream before the command and HTTP services it was given.
 */
package eu.mc.sync.rest;

import com.google.gson.Gson;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.services.command.CommandCataloguePublisher;
import eu.mc.sync.logic.services.command.CommandPolicy;
import eu.mc.sync.logic.services.command.ConfiguredCommandPolicy;
import eu.mc.sync.logic.services.command.RemoteCommandService;
import eu.mc.sync.logic.services.console.LiveConsoleService;
import eu.mc.sync.logic.services.flow.FlowProgramTransport;
import eu.mc.sync.logic.services.flow.FlowVariableTransport;
import eu.mc.sync.logic.services.flowcommand.FlowCommandService;
import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.logic.services.http.RemoteHttpService;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.service.CommandCatalogueUploadService;
import eu.mc.sync.rest.service.CommandService;
import eu.mc.sync.rest.service.ConsoleUploadService;
import eu.mc.sync.rest.service.FlowCommandListService;
import eu.mc.sync.rest.service.FlowProgramListService;
import eu.mc.sync.rest.service.FlowVariableUploadService;
import eu.mc.sync.rest.service.HttpConnectionService;
import eu.mc.sync.rest.service.HttpResponseReader;
import eu.mc.sync.rest.service.InteractionBatchService;
import eu.mc.sync.rest.service.MessageService;
import eu.mc.sync.rest.service.RemoteHttpRequestService;
import eu.mc.sync.rest.service.SendOutcome;
import eu.mc.sync.rest.service.StreamService;
import eu.mc.sync.rest.stream.StreamNudges;
import eu.mc.sync.rest.util.JsonUtils;

import java.util.List;
import java.util.function.Supplier;

/**
 * Server-side service for communicating with the Discord-side API endpoints.
 */
public class DiscordApi {

    /**
     * Runs commands relayed from Discord. The message and stream services both feed it, and its
     * pending work is drained through a callback.
     */
    private final RemoteCommandService commandService;

    /**
     * The same policy instance goes to the command service and out through commandPolicy(), so
     * both read one policy.
     */
    private final Supplier<CommandPolicy> commandPolicy;

    private final RemoteHttpService httpService;

    private final FlowCommandService flowCommands;

    private final LiveConsoleService liveConsole;

    private final CommandCataloguePublisher commandCatalogue;

    private final FlowProgramListService flowProgramList;

    private final FlowVariableUploadService flowVariableUpload;

    /**
     * Volatile because it is set through onFlowProgramsChanged after construction and read
     * whenever the stream nudge runs, possibly on another thread. It stays null until set.
     */
    private volatile Runnable onFlowPrograms;

    private final InteractionBatchService interactionBatchService;

    private final MessageService messageService;

    private final StreamService streamService;

    public DiscordApi(final PlatformAdapter platform) {
        final Gson gson = JsonUtils.createGson();
        // One connection service and one response reader are shared by every upload and request
        // service built here.
        final HttpConnectionService connections = new HttpConnectionService(platform);
        final HttpResponseReader responseReader = new HttpResponseReader();
        final DiscordMessageDispatcher messageDispatcher = new DiscordMessageDispatcher(platform);
        // Built first because the command service below takes it as an argument.
        liveConsole = new LiveConsoleService(platform,
                new ConsoleUploadService(platform, gson, connections, responseReader));
        commandPolicy = new ConfiguredCommandPolicy(platform);
        commandService = new RemoteCommandService(platform,
                new CommandService(platform, gson, connections, responseReader), liveConsole, commandPolicy);
        this.httpService = new RemoteHttpService(platform,
                new RemoteHttpRequestService(platform, gson, connections, responseReader));
        flowCommands = new FlowCommandService(platform,
                new FlowCommandListService(platform, gson, connections, responseReader));
        commandCatalogue = new CommandCataloguePublisher(platform,
                new CommandCatalogueUploadService(platform, gson, connections, responseReader));
        flowProgramList = new FlowProgramListService(platform, connections, responseReader);
        flowVariableUpload = new FlowVariableUploadService(platform, connections, responseReader);
        interactionBatchService = new InteractionBatchService(platform, gson, connections, responseReader);
        // These callbacks read commandService and httpService only when they run. Both fields are
        // assigned above, and they must stay assigned before this line, or a callback fired during
        // construction would see null.
        messageService = new MessageService(platform, gson, connections, responseReader, messageDispatcher, new Runnable() {
            @Override
            public void run() {
                commandService.drainPending();
            }
        }, new Runnable() {
            @Override
            public void run() {
                httpService.drainPending();
            }
        });
        // The first nudge asks the flow-command service to refresh soon. The second forwards to
        // whatever callback onFlowProgramsChanged last set.
        streamService = new StreamService(platform, gson, connections, responseReader, messageDispatcher, commandService, httpService,
                new StreamNudges(new Runnable() {
                    @Override
                    public void run() {
                        flowCommands.refreshSoon();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // Copied to a local so the null check and the call see the same value,
                        // even if the callback is replaced concurrently.
                        final Runnable nudge = onFlowPrograms;
                        if (nudge != null) {
                            nudge.run();
                        }
                    }
                }));
    }

    public SendOutcome sendInteractionBatch(final List<InteractionTO> interactions, final String batchId) {
        return interactionBatchService.sendInteractionBatch(interactions, batchId);
    }

    /**
     * Same as the overload above, but passes through an explicit read timeout in milliseconds.
     */
    public SendOutcome sendInteractionBatch(final List<InteractionTO> interactions, final String batchId, final int readTimeoutMillis) {
        return interactionBatchService.sendInteractionBatch(interactions, batchId, readTimeoutMillis);
    }

    public int broadcastMessagesFromDiscord() {
        return messageService.broadcastMessagesFromDiscord();
    }

    public int awaitMessagesFromDiscord() {
        return messageService.awaitMessagesFromDiscord();
    }

    /** Ends a long poll for Discord messages that is still waiting at the API. */
    public void stopWaitingForMessages() {
        messageService.stopWaiting();
    }

    public void startMessageStream() {
        streamService.start();
    }

    /**
     * Starts streaming live console output.
     */
    public void startLiveConsole() {
        liveConsole.start();
    }

    /**
     * Starts the loop that ships the command catalogue to the backend.
     */
    public void startCommandCatalogue() {
        commandCatalogue.start();
    }

    /**
     * Starts the loop that keeps the reported flow-command list in sync with the backend.
     */
    public void startFlowCommands() {
        flowCommands.start();
    }

    public void shutdown() {
        // Waits without a time limit for the command and HTTP services to shut down.
        shutdown(Deadline.unlimited());
    }

    public void shutdown(final Deadline deadline) {
        // Only the command and HTTP services receive the deadline. The flow-command, live-console
        // and catalogue services stop without one.
        streamService.stop();
        commandService.shutdown(deadline);
        httpService.shutdown(deadline);
        flowCommands.shutdown();
        liveConsole.shutdown();
        commandCatalogue.stop();
    }

    /**
     * Hands out the flow program list service, typed as the transport that flow code depends on.
     */
    public FlowProgramTransport flowProgramTransport() {
        return flowProgramList;
    }

    /**
     * Hands out the variable upload service in the same way, typed as the flow variable transport.
     */
    public FlowVariableTransport flowVariableTransport() {
        return flowVariableUpload;
    }

    public RemoteHttpService outgoingRequests() {
        return httpService;
    }

    public Supplier<CommandPolicy> commandPolicy() {
        return commandPolicy;
    }

    /**
     * Sets the callback run when the stream reports that flow programs changed.
     */
    public void onFlowProgramsChanged(final Runnable nudge) {
        // Replaces any earlier callback. Passing null makes the flow-programs nudge do nothing.
        onFlowPrograms = nudge;
    }

    public boolean isLiveConsoleAvailable() {
        return liveConsole.isAvailable();
    }

    public boolean isMessageStreamConnected() {
        return streamService.isConnected();
    }

    public long skippedStreamEvents() {
        return streamService.skippedEvents();
    }

    public long interactionsRefusedSince() {
        return interactionBatchService.refusedSince();
    }

    public long messageStreamConnectCount() {
        return streamService.connectCount();
    }

}
