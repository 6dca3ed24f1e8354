/*
 * Stand-in for the MC-Sync relay bot's event stream: GET https://api.relay-hub.example/v1/stream
 * (text/event-stream).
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
 * The relay's event log and the streams reading it. Every event gets the next seq. A stream starts
 * with a hello whose seq is where it resumes: its Last-Event-ID, or the newest seq when it names none
 * or one this relay never issued (an earlier run's). Then every later event follows in order, and a
 * comment line as keep-alive after {@link #KEEPALIVE_SECONDS} without one (well inside the announced
 * {@link #HEARTBEAT_SECONDS}: a reader that is told to stop sees its next line soon).
 */
final class EventStream {

    static final int HEARTBEAT_SECONDS = 15;
    static final int KEEPALIVE_SECONDS = 1;

    private static final class Event {
        final long seq;
        final String type;
        final String json;
        /** Run once a stream wrote the event; may be null. */
        final Runnable onSent;

        Event(long seq, String type, String json, Runnable onSent) {
            this.seq = seq;
            this.type = type;
            this.json = json;
            this.onSent = onSent;
        }
    }

    private final RelayStandIn relay;
    /** Guards the log and the open streams; notified when either changes. */
    private final Object lock = new Object();
    private final List<Event> log = new ArrayList<Event>();
    /** The open streams' "closed" flags. */
    private final Set<boolean[]> clients = new HashSet<boolean[]>();
    private volatile boolean offered = true;

    EventStream(RelayStandIn relay) {
        this.relay = relay;
    }

    /** Logs an event ({@code data} null for a nudge) and wakes the streams; returns its seq. */
    long append(String type, JsonObject data, Runnable onSent) {
        synchronized (lock) {
            long seq = log.size() + 1;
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

    void offer(boolean on) {
        offered = on;
        if (!on) {
            drop();
        }
    }

    boolean isOffered() {
        return offered;
    }

    /** Ends every open stream cleanly (the client reads the end of the body); returns how many. */
    int drop() {
        synchronized (lock) {
            for (boolean[] closed : clients) {
                closed[0] = true;
            }
            lock.notifyAll();
            return clients.size();
        }
    }

    void serve(HttpExchange exchange) throws IOException {
        if (!offered) {
            relay.print("GET /v1/stream -> 404 (stream off)");
            Exchanges.json(exchange, 404, "{\"error\":\"stream not offered\"}");
            return;
        }
        String lastEventId = exchange.getRequestHeaders().getFirst("Last-Event-ID");
        boolean[] closed = new boolean[1];
        int next;
        synchronized (lock) {
            next = log.size();
            try {
                long asked = Long.parseLong(lastEventId.trim());
                if (asked >= 0 && asked <= log.size()) {
                    next = (int) asked; // seq n sits at index n - 1
                }
            } catch (RuntimeException noneOrNotOurs) {
                // from the newest event on
            }
            clients.add(closed);
        }
        relay.print("stream opened" + (lastEventId == null ? "" : " (Last-Event-ID " + lastEventId + ")")
                + ": hello " + next);
        String end = "dropped";
        try {
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            write(out, "id: " + next + "\ndata: {\"type\":\"hello\",\"seq\":" + next
                    + ",\"protocol\":1,\"heartbeatSeconds\":" + HEARTBEAT_SECONDS + "}\n\n");
            while (true) {
                List<Event> due = new ArrayList<Event>();
                synchronized (lock) {
                    if (!closed[0] && relay.isRunning() && next >= log.size()) {
                        lock.wait(KEEPALIVE_SECONDS * 1000L);
                    }
                    if (closed[0] || !relay.isRunning()) {
                        break;
                    }
                    due.addAll(log.subList(next, log.size()));
                    next = log.size();
                }
                if (due.isEmpty()) {
                    write(out, ": heartbeat\n\n");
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
            end = "lost (" + gone.getMessage() + ")";
        } catch (InterruptedException stopping) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (lock) {
                clients.remove(closed);
            }
            relay.print("stream " + end);
            exchange.close();
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
