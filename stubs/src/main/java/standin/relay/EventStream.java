/*
 * Stand-in for the MC-Sync relay bot's HTTP API (part of it): the live event stream,
 * GET https://api.relay-hub.example/v1/stream as text/event-stream.
 */
package standin.relay;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The relay's event log and the streams reading it.
 *
 * <p>Every event the console queues (message, command, http request, flow nudge) is appended with the
 * next seq. A stream starts with a hello whose seq is the point it resumes from: the Last-Event-ID it
 * was opened with, or the newest seq when it names none (or one this relay never issued, as after a
 * restart of the relay). It then sends every later event in order, and a comment line as heartbeat when
 * nothing happened for {@link #HEARTBEAT_SECONDS}.
 */
final class EventStream {

    static final int HEARTBEAT_SECONDS = 15;

    static final int PROTOCOL = 1;

    /** One logged event; {@code onSent} runs once a stream has written it. */
    private static final class Event {
        final long seq;
        final String type;
        final String json;
        final Runnable onSent;

        Event(long seq, String type, String json, Runnable onSent) {
            this.seq = seq;
            this.type = type;
            this.json = json;
            this.onSent = onSent;
        }
    }

    /** One open stream; {@code closed} asks its handler thread to end it. */
    private static final class Client {
        boolean closed;
    }

    private final RelayStandIn relay;

    /** Guards the log and the clients; notified whenever either changes. */
    private final Object lock = new Object();
    private final List<Event> log = new ArrayList<Event>();
    private final Set<Client> clients = new HashSet<Client>();
    private long lastSeq;
    private volatile boolean offered = true;

    EventStream(RelayStandIn relay) {
        this.relay = relay;
    }

    /**
     * Logs an event and wakes the open streams.
     *
     * @param data   the nested object, or null for a nudge
     * @param onSent run after a stream wrote the event, or null
     * @return the event's seq
     */
    long append(String type, JsonObject data, Runnable onSent) {
        synchronized (lock) {
            long seq = ++lastSeq;
            JsonObject event = new JsonObject();
            event.addProperty("type", type);
            event.addProperty("seq", seq);
            if (data != null) {
                event.add("data", data);
            }
            log.add(new Event(seq, type, event.toString(), onSent));
            lock.notifyAll();
            return seq;
        }
    }

    /** Whether GET /v1/stream is served (true) or answered 404. Switching it off drops the open streams. */
    void offer(boolean on) {
        offered = on;
        if (!on) {
            drop();
        }
    }

    boolean isOffered() {
        return offered;
    }

    /** Closes every open stream (cleanly: the client reads the end of the body). @return how many */
    int drop() {
        synchronized (lock) {
            int open = 0;
            for (Client client : clients) {
                if (!client.closed) {
                    client.closed = true;
                    open++;
                }
            }
            lock.notifyAll();
            return open;
        }
    }

    /** Serves one stream until it is dropped, the relay stops or the client goes away. */
    void serve(HttpExchange exchange) throws IOException {
        if (!offered) {
            relay.print("GET /v1/stream -> 404 (stream off)");
            Exchanges.json(exchange, 404, "{\"error\":\"stream not offered\"}");
            return;
        }
        String lastEventId = exchange.getRequestHeaders().getFirst("Last-Event-ID");
        Client client = new Client();
        int next;
        long resumeFrom;
        synchronized (lock) {
            Long asked = parse(lastEventId);
            if (asked != null && asked.longValue() <= lastSeq) {
                resumeFrom = asked.longValue();
                next = firstAfter(resumeFrom);
            } else {
                resumeFrom = lastSeq;
                next = log.size();
            }
            clients.add(client);
        }
        relay.print("stream opened" + (lastEventId == null ? "" : " (Last-Event-ID " + lastEventId + ")")
                + ": hello " + resumeFrom + ", " + (logSize() - next) + " event(s) to replay");
        String reason = "closed";
        try {
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            JsonObject hello = new JsonObject();
            hello.addProperty("type", "hello");
            hello.addProperty("seq", resumeFrom);
            hello.addProperty("protocol", PROTOCOL);
            hello.addProperty("heartbeatSeconds", HEARTBEAT_SECONDS);
            write(out, "id: " + resumeFrom + "\ndata: " + hello + "\n\n");
            while (true) {
                List<Event> due = new ArrayList<Event>();
                synchronized (lock) {
                    long wakeAt = System.currentTimeMillis() + HEARTBEAT_SECONDS * 1000L;
                    while (!client.closed && relay.isRunning() && next >= log.size()) {
                        long left = wakeAt - System.currentTimeMillis();
                        if (left <= 0) {
                            break;
                        }
                        lock.wait(left);
                    }
                    if (client.closed || !relay.isRunning()) {
                        reason = "dropped";
                        break;
                    }
                    while (next < log.size()) {
                        due.add(log.get(next++));
                    }
                }
                if (due.isEmpty()) {
                    write(out, ": heartbeat\n\n");
                    continue;
                }
                for (Event event : due) {
                    write(out, "id: " + event.seq + "\ndata: " + event.json + "\n\n");
                    relay.print("stream -> " + event.seq + " " + event.type);
                    if (event.onSent != null) {
                        event.onSent.run();
                    }
                }
            }
        } catch (IOException gone) {
            reason = "lost (" + gone.getMessage() + ")";
        } catch (InterruptedException stopping) {
            reason = "dropped";
        } finally {
            synchronized (lock) {
                clients.remove(client);
            }
            exchange.close();
            relay.print("stream " + reason);
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private int logSize() {
        synchronized (lock) {
            return log.size();
        }
    }

    /** Index of the first event after {@code seq}; the log is in seq order. */
    private int firstAfter(long seq) {
        int index = 0;
        while (index < log.size() && log.get(index).seq <= seq) {
            index++;
        }
        return index;
    }

    private static Long parse(String id) {
        if (id == null) {
            return null;
        }
        try {
            return Long.valueOf(id.trim());
        } catch (NumberFormatException notOurs) {
            return null;
        }
    }
}
