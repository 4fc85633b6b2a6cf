/*
 * Keeps the environment's API context and a content type that defaults to JSON, and turns them
 * into a header map in which Accept is always set.
 */
package app.net;

import java.util.HashMap;

import app.analytics.FollowAnalytics;

public class RequestHeaders {

    public String apiContext;
    public String contentType;

    public RequestHeaders(FollowAnalytics.Environment2 environment) {
        apiContext = environment.value;
        contentType = "application/json";
    }

    public HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        // apicontext is added only when non-empty, and a null value here throws; Content-Type is
        // skipped when null or empty.
        if (!apiContext.isEmpty()) {
            headers.put("apicontext", apiContext);
        }
        if (contentType != null && !contentType.isEmpty()) {
            headers.put("Content-Type", contentType);
        }
        return headers;
    }
}
