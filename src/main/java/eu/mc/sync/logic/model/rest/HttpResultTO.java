package eu.mc.sync.logic.model.rest;

/**
 * What became of one outgoing HTTP request; the body of {@code POST /v1/http/{id}} and the value a
 * flow gets back.
 *
 * <p>JSON: {@code {"state": "response"|"forbidden"|"failed", "status": n, "body": str,
 * "truncated": true, "error": str}}. {@code status} and {@code body} are only present for a
 * response (whatever its status code), {@code truncated} only when the body was cut at the size
 * limit, {@code error} only with the reason of a refused or failed request.
 */
public final class HttpResultTO {

    public static final String RESPONSE = "response";
    public static final String FORBIDDEN = "forbidden";
    public static final String FAILED = "failed";

    private final String state;
    private final Integer status;
    private final String body;
    /** Null rather than false, so the field only shows up in the JSON when it matters. */
    private final Boolean truncated;
    private final String error;

    /**
     * Private so only the three factories build a result, which keeps status and body to responses
     * and error to the other two states.
     */
    private HttpResultTO(String state, Integer status, String body, Boolean truncated, String error) {
        this.state = state;
        this.status = status;
        this.body = body;
        this.truncated = truncated;
        this.error = error;
    }

    /** The policy refused the request; it was not sent. */
    public static HttpResultTO forbidden(String reason) {
        return new HttpResultTO(FORBIDDEN, null, null, null, reason);
    }

    /** The request was allowed but brought no response (timeout, connection or protocol error). */
    public static HttpResultTO failed(String reason) {
        return new HttpResultTO(FAILED, null, null, null, reason);
    }

    /** A response arrived; {@code truncated} when its body was cut at the size limit. */
    public static HttpResultTO response(int status, String body, boolean truncated) {
        // A null body becomes empty, so a response always carries a body and getBody returns null
        // only when there was no response.
        return new HttpResultTO(RESPONSE, status, body == null ? "" : body,
                truncated ? Boolean.TRUE : null, null);
    }

    public String getState() {
        return state;
    }

    public boolean isForbidden() {
        return FORBIDDEN.equals(state);
    }

    public boolean isFailed() {
        return FAILED.equals(state);
    }

    /** True for a response with a 2xx status. */
    public boolean isSuccess() {
        // Status is null for every state but response; testing it first keeps the unboxing from
        // throwing.
        return RESPONSE.equals(state) && status != null && status >= 200 && status < 300;
    }

    /** The response's status code, or 0 when there was no response (refused or failed). */
    public int getStatus() {
        return status == null ? 0 : status;
    }

    /** The response body, or null when there was no response. */
    public String getBody() {
        return body;
    }

    public boolean isTruncated() {
        // Reads the absent (null) flag as false.
        return Boolean.TRUE.equals(truncated);
    }

    /** Why the request was refused or failed, or null for a response. */
    public String getError() {
        return error;
    }
}
