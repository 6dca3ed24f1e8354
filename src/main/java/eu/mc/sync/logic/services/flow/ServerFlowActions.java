package eu.mc.sync.logic.services.flow;

import eu.mc.sync.logic.model.rest.HttpResultTO;
import eu.mc.sync.logic.services.command.CommandPolicy;
import eu.mc.sync.logic.services.http.RemoteHttpService;
import eu.mc.sync.platform.CommandOutcome;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.function.Supplier;

/**
 * The flow actions on this server: chat through the platform, console commands under the same
 * {@code commands.mode} policy as commands from Discord (a flow is just as remote), HTTP under
 * {@code http.mode} through {@link RemoteHttpService#callHere}.
 */
final class ServerFlowActions implements FlowActions {

    private final PlatformAdapter platform;
    private final RemoteHttpService requests;
    /** Asked for every command: the mode can change while the plugin runs. */
    private final Supplier<CommandPolicy> commandPolicy;

    ServerFlowActions(PlatformAdapter platform, RemoteHttpService requests,
            Supplier<CommandPolicy> commandPolicy) {
        this.platform = platform;
        this.requests = requests;
        this.commandPolicy = commandPolicy;
    }

    @Override
    public void broadcast(String text) {
        platform.broadcast(text);
    }

    @Override
    public CommandOutcome runCommand(String command) {
        // Read once, so the check, the log line and the refusal reason all come from the same
        // policy even if the mode changes while this call runs.
        CommandPolicy policy = commandPolicy.get();
        if (!policy.allows(command)) {
            // Logged before the throw, so every refused command shows on the console.
            platform.logInfo("Command from a flow rejected (" + policy.getMode() + "): " + command);
            throw new FlowLimitExceeded(FlowRefusal.COMMAND_REFUSED, policy.rejectionReason(command));
        }
        platform.logInfo("Command from a flow: " + command);
        try {
            CommandOutcome outcome = platform.executeConsoleCommand(command);
            // A platform that gives no outcome is reported as unsupported, so null never reaches
            // the flow.
            return outcome == null ? CommandOutcome.unsupported() : outcome;
        } catch (RuntimeException e) {
            // A command that blows up on the server is the command's failure, not the plugin's.
            return CommandOutcome.failed(e.getMessage() == null ? e.getClass().getSimpleName()
                    : e.getMessage());
        }
    }

    @Override
    public HttpResultTO callHttp(String method, String url, String body) {
        return requests.callHere(method, url, body);
    }
}
