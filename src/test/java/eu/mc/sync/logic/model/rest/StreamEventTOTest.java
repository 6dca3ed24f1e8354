/*
 * Parses stream events from JSON with the shared Gson factory and checks how each event type is
 * recognised and converted. For messages, commands and HTTP requests, the type predicates also
 * require a usable data payload. Flow nudges and hello events are recognised by their type alone.
 * The conversion methods turn a message event into a DiscordMessageTO and the other two into their
 * own transfer objects.
 */
package eu.mc.sync.logic.model.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import eu.mc.sync.rest.util.JsonUtils;

import org.junit.Test;

public class StreamEventTOTest {

    private final Gson gson = JsonUtils.createGson();

    private StreamEventTO event(String json) {
        return gson.fromJson(json, StreamEventTO.class);
    }

    @Test
    public void aMessageNeedsTextAndMapsOntoTheMessageThePollingPathReads() {
        // A message event is rejected when data is missing or its message is only spaces, and a
        // command event is never a message even if it carries text.
        assertFalse(event("{\"type\":\"message\",\"seq\":1}").isMessage());
        assertFalse(event("{\"type\":\"message\",\"seq\":1,\"data\":{\"message\":\"  \"}}").isMessage());
        assertFalse(event("{\"type\":\"command\",\"seq\":1,\"data\":{\"message\":\"hi\"}}").isMessage());

        // The component field is itself a JSON string, so its quotes are escaped twice: once for
        // the Java literal and once inside the outer JSON.
        StreamEventTO message = event("{\"type\":\"message\",\"seq\":3,\"data\":{\"message\":\"<Sam> hi\","
                + "\"component\":\"{\\\"text\\\":\\\"hi\\\"}\",\"created\":\"2024-05-01T12:30:00Z\"}}");
        assertTrue(message.isMessage());
        assertEquals(Long.valueOf(3), message.getSeq());
        DiscordMessageTO discord = message.toDiscordMessage();
        assertEquals("<Sam> hi", discord.getMessage());
        assertEquals("{\"text\":\"hi\"}", discord.getComponent());
        // Only the year is checked, and 12:30 UTC on the first of May falls in 2024 in every time
        // zone.
        assertEquals(2024, discord.getCreated().getYear());
    }

    @Test
    public void commandsAndHttpRequestsNeedDataNudgesAndHelloDoNot() {
        // As with messages, a command event without data is not a command.
        assertFalse(event("{\"type\":\"command\",\"seq\":1}").isCommand());
        StreamEventTO command = event("{\"type\":\"command\",\"seq\":2,"
                + "\"data\":{\"id\":\"c1\",\"command\":\"say hi\",\"issuedBy\":\"sam\"}}");
        assertTrue(command.isCommand());
        // toServerCommand takes the command text and issuer from the data object.
        assertEquals("say hi", command.toServerCommand().getCommand());
        assertEquals("sam", command.toServerCommand().getIssuedBy());

        assertFalse(event("{\"type\":\"http\",\"seq\":1}").isHttp());
        StreamEventTO http = event("{\"type\":\"http\",\"seq\":4,"
                + "\"data\":{\"id\":\"h1\",\"method\":\"GET\",\"url\":\"https://example.com/\",\"body\":null}}");
        assertTrue(http.isHttp());
        assertEquals("https://example.com/", http.toHttpRequest().getUrl());

        // flow_commands and flow_programs events are recognised with no data at all.
        assertTrue(event("{\"type\":\"flow_commands\",\"seq\":5}").isFlowCommands());
        assertTrue(event("{\"type\":\"flow_programs\",\"seq\":6}").isFlowPrograms());

        StreamEventTO bareHello = event("{\"type\":\"hello\"}");
        assertTrue(bareHello.isHello());
        assertEquals(0, bareHello.getHeartbeatSeconds()); // unknown: the default read timeout stays
        // A hello that names heartbeatSeconds reports that value as given.
        assertEquals(15, event("{\"type\":\"hello\",\"seq\":0,\"protocol\":1,\"heartbeatSeconds\":15}").getHeartbeatSeconds());
    }
}
