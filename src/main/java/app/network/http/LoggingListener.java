/*
 * EventCallback that EventReporter registers to receive each finished request and its response.
 */
package app.network.http;

import app.payloads.EventCallback;

public class LoggingListener implements EventCallback {
    @Override public void onResult(Request request, HttpResponse result) {
        String payload = request.url;
        int code = result.statusCode;
    }
}
