package eu.mc.sync.rest.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * The one {@link Gson} setup for everything MC-Sync exchanges with the relay.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * A Gson that writes {@link ZonedDateTime}s as ISO-8601 text with offset
     * ({@code 2024-05-01T12:30:00.5Z}) and reads them back from that or the zoned form
     * ({@code ...+02:00[Europe/Berlin]}).
     *
     * <p>Without the adapter Gson would reflect into the JDK's time classes, which newer Java
     * versions refuse. HTML escaping is off: chat text like {@code <3} or {@code don't} must reach
     * Discord as typed.</p>
     */
    public static Gson createGson() {
        // Each call builds a new Gson; the adapter holds no state, so every instance behaves the
        // same.
        return new GsonBuilder()
                .registerTypeAdapter(ZonedDateTime.class, new ZonedDateTimeAdapter().nullSafe())
                .disableHtmlEscaping()
                .create();
    }

    /** ISO-8601 text for {@link ZonedDateTime}; the zone id is left out, the offset carries the instant. */
    static final class ZonedDateTimeAdapter extends TypeAdapter<ZonedDateTime> {

        @Override
        public void write(JsonWriter out, ZonedDateTime value) throws IOException {
            // nullSafe() handles null before this is reached, so value is never null here.
            out.value(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value));
        }

        /**
         * An unreadable timestamp reads as null rather than failing the whole answer: a Discord
         * message is still worth showing when only its creation time is garbled.
         */
        @Override
        public ZonedDateTime read(JsonReader in) throws IOException {
            // A number or object where a timestamp belongs is skipped whole, which leaves the
            // reader on the next value.
            if (in.peek() != JsonToken.STRING) {
                in.skipValue();
                return null;
            }
            String text = in.nextString();
            try {
                // ISO_ZONED_DATE_TIME takes the plain offset form as well as one with a zone id.
                return ZonedDateTime.parse(text.trim(), DateTimeFormatter.ISO_ZONED_DATE_TIME);
            } catch (DateTimeParseException invalid) {
                // Only a parse failure becomes null; an IOException from the reader still fails
                // the whole answer.
                return null;
            }
        }
    }
}
