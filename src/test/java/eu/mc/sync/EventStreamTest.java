package eu.mc.sync;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The relay's event stream, its resume after a drop, the poison guard, and polling without it. */
public class EventStreamTest extends StandInTest {

    @Test
    public void theStreamDeliversAtOnceResumesAfterADropAndSkipsAPoisonEvent() throws Exception {
        config();
        start();
        server.console("join Alex");
        relayPrints("stream opened: hello 0");
        relay.command("msg live one");
        // The poll sleeps while the stream is up, so only the stream can show it this soon.
        assertTrue(server.awaitPrinted("[to Alex] live one", 3000L));
        server.console("mcsync status");
        serverPrints("Connected. Stream is open.");

        relay.command("drop");
        relay.command("msg while away");
        // The resume asks for events after seq 1, the last one handed over, so "while away"
        // arrives without a repeat.
        relayPrints("stream opened (Last-Event-ID 1)");
        serverPrints("[to Alex] while away");

        // A command whose id is no text fails its hand-over on every delivery: skipped after the third.
        relay.command("raw command {\"id\":{\"x\":1},\"command\":\"say x\"}");
        // The resume stays at 2 while the poison event fails, because the cursor only moves past
        // events that were handed over.
        relayPrints("stream opened (Last-Event-ID 2)");
        relay.command("msg after poison");
        serverPrints("[to Alex] after poison");
        assertEquals(3, count(relay.printed(), "stream -> 3 command"));
        server.console("mcsync status");
        serverPrints("(stream event failed 1)");
        // Each message shows exactly once: neither the drop nor the skip loses or repeats one.
        assertEquals(1, count(server.printed(), "[to Alex] live one"));
        assertEquals(1, count(server.printed(), "[to Alex] while away"));
        assertEquals(1, count(server.printed(), "[to Alex] after poison"));
    }

    @Test
    public void withoutTheStreamMessagesArriveByPolling() throws Exception {
        relay.command("stream off");
        config();
        start();
        server.console("join Alex");
        // 404 means UNSUPPORTED, so polling takes over.
        relayPrints("GET /v1/stream -> 404 (stream off)");
        relay.command("msg polled");
        serverPrints("[to Alex] polled");
        server.console("mcsync status");
        serverPrints("Stream not connected. Using polling.");
        // An unsupported stream is requested only once.
        assertEquals(1, count(relay.printed(), "GET /v1/stream"));
    }
}
