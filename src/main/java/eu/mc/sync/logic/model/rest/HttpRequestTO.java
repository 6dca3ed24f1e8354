package eu.mc.sync.logic.model.rest;

/**
 * One outgoing HTTP request: from the relay's pending list ({@code GET /v1/http}, also pushed on
 * the event stream) as {@code {"id": str, "method": str, "url": str, "body": str|null}}, or built
 * here for a flow's own call, which has no id.
 */
public final class HttpRequestTO {

    private final String id;
    private final String method;
    private final String url;
    private final String body;

    /** For Gson, which fills the fields from the JSON. */
    private HttpRequestTO() {
        // Gson uses this no-argument constructor, then sets the final fields from the JSON by
        // reflection.
        this(null, null, null, null);
    }

    /**
     * A flow's own call passes a null id. isComplete() is then false for it, so the check only
     * suits requests from the relay.
     */
    public HttpRequestTO(String id, String method, String url, String body) {
        this.id = id;
        this.method = method;
        this.url = url;
        this.body = body;
    }

    /**
     * True when the request can be run and its result reported: a request from the relay without
     * an id could never be answered, one without a method or URL never run.
     */
    public boolean isComplete() {
        // Blank means null or whitespace only. A body is never required, because a GET carries
        // none.
        return notBlank(id) && notBlank(method) && notBlank(url);
    }

    public String getId() {
        return id;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    /** The request body, or null for none. */
    public String getBody() {
        return body;
    }

    private static boolean notBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
