/*
 * Stand-in for the MC-Sync relay bot (https://api.relay.example/v1/..., event stream at
 * https://api.relay-hub.example/v1/stream) and for Modrinth's version API
 * (https://api.modrinth.com/v2/project/minecraft-sync/version). The relay commands other machines and
 * cannot be had; this one stores and prints what it receives and serves only what its console gives it.
 *
 * Console lines (also listed by `help`):
 *   msg <text>                          a Discord message (poll and stream)
 *   rich <json component> | <text>      a Discord message carrying a JSON component
 *   again                               the last message once more, unchanged
 *   cmd <user> <command line>           a command issued from Discord by <user>
 *   http <METHOD> <url> [body]          an HTTP request for the server to make
 *   flowcmds <file | json>              flow command definitions (array); nudges over the stream
 *   flows <file | json>                 flow program package; nudges over the stream
 *   reset <flow uuid> [name=value ...]  new variable epoch for a flow, no nudge (the next upload gets 409)
 *   raw <type> [json object]            any event, as given, on the stream only (e.g. a poison event)
 *   reject | accept                     answer 401 to everything / accept the token again
 *   down <seconds>                      unreachable (connections refused) for that long
 *   stream on|off                       offer the event stream / answer 404 on it
 *   drop                                drop the open stream(s)
 *   release <version> [game versions,] [loaders,]   a Modrinth release (comma-separated lists)
 *   releases clear                      no Modrinth releases
 *   help | quit
 */
package standin.relay;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves HTTPS on 127.0.0.1:443. Its key store {@code relay.p12} (password changeit) is the file the
 * system property {@code standin.tls} names, else the first {@code stubs/tls/relay.p12} found in the
 * working directory or one of its parents (so the repository root and plugin/target both work).
 */
public final class RelayStandIn {

    private static final String HELP = "console lines: msg <text> | rich <json component> | <text> | again"
            + " | cmd <user> <command line> | http <METHOD> <url> [body] | flowcmds <file|json> | flows <file|json>"
            + " | reset <flow uuid> [name=value ...] | raw <type> [json object] | reject | accept | down <seconds>"
            + " | stream on|off | drop | release <version> [game versions,] [loaders,] | releases clear | help | quit";

    private final SSLContext tls;
    private final EventStream events = new EventStream(this);
    private final RelayApi api;
    private final ModrinthApi modrinth = new ModrinthApi(this);
    /** Held streams and long polls each keep a thread. */
    private final ExecutorService threads = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "relay-standin");
            thread.setDaemon(true);
            return thread;
        }
    });
    /** Tells this run's command and request ids from an earlier run's. */
    private final String run = Integer.toHexString(new Random().nextInt(0xffff));
    private int lastId;
    private final List<String> printed = new ArrayList<String>();
    private final CountDownLatch stopped = new CountDownLatch(1);

    /** Null while down or stopped; guarded by this. */
    private HttpsServer server;
    private volatile boolean serving;
    private volatile boolean running = true;

    private RelayStandIn(String token, SSLContext tls) {
        this.tls = tls;
        this.api = new RelayApi(this, token, events);
    }

    /** Binds 127.0.0.1:443 and serves the relay's and Modrinth's paths, checking {@code token}. */
    public static RelayStandIn start(String token) {
        try {
            RelayStandIn relay = new RelayStandIn(token, loadTls());
            relay.listen();
            relay.print("relay stand-in on https://127.0.0.1:443, token " + token + " (help lists the console lines)");
            return relay;
        } catch (Exception cannot) {
            throw new IllegalStateException("relay stand-in cannot start: " + cannot, cannot);
        }
    }

    /** Does exactly what the console line does and prints the outcome. */
    public void command(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        try {
            print(run(words[0], rest));
        } catch (Exception failed) {
            print("could not do '" + line.trim() + "': " + failed);
        }
    }

    public List<String> printed() {
        synchronized (printed) {
            return new ArrayList<String>(printed);
        }
    }

    /** Whether a line containing {@code fragment} was printed so far or is within {@code millis}. */
    public boolean awaitPrinted(String fragment, long millis) {
        long end = System.currentTimeMillis() + millis;
        synchronized (printed) {
            for (int checked = 0; ; ) {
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

    /** Closes the port and every connection. */
    public void stop() {
        synchronized (this) {
            running = false;
            close();
        }
        threads.shutdownNow();
        stopped.countDown();
        print("relay stand-in stopped");
    }

    /** Token from the first argument (test-token without one); console lines from stdin. */
    public static void main(String[] args) throws Exception {
        RelayStandIn relay = start(args.length > 0 ? args[0] : "test-token");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; relay.running && (line = console.readLine()) != null; ) {
            relay.command(line);
        }
        relay.stopped.await(); // without a console it serves until it is stopped
    }

    void print(String line) {
        synchronized (printed) {
            printed.add(line);
            printed.notifyAll();
        }
        System.out.println(line);
    }

    /** False while down and after stop; read without a lock by handlers holding their own. */
    boolean isRunning() {
        return running && serving;
    }

    private String run(String word, String rest) throws Exception {
        String[] words = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        if ("msg".equals(word) && !rest.isEmpty()) {
            return api.message(rest, null, false);
        }
        if ("rich".equals(word)) {
            // The first " | " after a complete JSON value ends the component.
            for (int bar = rest.indexOf(" | "); bar >= 0; bar = rest.indexOf(" | ", bar + 1)) {
                try {
                    JsonParser.parseString(rest.substring(0, bar));
                    return api.message(rest.substring(bar + 3).trim(), rest.substring(0, bar).trim(), false);
                } catch (RuntimeException insideTheJson) {
                    // try the next bar
                }
            }
        }
        if ("again".equals(word)) {
            return api.message(null, null, true);
        }
        if (("cmd".equals(word) || "http".equals(word)) && words.length >= 2) {
            String[] parts = rest.split("\\s+", "cmd".equals(word) ? 2 : 3);
            JsonObject item = new JsonObject();
            item.addProperty("id", word.charAt(0) + "-" + run + "-" + nextId());
            if ("cmd".equals(word)) {
                item.addProperty("command", parts[1]);
                item.addProperty("issuedBy", parts[0]);
                return api.pending("command", item);
            }
            item.addProperty("method", parts[0].toUpperCase());
            item.addProperty("url", parts[1]);
            item.addProperty("body", parts.length > 2 ? parts[2] : null);
            return api.pending("http", item);
        }
        if ("flowcmds".equals(word) && !rest.isEmpty()) {
            return api.flowCommands(source(rest));
        }
        if ("flows".equals(word) && !rest.isEmpty()) {
            return api.flowPrograms(source(rest));
        }
        if ("reset".equals(word) && words.length >= 1) {
            Map<String, String> values = new LinkedHashMap<String, String>();
            for (String value : Arrays.asList(words).subList(1, words.length)) {
                values.put(value.substring(0, value.indexOf('=')), value.substring(value.indexOf('=') + 1));
            }
            return api.programs.reset(words[0], values);
        }
        if ("raw".equals(word) && words.length >= 1) {
            String[] parts = rest.split("\\s+", 2);
            JsonObject data = parts.length > 1 ? JsonParser.parseString(parts[1]).getAsJsonObject() : null;
            return "raw event " + events.append(parts[0], data, null) + " queued: " + rest;
        }
        if ("reject".equals(word) || "accept".equals(word)) {
            api.reject("reject".equals(word));
            events.drop(); // an open stream meets the new answer on its reconnect
            return "reject".equals(word) ? "answering 401 to every request" : "accepting the token again";
        }
        if ("down".equals(word) && words.length == 1) {
            final long millis = Long.parseLong(words[0]) * 1000L;
            synchronized (this) {
                close();
            }
            threads.execute(new Runnable() {
                @Override
                public void run() {
                    comeBackAfter(millis);
                }
            });
            return "unreachable for " + words[0] + " s";
        }
        if ("stream".equals(word) && ("on".equals(rest) || "off".equals(rest))) {
            events.offer("on".equals(rest));
            return "event stream " + rest;
        }
        if ("drop".equals(word)) {
            return "dropped " + events.drop() + " stream(s)";
        }
        if ("release".equals(word) && words.length >= 1) {
            return modrinth.release(words[0], list(words, 1), list(words, 2));
        }
        if ("releases".equals(word) && "clear".equals(rest)) {
            return modrinth.clear();
        }
        if ("quit".equals(word)) {
            stop();
            return "bye";
        }
        return HELP;
    }

    private synchronized int nextId() {
        return ++lastId;
    }

    private void comeBackAfter(long millis) {
        try {
            Thread.sleep(millis);
            synchronized (this) {
                if (running && server == null) {
                    listen();
                    print("reachable again");
                }
            }
        } catch (Exception cannot) {
            if (running) {
                print("could not come back: " + cannot);
            }
        }
    }

    private synchronized void listen() throws IOException {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/v1/", api);
        https.createContext("/v2/", modrinth);
        https.setExecutor(threads);
        https.start();
        server = https;
        serving = true;
    }

    /** Caller holds this. Ends held streams and long polls, then closes the port and its connections. */
    private void close() {
        serving = false;
        events.drop();
        api.wake();
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Inline JSON as it is; anything else names a file (relative to the working directory). */
    private static String source(String argument) throws IOException {
        if (argument.startsWith("[") || argument.startsWith("{")) {
            return argument;
        }
        return new String(Files.readAllBytes(new File(argument).toPath()), StandardCharsets.UTF_8);
    }

    private static List<String> list(String[] words, int index) {
        return words.length > index ? Arrays.asList(words[index].split(",")) : Collections.<String>emptyList();
    }

    private static SSLContext loadTls() throws Exception {
        String configured = System.getProperty("standin.tls");
        File file = configured == null ? null : new File(configured);
        for (File directory = new File("").getAbsoluteFile(); file == null && directory != null;
             directory = directory.getParentFile()) {
            File candidate = new File(directory, "stubs/tls/relay.p12");
            file = candidate.isFile() ? candidate : null;
        }
        if (file == null) {
            throw new IOException("stubs/tls/relay.p12 not found from the working directory; set -Dstandin.tls=<file>");
        }
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(file);
        try {
            keys.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }
}
