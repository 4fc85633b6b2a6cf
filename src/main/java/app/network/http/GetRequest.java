/*
 * A Request with the GET method, the given URL and listener.
 */
package app.network.http;

import app.payloads.EventCallback;

public class GetRequest extends Request {
    public GetRequest(String url, EventCallback listener) {
        super(Method.GET, url, listener);
    }
}
