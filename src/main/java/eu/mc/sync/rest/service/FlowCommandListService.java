package eu.mc.sync.rest.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.mc.sync.logic.services.flowcommand.FlowCommandInfo;
import eu.mc.sync.logic.services.flowcommand.FlowCommandTransport;
import eu.mc.sync.platform.PlatformAdapter;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * {@link FlowCommandTransport} that reads {@code GET /v1/flow-commands/detail}
 * so the slash command carries its arguments, and falls back to the legacy
 * {@code GET /v1/flow-commands} name list against an older bot.
 *
 * <p>The fallback is remembered: once the detail endpoint answers 404, it is
 * skipped for the next {@link #SKIP_TURNS_AFTER_404} calls.
 */
public class FlowCommandListService implements FlowCommandTransport {

    private static final Type NAME_LIST = new TypeToken<List<String>>() {}.getType();
    private static final Type COMMAND_LIST = new TypeToken<List<CommandTO>>() {}.getType();

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;

    /**
     * After a 404 from the detail endpoint, the same call and the next 30 use the name list. The
     * 31st call after the 404 tries the detail endpoint again.
     */
    private static final int SKIP_TURNS_AFTER_404 = 30;
    private volatile int skipDetail;

    public FlowCommandListService(PlatformAdapter platform, Gson gson, HttpConnectionService connections, HttpResponseReader responseReader) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
    }

    @Override
    public List<FlowCommandInfo> fetchCommands() {
        // Returns null rather than an empty list, so the caller keeps its current commands.
        if (ApiErrorState.hasAuthenticationFailed()) {
            return null;
        }
        if (skipDetail > 0) {
            skipDetail--;
        } else {
            List<FlowCommandInfo> detailed = fetchDetailed();
            if (detailed != null) {
                return detailed;
            }
            // Unless the detail endpoint just answered 404, null means the
            // server did not answer in a way worth keeping, so the caller
            // leaves what it already had untouched.
            if (skipDetail == 0) {
                return null;
            }
        }
        return fetchNames();
    }

    /** @return the commands with their arguments, or {@code null} to keep the
     * previous set (the server failed, or it is an older bot without the
     * detail endpoint and {@link #fetchNames()} decides instead) */
    private List<FlowCommandInfo> fetchDetailed() {
        HttpURLConnection connection = null;
        try {
            URL url = new URI("https://api.relay.example/v1/flow-commands/detail").toURL();
            connection = connections.createGetConnection(url);
            int responseCode = connection.getResponseCode();
            ApiCapabilities.observe(connection);
            if (responseCode == 404) {
                // An older bot, not a problem on our side.
                platform.logDebug("Bot does not support detailed flow commands (HTTP 404).");
                // The 404 is not drained. Because skipDetail is now non-zero, this same call goes
                // on to fetchNames.
                skipDetail = SKIP_TURNS_AFTER_404;
                return null;
            }
            if (responseCode == 401) {
                ApiErrorState.markAuthenticationFailed(platform);
                return null;
            }
            if (responseCode < 200 || responseCode >= 300) {
                // Any other failure keeps the previous set instead of falling
                // back to bare names.
                platform.logDebug("Could not fetch flow commands: HTTP " + responseCode + " " + responseReader.drainError(connection));
                return null;
            }
            ApiErrorState.recordSuccess(platform);
            return convert(gson.fromJson(responseReader.read(connection), COMMAND_LIST));
        } catch (Exception e) {
            platform.logDebug("Could not fetch flow commands: " + ApiOutage.describe(e));
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** @return the command names, with no arguments, or {@code null} on failure */
    private List<FlowCommandInfo> fetchNames() {
        HttpURLConnection connection = null;
        try {
            URL url = new URI("https://api.relay.example/v1/flow-commands").toURL();
            connection = connections.createGetConnection(url);
            int responseCode = connection.getResponseCode();
            ApiCapabilities.observe(connection);
            // Neither endpoint exists, so an empty list replaces the commands. Null, by contrast,
            // would keep them.
            if (responseCode == 404) {
                return Collections.emptyList();
            }
            if (responseCode == 401) {
                ApiErrorState.markAuthenticationFailed(platform);
                return null;
            }
            if (responseCode < 200 || responseCode >= 300) {
                // Reading the error stream lets the keep-alive connection be
                // reused.
                platform.logDebug("Could not fetch flow commands: HTTP " + responseCode + " " + responseReader.drainError(connection));
                return null;
            }

            ApiErrorState.recordSuccess(platform);
            List<String> names = gson.fromJson(responseReader.read(connection), NAME_LIST);

            List<FlowCommandInfo> commands = new ArrayList<FlowCommandInfo>();
            // A JSON body of null gives a null list, which becomes an empty result.
            if (names != null) {
                for (String name : names) {
                    commands.add(FlowCommandInfo.plain(name));
                }
            }
            return commands;
        } catch (Exception e) {
            // Network / TLS / malformed-JSON errors: report and return null so
            // callers leave their existing state untouched.
            platform.logDebug("Could not fetch flow commands: " + ApiOutage.describe(e));
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Flattens the wire form into the arguments a slash command carries. */
    private static List<FlowCommandInfo> convert(List<CommandTO> wire) {
        List<FlowCommandInfo> commands = new ArrayList<FlowCommandInfo>();
        if (wire == null) {
            return commands;
        }
        for (CommandTO command : wire) {
            // Entries and arguments without a name are dropped silently. A missing "required"
            // becomes false.
            if (command == null || command.name == null) {
                continue;
            }
            List<FlowCommandInfo.Arg> args = new ArrayList<FlowCommandInfo.Arg>();
            if (command.args != null) {
                for (ArgTO arg : command.args) {
                    if (arg == null || arg.name == null) {
                        continue;
                    }
                    args.add(new FlowCommandInfo.Arg(arg.name, arg.type, arg.help, arg.required));
                }
            }
            commands.add(new FlowCommandInfo(command.name, command.help, args));
        }
        return commands;
    }

    /** Wire form of one detailed flow command. */
    private static final class CommandTO {
        /**
         * These fields are filled only by Gson reflection and never assigned in code.
         */
        private String name;
        private String help;
        private List<ArgTO> args;
    }

    private static final class ArgTO {
        private String name;
        private String type;
        private String help;
        private boolean required;
    }
}
