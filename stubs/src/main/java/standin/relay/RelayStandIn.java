/*
 * Stand-in for the MC-Sync relay bot's HTTP API (https://api.relay.example/v1/..., and the event
 * stream at https://api.relay-hub.example/v1/stream) and for Modrinth's version API
 * (https://api.modrinth.com/v2/project/minecraft-sync/version). The relay bot is a server that
 * commands other machines and cannot be had; this one stores and prints what it receives and serves
 * only what its own console lines give it.
 *
 * Console lines (also listed by `help`):
 *   msg <text>                              a Discord message (poll and stream)
 *   rich <json component> | <plain text>    a Discord message carrying a JSON component
 *   again                                   the last message once more, unchanged (it must show once)
 *   cmd <user> <command line>               a command issued from Discord by <user>
 *   http <METHOD> <url> [body]              an outgoing HTTP request for the server to make
 *   flowcmds <file | json array>            flow command definitions; nudges over the stream
 *   flows <file | json object>              flow program package; nudges over the stream
 *   reset <flow uuid> [name=value ...]      new variable epoch for a flow (values given, or the
 *                                           package's); no nudge, so the next upload meets a 409
 *   raw <type> [json object]                an event of any type with that data, on the stream only
 *                                           (e.g. one the plugin cannot hand over: a poison event)
 *   reject | accept                         answer 401 to every request / accept the token again
 *   down <seconds>                          unreachable: refuse connections for that long
 *   stream on|off                           offer the event stream / answer 404 on it
 *   drop                                    drop the open stream(s)
 *   release <version> [game versions,] [loaders,]   a Modrinth release (comma-separated lists)
 *   releases clear                          no Modrinth releases
 *   help | quit
 */
package standin.relay;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the relay's and Modrinth's paths over HTTPS on 127.0.0.1:443; the plugin's JVM maps the
 * product host names to this machine with a hosts file and trusts the certificate through a trust store.
 *
 * <p>The key store is {@code relay.p12} (password {@code changeit}): the system property
 * {@code standin.tls} names it; without it, {@code stubs/tls/relay.p12} is looked for in the working
 * directory and each of its parents, then next to where these classes were loaded from (and its
 * parents), so the repository root, {@code plugin/target} and {@code stubs/target} all find it.
 *
 * <p>Tests drive it with {@link #start(String)}, {@link #command(String)}, {@link #printed()},
 * {@link #awaitPrinted(String, long)} and {@link #stop()}; a person with {@link #main(String[])}.
 */
public final class RelayStandIn {

    static final int PORT = 443;

    static final String KEY_STORE_PROPERTY = "standin.tls";
    static final String KEY_STORE_PATH = "stubs/tls/relay.p12";
    static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();

    static final String DEFAULT_TOKEN = "test-token";

    private static final List<String> HELP = Arrays.asList(
            "msg <text>                              a Discord message (poll and stream)",
            "rich <json component> | <plain text>    a Discord message carrying a JSON component",
            "again                                   the last message once more, unchanged",
            "cmd <user> <command line>               a command issued from Discord",
            "http <METHOD> <url> [body]              an outgoing HTTP request for the server",
            "flowcmds <file | json array>            flow command definitions (nudges)",
            "flows <file | json object>              flow program package (nudges)",
            "reset <flow uuid> [name=value ...]      new variable epoch for a flow (no nudge)",
            "raw <type> [json object]                any event, as given, on the stream only",
            "reject | accept                         answer 401 to everything / accept the token again",
            "down <seconds>                          unreachable for that long",
            "stream on|off                           offer the event stream / answer 404 on it",
            "drop                                    drop the open stream(s)",
            "release <version> [game versions,] [loaders,]   a Modrinth release",
            "releases clear                          no Modrinth releases",
            "help | quit");

    private final SSLContext tls;
    private final EventStream events;
    private final RelayApi api;
    private final ModrinthApi modrinth;

    /** Runs the exchanges; held streams and long polls each keep a thread, so it grows as needed. */
    private final ExecutorService exchanges;
    private final ScheduledExecutorService timer;

    /** Tells commands and HTTP requests of this relay's life apart from an earlier one's. */
    private final String lifeId = Integer.toHexString(0x1000 + new Random().nextInt(0xf000));
    private final AtomicLong commandNumbers = new AtomicLong();
    private final AtomicLong httpNumbers = new AtomicLong();

    private final List<String> printed = new ArrayList<String>();
    private final CountDownLatch stopped = new CountDownLatch(1);

    /** Guarded by this; null while down or stopped. */
    private HttpsServer server;
    private ScheduledFuture<?> comingBack;
    private volatile boolean running = true;

    /** Whether the port is open; read without this object's lock by handlers that hold their own. */
    private volatile boolean serving;

    private RelayStandIn(String token, SSLContext tls) {
        this.tls = tls;
        this.events = new EventStream(this);
        this.api = new RelayApi(this, token, events);
        this.modrinth = new ModrinthApi(this);
        this.exchanges = Executors.newCachedThreadPool(daemonThreads("relay-standin-exchange"));
        this.timer = Executors.newSingleThreadScheduledExecutor(daemonThreads("relay-standin-timer"));
    }

    /** Binds 127.0.0.1:443 and serves the relay's and Modrinth's paths, checking {@code token}. */
    public static RelayStandIn start(String token) {
        RelayStandIn relay = new RelayStandIn(token == null || token.isEmpty() ? DEFAULT_TOKEN : token, loadTls());
        try {
            relay.listen();
        } catch (IOException cannotBind) {
            relay.stop();
            throw new IllegalStateException("relay stand-in cannot listen on 127.0.0.1:" + PORT + ": " + cannotBind, cannotBind);
        }
        relay.print("relay stand-in listening on https://127.0.0.1:" + PORT + " (type help for the console lines)");
        return relay;
    }

    /** Does exactly what the console line does; its outcome is printed. */
    public void command(String line) {
        if (line == null || line.trim().isEmpty()) {
            return;
        }
        String trimmed = line.trim();
        int space = trimmed.indexOf(' ');
        String word = (space < 0 ? trimmed : trimmed.substring(0, space)).toLowerCase(Locale.ROOT);
        String rest = space < 0 ? "" : trimmed.substring(space + 1).trim();
        try {
            print(run(word, rest));
        } catch (IOException | RuntimeException failed) {
            print("could not do '" + trimmed + "': " + failed.getMessage());
        }
    }

    /** Every line printed so far, oldest first. */
    public List<String> printed() {
        synchronized (printed) {
            return new ArrayList<String>(printed);
        }
    }

    /** Whether a line containing {@code fragment} was printed (at any time so far) or is within {@code millis}. */
    public boolean awaitPrinted(String fragment, long millis) {
        long end = System.currentTimeMillis() + millis;
        int checked = 0;
        synchronized (printed) {
            while (true) {
                for (; checked < printed.size(); checked++) {
                    if (printed.get(checked).contains(fragment)) {
                        return true;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    printed.wait(left);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    /** Closes every connection and the port, and ends the stand-in's threads. */
    public void stop() {
        synchronized (this) {
            if (!running) {
                return;
            }
            running = false;
            if (comingBack != null) {
                comingBack.cancel(false);
            }
            closeServer();
        }
        timer.shutdownNow();
        exchanges.shutdownNow();
        print("relay stand-in stopped");
        stopped.countDown();
    }

    /** Token from the first argument ({@value #DEFAULT_TOKEN} without one); console lines from stdin. */
    public static void main(String[] args) throws IOException, InterruptedException {
        RelayStandIn relay = start(args.length > 0 ? args[0] : DEFAULT_TOKEN);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (relay.running && (line = console.readLine()) != null) {
            relay.command(line);
        }
        // Without a console (started in the background) it serves until it is killed or quits.
        relay.stopped.await();
    }

    // ---- shared with the handlers ----------------------------------------------------------------

    /** Prints a line to stdout and keeps it for {@link #printed()}. */
    void print(String line) {
        synchronized (printed) {
            printed.add(line);
            printed.notifyAll();
        }
        System.out.println(line);
    }

    /** Whether connections are taken right now: false while down and after stop. */
    boolean isRunning() {
        return running && serving;
    }

    // ---- console ---------------------------------------------------------------------------------

    private String run(String word, String rest) throws IOException {
        if ("msg".equals(word)) {
            return api.message(required(rest, "msg <text>"), null);
        }
        if ("rich".equals(word)) {
            return rich(rest);
        }
        if ("again".equals(word)) {
            return api.again();
        }
        if ("cmd".equals(word)) {
            String[] userAndLine = required(rest, "cmd <user> <command line>").split("\\s+", 2);
            if (userAndLine.length < 2) {
                return "usage: cmd <user> <command line>";
            }
            return api.command("c-" + lifeId + "-" + commandNumbers.incrementAndGet(), userAndLine[0], userAndLine[1]);
        }
        if ("http".equals(word)) {
            String[] request = required(rest, "http <METHOD> <url> [body]").split("\\s+", 3);
            if (request.length < 2) {
                return "usage: http <METHOD> <url> [body]";
            }
            return api.http("h-" + lifeId + "-" + httpNumbers.incrementAndGet(), request[0].toUpperCase(Locale.ROOT),
                    request[1], request.length > 2 ? request[2] : null);
        }
        if ("flowcmds".equals(word)) {
            return api.flowCommands(source(required(rest, "flowcmds <file | json array>")));
        }
        if ("flows".equals(word)) {
            return api.flowPrograms(source(required(rest, "flows <file | json object>")));
        }
        if ("reset".equals(word)) {
            return reset(required(rest, "reset <flow uuid> [name=value ...]"));
        }
        if ("raw".equals(word)) {
            String[] event = required(rest, "raw <type> [json object]").split("\\s+", 2);
            JsonObject data = event.length > 1 ? JsonParser.parseString(event[1]).getAsJsonObject() : null;
            return "raw event queued (event " + events.append(event[0], data, null) + "): " + event[0] + " " + data;
        }
        if ("reject".equals(word)) {
            api.reject(true);
            int dropped = events.drop(); // an open stream must meet the refusal too
            return "answering 401 to every request" + (dropped > 0 ? " (" + dropped + " stream(s) dropped)" : "");
        }
        if ("accept".equals(word)) {
            api.reject(false);
            return "accepting the token again";
        }
        if ("down".equals(word)) {
            return down(Integer.parseInt(required(rest, "down <seconds>")));
        }
        if ("stream".equals(word)) {
            if (!"on".equalsIgnoreCase(rest) && !"off".equalsIgnoreCase(rest)) {
                return "usage: stream on|off (now " + (events.isOffered() ? "on" : "off") + ")";
            }
            events.offer("on".equalsIgnoreCase(rest));
            return events.isOffered() ? "event stream offered" : "event stream off: GET /v1/stream answers 404";
        }
        if ("drop".equals(word)) {
            return "dropped " + events.drop() + " stream(s)";
        }
        if ("release".equals(word)) {
            String[] release = required(rest, "release <version> [game versions] [loaders]").split("\\s+");
            return modrinth.release(release[0], list(release, 1), list(release, 2));
        }
        if ("releases".equals(word) && "clear".equalsIgnoreCase(rest)) {
            return modrinth.clear();
        }
        if ("help".equals(word)) {
            StringBuilder help = new StringBuilder("console lines:");
            for (String line : HELP) {
                help.append("\n  ").append(line);
            }
            return help.toString();
        }
        if ("quit".equals(word)) {
            stop();
            return "bye";
        }
        return "unknown console line '" + word + "'; type help";
    }

    /** {@code rich <json component> | <plain text>}: the first " | " after a complete JSON value splits them. */
    private String rich(String rest) {
        int from = 0;
        while (true) {
            int bar = rest.indexOf(" | ", from);
            if (bar < 0) {
                return "usage: rich <json component> | <plain text>";
            }
            String component = rest.substring(0, bar).trim();
            try {
                JsonParser.parseString(component);
                return api.message(required(rest.substring(bar + 3).trim(), "rich <json component> | <plain text>"), component);
            } catch (RuntimeException notYetComplete) {
                from = bar + 1; // the bar was inside the JSON
            }
        }
    }

    private String reset(String rest) {
        String[] words = rest.split("\\s+");
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (int i = 1; i < words.length; i++) {
            int equals = words[i].indexOf('=');
            if (equals <= 0) {
                return "usage: reset <flow uuid> [name=value ...]";
            }
            values.put(words[i].substring(0, equals), words[i].substring(equals + 1));
        }
        return api.resetVariables(words[0], values);
    }

    /** Goes unreachable: the port closes (connections are refused) and comes back after {@code seconds}. */
    private synchronized String down(int seconds) {
        if (!running) {
            return "stopped";
        }
        if (comingBack != null) {
            comingBack.cancel(false);
        }
        closeServer();
        comingBack = timer.schedule(new Runnable() {
            @Override
            public void run() {
                comeBack();
            }
        }, Math.max(0, seconds), TimeUnit.SECONDS);
        return "unreachable for " + seconds + " s";
    }

    private synchronized void comeBack() {
        comingBack = null;
        if (!running || server != null) {
            return;
        }
        try {
            listen();
            print("reachable again");
        } catch (IOException cannotBind) {
            print("could not listen again: " + cannotBind);
        }
    }

    private synchronized void listen() throws IOException {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/v1/", api);
        https.createContext("/v2/", modrinth);
        https.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                print(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> 404 (no such endpoint)");
                Exchanges.json(exchange, 404, "{\"error\":\"not found\"}");
            }
        });
        https.setExecutor(exchanges);
        https.start();
        server = https;
        serving = true;
    }

    /** Caller holds this. Ends held streams and long polls first, so none waits for a closed port. */
    private void closeServer() {
        HttpsServer open = server;
        server = null;
        serving = false;
        events.drop();
        api.wake();
        if (open != null) {
            open.stop(0);
        }
    }

    // ---- helpers ---------------------------------------------------------------------------------

    private static String required(String value, String usage) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("usage: " + usage);
        }
        return value.trim();
    }

    /** Inline JSON as it is; anything else names a file, relative to the working directory. */
    private static String source(String argument) throws IOException {
        if (argument.startsWith("[") || argument.startsWith("{")) {
            return argument;
        }
        return new String(Files.readAllBytes(new File(argument).toPath()), StandardCharsets.UTF_8);
    }

    private static List<String> list(String[] words, int index) {
        if (words.length <= index) {
            return Collections.emptyList();
        }
        List<String> values = new ArrayList<String>();
        for (String value : words[index].split(",")) {
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }

    private static SSLContext loadTls() {
        File file = keyStoreFile();
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(file);
            try {
                keys.load(in, KEY_STORE_PASSWORD);
            } finally {
                in.close();
            }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, KEY_STORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            return context;
        } catch (IOException | GeneralSecurityException unusable) {
            throw new IllegalStateException("cannot use the key store " + file + ": " + unusable, unusable);
        }
    }

    /** See the class comment for where the key store is looked for. */
    static File keyStoreFile() {
        String configured = System.getProperty(KEY_STORE_PROPERTY);
        if (configured != null && !configured.trim().isEmpty()) {
            return new File(configured.trim());
        }
        File found = findUpwards(new File("").getAbsoluteFile());
        if (found == null) {
            found = findUpwards(classesLocation());
        }
        if (found == null) {
            throw new IllegalStateException(KEY_STORE_PATH + " not found from " + new File("").getAbsolutePath()
                    + "; set -D" + KEY_STORE_PROPERTY + "=<path to relay.p12>");
        }
        return found;
    }

    private static File findUpwards(File start) {
        for (File directory = start; directory != null; directory = directory.getParentFile()) {
            File candidate = new File(directory, KEY_STORE_PATH);
            if (candidate.isFile()) {
                return candidate;
            }
        }
        return null;
    }

    private static File classesLocation() {
        try {
            return new File(RelayStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsoluteFile();
        } catch (URISyntaxException | RuntimeException unknown) {
            return null;
        }
    }

    private static ThreadFactory daemonThreads(final String name) {
        final AtomicInteger numbers = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, name + "-" + numbers.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
