/*
 * A POST Request whose body is the JSON text, serialized once when constructed.
 */
package app.network.http;

import app.payloads.EventCallback;

import org.json.JSONObject;

public class PostRequest extends Request {
    public String body = null;

    public PostRequest(String url, JSONObject body, EventCallback listener) {
        super(Method.POST, url, listener);
        this.body = body.toString();
    }
}
