/*
 * Tests the Gson that JsonUtils.createGson builds. ZonedDateTime fields are written as ISO text
 * with an offset and read back to the same instant. An unreadable timestamp reads as null instead
 * of failing the whole object.
 */
package eu.mc.sync.rest.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.model.rest.DiscordMessageTO;
import eu.mc.sync.logic.model.rest.InteractionTO;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;

import org.junit.Test;

public class JsonUtilsTest {

    @Test
    public void timestampsTravelAsIsoTextAndReadBack() {
        Gson gson = JsonUtils.createGson();
        ZonedDateTime berlin = ZonedDateTime.of(2024, 5, 1, 14, 30, 0, 0, ZoneId.of("Europe/Berlin"));
        JsonObject json = gson.fromJson(gson.toJson(new InteractionTO("Alex", berlin, "message", "<3 don't",
                Collections.singletonMap("world", "world"))), JsonObject.class);

        // The zone is written as its offset, which for Berlin in May is +02:00.
        assertEquals("2024-05-01T14:30:00+02:00", json.get("timestamp").getAsString());
        assertEquals("<3 don't", json.get("message").getAsString());
        assertEquals("world", json.getAsJsonObject("meta").get("world").getAsString());
        // Instants are compared, so reading back only has to keep the moment, not the zone id.
        assertEquals(berlin.toInstant(), gson.fromJson(json.get("timestamp"), ZonedDateTime.class).toInstant());

        // An unparseable created value leaves that field null, while the other fields still load.
        DiscordMessageTO garbled = gson.fromJson("{\"message\":\"hi\",\"created\":\"yesterday\"}", DiscordMessageTO.class);
        assertEquals("hi", garbled.getMessage());
        assertNull(garbled.getCreated());
    }
}
