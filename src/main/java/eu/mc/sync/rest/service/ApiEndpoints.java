package eu.mc.sync.rest.service;

/**
 * URLs of the relay API that are built from parts.
 */
public final class ApiEndpoints {

    /** Base of every relay endpoint (the event stream lives on its own host). */
    static final String BASE = "https://api.relay.example/v1";

    private ApiEndpoints() {
    }

    /**
     * Where the variables of one flow program are uploaded.
     *
     * @param encodedUuid the program's uuid, already passed through {@link UrlIds#encode}
     */
    public static String flowProgramVariables(String encodedUuid) {
        // The uuid is not encoded here; it goes into the path exactly as passed.
        return BASE + "/flow-programs/" + encodedUuid + "/variables";
    }
}
