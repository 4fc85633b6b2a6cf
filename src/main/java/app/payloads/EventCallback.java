/*
 * Receives a Request together with the HttpResponse it produced.
 */
package app.payloads;

import app.network.http.Request;
import app.network.http.HttpResponse;

public interface EventCallback {
    void onResult(Request request, HttpResponse response);
}
