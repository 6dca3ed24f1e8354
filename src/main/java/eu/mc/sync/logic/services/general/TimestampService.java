package eu.mc.sync.logic.services.general;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * The time stamp an outgoing event carries.
 */
public final class TimestampService {

    /**
     * Only the static method is used; there are no instances.
     */
    private TimestampService() {
    }

    /**
     * Now, in UTC: the relay sees one unambiguous instant whatever zone the server runs in, and the
     * text form reads back unchanged from the queue journal after a restart.
     */
    public static ZonedDateTime get() {
        // A ZoneOffset rather than a region zone, so the text form ends in a plain Z with no
        // bracketed zone name.
        return ZonedDateTime.now(ZoneOffset.UTC);
    }
}
